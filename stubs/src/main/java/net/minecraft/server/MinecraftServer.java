// Stand-in for Minecraft's MinecraftServer: only the members this mod calls, plus the integrated
// server's player handling (vanilla's PlayerList) for the host.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class MinecraftServer {
    private final RegistryAccess registryAccess;
    private final ServerLevel overworld;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final List<ServerPlayer> players = new ArrayList<>();
    private final PlayerList playerList = new PlayerList(players);

    /** A server for this game folder: its registries (the damage types) and two levels, the overworld and the nether. */
    public MinecraftServer(Path gameDir) {
        this.registryAccess = new RegistryAccess.ImmutableRegistryAccess(List.of(DamageTypes.createRegistry()));
        this.overworld = new ServerLevel(this);
        levels.put(Level.OVERWORLD, overworld);
        levels.put(Level.NETHER, new ServerLevel(this));
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }

    /** overworld */
    public ServerLevel m_129783_() { return overworld; }

    /** registryAccess */
    public RegistryAccess m_206579_() { return registryAccess; }

    /** One server tick: ServerTickEvent START, each level's tick, ServerTickEvent END. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        for (ServerLevel level : levels.values()) level.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }

    // ---- players (vanilla's PlayerList) ----
    public List<ServerPlayer> getPlayers() { return Collections.unmodifiableList(players); }

    /** getPlayerList */
    public PlayerList m_6846_() { return playerList; }

    /** Logs the player in: it joins its level, then PlayerLoggedInEvent. */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        player.level().addFreshEntity(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Logs the player out (vanilla's PlayerList.remove): PlayerLoggedOutEvent, then it leaves its level. */
    public void remove(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.remove(Entity.RemovalReason.DISCARDED);
        players.remove(player);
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
