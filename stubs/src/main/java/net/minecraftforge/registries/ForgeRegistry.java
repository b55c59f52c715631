// Stand-in for Forge's ForgeRegistry: backed by the game's own (vanilla) registry.
package net.minecraftforge.registries;

import java.util.Iterator;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final String name;
    private final Registry<V> vanilla;

    ForgeRegistry(String name, Registry<V> vanilla) {
        this.name = name;
        this.vanilla = vanilla;
    }

    /** Host side: the vanilla registry this Forge registry writes to. */
    public Registry<V> getVanillaRegistry() {
        return vanilla;
    }

    @Override
    public ResourceLocation getKey(V value) {
        return vanilla.m_7981_(value);
    }

    @Override
    public V getValue(ResourceLocation key) {
        return vanilla.m_7745_(key);
    }

    @Override
    public boolean containsKey(ResourceLocation key) {
        return vanilla.m_7804_(key);
    }

    @Override
    public Iterator<V> iterator() {
        return vanilla.iterator();
    }

    @Override
    public String toString() {
        return "ForgeRegistry[" + name + "]";
    }
}
