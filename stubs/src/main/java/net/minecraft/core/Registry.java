// Stand-in for Minecraft's Registry: only the members this mod calls, plus register/tag binding for the host.
package net.minecraft.core;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Registry<T> extends Iterable<T> {

    ResourceKey<? extends Registry<T>> key();

    /** getKey: the id of a value, or null (a defaulted registry answers its default id). */
    ResourceLocation m_7981_(T value);

    default ResourceLocation getKey(T value) {
        return m_7981_(value);
    }

    /** get: the value of an id, or null (a defaulted registry answers its default value). */
    T m_7745_(ResourceLocation id);

    /** containsKey */
    boolean m_7804_(ResourceLocation id);

    /** entrySet, in registration order */
    Set<Map.Entry<ResourceKey<T>, T>> m_6579_();

    /** getTag */
    Optional<HolderSet.Named<T>> m_203431_(TagKey<T> tag);

    /** holders, in registration order */
    Stream<Holder.Reference<T>> m_203611_();

    /** size */
    int m_13562_();

    T get(ResourceKey<T> key);

    Optional<T> getOptional(ResourceLocation id);

    Optional<ResourceKey<T>> getResourceKey(T value);

    Set<ResourceLocation> keySet();

    Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);

    default Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        return getHolder(key).orElseThrow(() -> new IllegalStateException("Missing key in " + key() + ": " + key));
    }

    /** The registered holder of {@code value}, or a direct holder when it is not registered. */
    Holder<T> wrapAsHolder(T value);

    /** Host: gives {@code tag} exactly these (registered) values, replacing its former content. */
    void bindTag(TagKey<T> tag, List<T> values);

    @SuppressWarnings("unchecked")
    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        return register(registry, ResourceKey.create((ResourceKey<? extends Registry<V>>) registry.key(), id), value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        ((WritableRegistry<V>) registry).register(key, value);
        return value;
    }
}
