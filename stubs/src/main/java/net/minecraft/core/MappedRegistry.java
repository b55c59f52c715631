// Stand-in for Minecraft's MappedRegistry: values by id in registration order, with tags.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements WritableRegistry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> tags = new LinkedHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public Holder.Reference<T> register(ResourceKey<T> valueKey, T value) {
        // Minecraft's MappedRegistry refuses new entries once it is frozen; this stub has no
        // frozen state and takes registrations at any time.
        if (value == null) throw new NullPointerException("Null value for " + valueKey);
        if (byLocation.containsKey(valueKey.m_135782_())) {
            throw new IllegalStateException("Adding duplicate key '" + valueKey + "' to registry " + key.m_135782_());
        }
        if (byValue.containsKey(value)) {
            throw new IllegalStateException("Adding duplicate value '" + value + "' to registry " + key.m_135782_());
        }
        Holder.Reference<T> ref = new Holder.Reference<>(valueKey, value);
        byLocation.put(valueKey.m_135782_(), ref);
        byValue.put(value, ref);
        return ref;
    }

    @Override
    public ResourceLocation m_7981_(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.key().m_135782_();
    }

    @Override
    public T m_7745_(ResourceLocation id) {
        Holder.Reference<T> ref = id == null ? null : byLocation.get(id);
        return ref == null ? null : ref.m_203334_();
    }

    @Override
    public boolean m_7804_(ResourceLocation id) {
        return byLocation.containsKey(id);
    }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> m_6579_() {
        Map<ResourceKey<T>, T> map = new LinkedHashMap<>();
        for (Holder.Reference<T> ref : byLocation.values()) map.put(ref.key(), ref.m_203334_());
        return Collections.unmodifiableSet(map.entrySet());
    }

    @Override
    public Optional<HolderSet.Named<T>> m_203431_(TagKey<T> tag) {
        return Optional.ofNullable(tags.get(tag));
    }

    @Override
    public Stream<Holder.Reference<T>> m_203611_() {
        return new ArrayList<>(byLocation.values()).stream();
    }

    @Override
    public int m_13562_() {
        return byLocation.size();
    }

    @Override
    public T get(ResourceKey<T> valueKey) {
        return valueKey == null ? null : m_7745_(valueKey.m_135782_());
    }

    @Override
    public Optional<T> getOptional(ResourceLocation id) {
        Holder.Reference<T> ref = id == null ? null : byLocation.get(id);
        return ref == null ? Optional.empty() : Optional.of(ref.m_203334_());
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? Optional.empty() : Optional.of(ref.key());
    }

    @Override
    public Set<ResourceLocation> keySet() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(byLocation.keySet()));
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> valueKey) {
        return Optional.ofNullable(byLocation.get(valueKey.m_135782_()));
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.direct(value);
    }

    /**
     * Minecraft binds all of a registry's tags at once from one map, dropping any tag the map
     * leaves out; this stub binds one tag per call, keeps the tags bound before, and then rebuilds
     * every holder's tag set from all stored tags.
     */
    @Override
    public void bindTag(TagKey<T> tag, List<T> values) {
        List<Holder<T>> holders = new ArrayList<>();
        for (T value : values) {
            Holder.Reference<T> ref = byValue.get(value);
            if (ref == null) throw new IllegalStateException("Tag " + tag + " names an unregistered value: " + value);
            holders.add(ref);
        }
        tags.computeIfAbsent(tag, HolderSet.Named::new).bind(holders);
        Map<Holder.Reference<T>, List<TagKey<T>>> tagsByHolder = new IdentityHashMap<>();
        for (Holder.Reference<T> ref : byLocation.values()) tagsByHolder.put(ref, new ArrayList<>());
        for (HolderSet.Named<T> named : tags.values()) {
            for (Holder<T> h : named) tagsByHolder.get((Holder.Reference<T>) h).add(named.key());
        }
        tagsByHolder.forEach(Holder.Reference::bindTags);
    }

    @Override
    public Iterator<T> iterator() {
        List<T> values = new ArrayList<>(byLocation.size());
        for (Holder.Reference<T> ref : byLocation.values()) values.add(ref.m_203334_());
        return values.iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.m_135782_() + "]";
    }
}
