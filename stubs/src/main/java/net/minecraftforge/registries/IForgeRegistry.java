// Stand-in for Forge's IForgeRegistry: a Forge view of one of the game's registries.
package net.minecraftforge.registries;

public interface IForgeRegistry<V> {
}
