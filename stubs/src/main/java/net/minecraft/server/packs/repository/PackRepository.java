// Stand-in for Minecraft's PackRepository (with Forge's addPackFinder): collects the packs of its
// sources; every pack found is selected, placed at the top or bottom as the pack asks.
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.server.packs.PackResources;

public class PackRepository {
    private final Set<RepositorySource> sources = new LinkedHashSet<>();
    private Map<String, Pack> available = Map.of();
    private List<Pack> selected = List.of();

    public PackRepository(RepositorySource... sources) {
        Collections.addAll(this.sources, sources);
    }

    public synchronized void addPackFinder(RepositorySource source) {
        sources.add(source);
    }

    public void reload() {
        Map<String, Pack> found = new LinkedHashMap<>();
        for (RepositorySource source : sources) {
            source.m_7686_(pack -> found.put(pack.getId(), pack));
        }
        available = Collections.unmodifiableMap(found);
        List<Pack> order = new ArrayList<>();
        for (Pack pack : found.values()) {
            pack.getDefaultPosition().insert(order, pack);
        }
        selected = Collections.unmodifiableList(order);
    }

    public Collection<String> getAvailableIds() {
        return available.keySet();
    }

    public Collection<Pack> getAvailablePacks() {
        return available.values();
    }

    @Nullable
    public Pack getPack(String id) {
        return available.get(id);
    }

    /** Selected packs from lowest to highest priority. */
    public Collection<Pack> getSelectedPacks() {
        return selected;
    }

    public List<PackResources> openAllSelected() {
        List<PackResources> opened = new ArrayList<>();
        for (Pack pack : selected) {
            opened.add(pack.open());
        }
        return opened;
    }
}
