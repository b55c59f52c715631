// Stand-in for Minecraft's Animal: only the members this mod calls (the game's breeding).
package net.minecraft.world.entity.animal;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.BabyEntitySpawnEvent;

public abstract class Animal extends PathfinderMob {
    /** The player who fed it (vanilla keeps the UUID; the stand-in keeps the player). */
    @Nullable
    private Player loveCause;

    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    public void setInLove(@Nullable Player player) {
        loveCause = player;
    }

    @Nullable
    public abstract Animal getBreedOffspring(ServerLevel level, Animal partner);

    /**
     * Vanilla + Forge: BabyEntitySpawnEvent with the player who fed this parent, else the partner's
     * (cancelled: no baby); both parents' love ends; the baby joins at this parent's position.
     */
    public void spawnChildFromBreeding(ServerLevel level, Animal partner) {
        Animal baby = getBreedOffspring(level, partner);
        Player player = loveCause != null ? loveCause : partner.loveCause;
        boolean cancelled = MinecraftForge.EVENT_BUS.post(new BabyEntitySpawnEvent(player));
        loveCause = partner.loveCause = null;
        if (cancelled || baby == null) return;
        baby.setPos(getX(), getY(), getZ());
        level.addFreshEntity(baby);
    }
}
