// Stand-in for Minecraft's ItemProperties: per-item model-override properties, read the way the
// item renderer reads them (getProperty, then call with the stack, client level, entity and seed).
package net.minecraft.client.renderer.item;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class ItemProperties {
    private static final Map<Item, Map<ResourceLocation, ItemPropertyFunction>> PROPERTIES = new IdentityHashMap<>();

    public static synchronized void register(Item item, ResourceLocation name, ItemPropertyFunction property) {
        PROPERTIES.computeIfAbsent(item, k -> new HashMap<>()).put(name, property);
    }

    @Nullable
    public static synchronized ItemPropertyFunction getProperty(Item item, ResourceLocation name) {
        Map<ResourceLocation, ItemPropertyFunction> properties = PROPERTIES.get(item);
        return properties == null ? null : properties.get(name);
    }
}
