// Stand-in for Forge's IForgeRegistry: a Forge view of one of the game's registries.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> {
    V getValue(ResourceLocation key);
}
