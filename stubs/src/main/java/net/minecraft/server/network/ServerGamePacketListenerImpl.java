// Stand-in for Minecraft's ServerGamePacketListenerImpl: only the members this mod calls.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    /** connection */
    public final Connection f_9742_;
    public ServerPlayer player;
    private final MinecraftServer server;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.server = server;
        this.f_9742_ = connection;
        this.player = player;
    }

    public MinecraftServer getServer() { return server; }
}
