// Stand-in for Minecraft's DefaultedRegistry: a registry that answers a default for unknown ids.
package net.minecraft.core;

public interface DefaultedRegistry<T> extends Registry<T> {
}
