// Stand-in for Minecraft's ServerGamePacketListenerImpl: only the members this mod calls.
package net.minecraft.server.network;

import net.minecraft.network.Connection;

public class ServerGamePacketListenerImpl {
    /** connection */
    public final Connection f_9742_;

    public ServerGamePacketListenerImpl(Connection connection) {
        this.f_9742_ = connection;
    }
}
