// Stand-in for Minecraft's FishingHook: only the members this mod calls (the game's fishing).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.ItemFishedEvent;

/**
 * A cast bobber. The stand-in world has no water, so the bobber fishes where it floats: after vanilla's
 * lure and hook waits (100-600 + 20-80 ticks, no Lure) a fish nibbles for 20-40 ticks. No loot tables.
 */
public class FishingHook extends Projectile {
    private final Player player;
    private int timeUntilHooked;
    private int nibble;

    public FishingHook(Player player, Level level) {
        super(EntityType.FISHING_BOBBER, level);
        this.player = player;
        setOwner(player);
        setPos(player.getX(), player.getEyeY(), player.getZ());
        timeUntilHooked = 120 + random.nextInt(561);
    }

    @Override
    public void tick() {
        super.tick();
        if (nibble > 0) {
            if (--nibble == 0) timeUntilHooked = 120 + random.nextInt(561); // the fish got away
        } else if (--timeUntilHooked <= 0) {
            nibble = 20 + random.nextInt(21);
        }
    }

    /** Host: whether a fish is on the hook (vanilla's biting flag). */
    public boolean isBiting() {
        return nibble > 0;
    }

    /** Reeling in (vanilla's retrieve(rod)): with a fish on, Forge's ItemFishedEvent; the bobber goes. Returns the rod damage. */
    public int retrieve() {
        int damage = 0;
        if (nibble > 0 && !level().isClientSide) {
            MinecraftForge.EVENT_BUS.post(new ItemFishedEvent(player));
            damage = 1;
        }
        discard();
        return damage;
    }
}
