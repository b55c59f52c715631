// Stand-in for Minecraft's MinecraftServer: only the members this mod calls, plus the integrated
// server's player handling (vanilla's PlayerList) for the host.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class MinecraftServer {
    private final RegistryAccess registryAccess;
    private final ServerLevel overworld;
    private final List<ServerPlayer> players = new ArrayList<>();

    /** A server for this game folder: its registries (the damage types) and one level, the overworld. */
    public MinecraftServer(Path gameDir) {
        this.registryAccess = new RegistryAccess.ImmutableRegistryAccess(List.of(DamageTypes.createRegistry()));
        this.overworld = new ServerLevel(this);
    }

    /** overworld */
    public ServerLevel m_129783_() { return overworld; }

    /** registryAccess */
    public RegistryAccess m_206579_() { return registryAccess; }

    /** One server tick: ServerTickEvent START, the level's tick, ServerTickEvent END. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        overworld.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }

    // ---- players (vanilla's PlayerList) ----
    public List<ServerPlayer> getPlayers() { return Collections.unmodifiableList(players); }

    /** Logs the player in: it joins its level, then PlayerLoggedInEvent. */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        player.level().addFreshEntity(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /**
     * Vanilla's respawn: the old player leaves (its capabilities are invalidated), a new one with the
     * same id and connection is restored from it (PlayerEvent.Clone), joins, then PlayerRespawnEvent.
     */
    public ServerPlayer respawn(ServerPlayer player, boolean keepEverything) {
        players.remove(player);
        player.remove(Entity.RemovalReason.DISCARDED);
        ServerPlayer fresh = new ServerPlayer(this, player.level(), player.getScoreboardName());
        fresh.f_8906_ = player.f_8906_;
        fresh.setId(player.getId());
        fresh.setPos(player.getX(), player.getY(), player.getZ());
        fresh.restoreFrom(player, keepEverything);
        fresh.level().addFreshEntity(fresh);
        players.add(fresh);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh, keepEverything));
        return fresh;
    }
}
