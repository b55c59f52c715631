// Stand-in for Minecraft's PackRepository (with Forge's addPackFinder): collects the packs of its
// sources; every pack found is selected, placed at the top or bottom as the pack asks.
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.packs.PackResources;

public class PackRepository {
    private final Set<RepositorySource> sources = new LinkedHashSet<>();
    private List<Pack> selected = List.of();

    public synchronized void addPackFinder(RepositorySource source) {
        sources.add(source);
    }

    public void reload() {
        Map<String, Pack> found = new LinkedHashMap<>();
        for (RepositorySource source : sources) {
            source.m_7686_(pack -> found.put(pack.getId(), pack));
        }
        List<Pack> order = new ArrayList<>();
        for (Pack pack : found.values()) {
            pack.getDefaultPosition().insert(order, pack);
        }
        selected = Collections.unmodifiableList(order);
    }

    public List<PackResources> openAllSelected() {
        List<PackResources> opened = new ArrayList<>();
        for (Pack pack : selected) {
            opened.add(pack.open());
        }
        return opened;
    }
}
