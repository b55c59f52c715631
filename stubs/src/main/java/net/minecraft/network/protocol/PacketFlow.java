// Stand-in for Minecraft's PacketFlow: the direction packets travel on a connection.
package net.minecraft.network.protocol;

public enum PacketFlow {
    SERVERBOUND
}
