// Stand-in for Minecraft's PlayerList: only the members this mod calls. The players it lists are the
// ones the stand-in MinecraftServer logs in and out.
package net.minecraft.server.players;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players;

    public PlayerList(List<ServerPlayer> players) {
        this.players = players;
    }

    /** getPlayers */
    public List<ServerPlayer> m_11314_() { return players; }
}
