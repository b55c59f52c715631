// Stand-in for Forge's ForgeRegistry: backed by the game's own (vanilla) registry.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final Registry<V> vanilla;

    ForgeRegistry(Registry<V> vanilla) {
        this.vanilla = vanilla;
    }

    /** Host side: the vanilla registry this Forge registry writes to. */
    public Registry<V> getVanillaRegistry() {
        return vanilla;
    }
}
