// Stand-in for Minecraft's Connection: one end of a player's (here: in-process loopback) connection.
package net.minecraft.network;

import net.minecraft.network.protocol.PacketFlow;

public class Connection {
    public Connection(PacketFlow receiving) {
    }
}
