// Stand-in for Forge's MutableHashedLinkedMap: an insertion-ordered map with its own key hashing
// strategy and merge function for a key put twice; its iterator can remove entries (a creative tab's contents).
package net.minecraftforge.common.util;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MutableHashedLinkedMap<K, V> implements Iterable<Map.Entry<K, V>> {
    /** How keys are hashed and compared. */
    public interface Strategy<K> {
        int hashCode(K key);

        boolean equals(K a, K b);
    }

    /** Gives the value kept when a key is put again. */
    @FunctionalInterface
    public interface MergeFunction<K, V> {
        V apply(K key, V left, V right);
    }

    private final class Key {
        final K key;

        Key(K key) {
            this.key = key;
        }

        @Override
        public int hashCode() {
            return strategy.hashCode(key);
        }

        @Override
        @SuppressWarnings("unchecked")
        public boolean equals(Object o) {
            return o instanceof MutableHashedLinkedMap.Key other && strategy.equals(key, (K) other.key);
        }
    }

    private final Strategy<? super K> strategy;
    private final MergeFunction<K, V> merge;
    private final Map<Key, Map.Entry<K, V>> entries = new LinkedHashMap<>();

    public MutableHashedLinkedMap(Strategy<? super K> strategy, MergeFunction<K, V> merge) {
        this.strategy = strategy;
        this.merge = merge;
    }

    public V put(K key, V value) {
        Key k = new Key(key);
        Map.Entry<K, V> old = entries.get(k);
        if (old != null) {
            V merged = merge.apply(key, old.getValue(), value);
            entries.put(k, new AbstractMap.SimpleImmutableEntry<>(old.getKey(), merged));
            return old.getValue();
        }
        entries.put(k, new AbstractMap.SimpleImmutableEntry<>(key, value));
        return null;
    }

    @Override
    public Iterator<Map.Entry<K, V>> iterator() {
        return entries.values().iterator();
    }
}
