// Stand-in for Minecraft's Direction: only the type, the side a capability lookup takes (the stand-in game passes none).
package net.minecraft.core;

public enum Direction {
}
