// Stand-in for Minecraft's PackType: client resources live under assets/, server data under data/.
package net.minecraft.server.packs;

public enum PackType {
    CLIENT_RESOURCES,
    SERVER_DATA
}
