// Stand-in for Forge's MutableHashedLinkedMap: an insertion-ordered map with its own key hashing
// strategy and merge function for a key put twice; its iterator can remove entries (a creative tab's contents).
package net.minecraftforge.common.util;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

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

    public static final Strategy<Object> BASIC = new Strategy<>() {
        @Override
        public int hashCode(Object key) {
            return Objects.hashCode(key);
        }

        @Override
        public boolean equals(Object a, Object b) {
            return Objects.equals(a, b);
        }
    };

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

    public MutableHashedLinkedMap() {
        this(BASIC, (key, left, right) -> right);
    }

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

    public boolean contains(K key) {
        return entries.containsKey(new Key(key));
    }

    public V get(K key) {
        Map.Entry<K, V> e = entries.get(new Key(key));
        return e == null ? null : e.getValue();
    }

    public V remove(K key) {
        Map.Entry<K, V> e = entries.remove(new Key(key));
        return e == null ? null : e.getValue();
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public int size() {
        return entries.size();
    }

    @Override
    public Iterator<Map.Entry<K, V>> iterator() {
        return entries.values().iterator();
    }
}
