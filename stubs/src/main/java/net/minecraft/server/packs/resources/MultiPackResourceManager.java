// Stand-in for Minecraft's MultiPackResourceManager: reads resources of one pack type across
// packs, the later pack in the list winning (as the game stacks selected packs).
package net.minecraft.server.packs.resources;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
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

    public Set<String> getNamespaces() {
        Set<String> namespaces = new LinkedHashSet<>();
        for (PackResources pack : packs) {
            namespaces.addAll(pack.m_5698_(type));
        }
        return namespaces;
    }

    public Optional<Resource> getResource(ResourceLocation location) {
        for (int i = packs.size() - 1; i >= 0; i--) {
            PackResources pack = packs.get(i);
            IoSupplier<InputStream> supplier = pack.m_214146_(type, location);
            if (supplier != null) {
                return Optional.of(new Resource(pack, supplier));
            }
        }
        return Optional.empty();
    }

    /** Resources whose path lies under {@code path}/ and that pass {@code filter}; later packs override earlier ones. */
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new LinkedHashMap<>();
        String prefix = path.endsWith("/") ? path : path + "/";
        for (PackResources pack : packs) {
            for (String namespace : pack.m_5698_(type)) {
                pack.m_8031_(type, namespace, path, (location, supplier) -> {
                    if (location.m_135815_().startsWith(prefix) && filter.test(location)) {
                        found.put(location, new Resource(pack, supplier));
                    }
                });
            }
        }
        return found;
    }

    public List<PackResources> listPacks() {
        return new ArrayList<>(packs);
    }

    @Override
    public void close() {
        for (PackResources pack : packs) {
            pack.close();
        }
    }
}
