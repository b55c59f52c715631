// Stand-in for Minecraft's Connection: one end of a player's (here: in-process loopback) connection.
package net.minecraft.network;

import net.minecraft.network.protocol.PacketFlow;

public class Connection {
    private final PacketFlow receiving;

    public Connection(PacketFlow receiving) {
        this.receiving = receiving;
    }

    public PacketFlow getReceiving() {
        return receiving;
    }

    public PacketFlow getSending() {
        return receiving.getOpposite();
    }

    public boolean isMemoryConnection() {
        return true;
    }

    public boolean isConnected() {
        return true;
    }
}
