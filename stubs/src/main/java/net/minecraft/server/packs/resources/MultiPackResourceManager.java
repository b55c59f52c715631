// Stand-in for Minecraft's MultiPackResourceManager: reads resources of one pack type across
// packs, the later pack in the list winning (as the game stacks selected packs).
package net.minecraft.server.packs.resources;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public class MultiPackResourceManager implements AutoCloseable {
    private final PackType type;
    private final List<PackResources> packs;

    public MultiPackResourceManager(PackType type, List<PackResources> packs) {
        this.type = type;
        this.packs = List.copyOf(packs);
    }

    /** Resources whose path lies under {@code path}/ and that pass {@code filter}; later packs override earlier ones. */
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new LinkedHashMap<>();
        // Accepts a trailing slash, which the game's manager rejects with
        // IllegalArgumentException.
        String prefix = path.endsWith("/") ? path : path + "/";
        for (PackResources pack : packs) {
            for (String namespace : pack.m_5698_(type)) {
                pack.m_8031_(type, namespace, path, (location, supplier) -> {
                    if (location.m_135815_().startsWith(prefix) && filter.test(location)) {
                        found.put(location, new Resource(supplier));
                    }
                });
            }
        }
        return found;
    }

    @Override
    public void close() {
        for (PackResources pack : packs) {
            pack.close();
        }
    }
}
