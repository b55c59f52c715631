// Stand-in for Minecraft's HolderSet: only the members this mod calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {

    Stream<Holder<T>> stream();

    int size();

    Holder<T> get(int index);

    boolean contains(Holder<T> holder);

    /** The holders of one tag of a registry. */
    class Named<T> implements HolderSet<T> {
        private final TagKey<T> key;
        private List<Holder<T>> contents = List.of();

        Named(TagKey<T> key) {
            this.key = key;
        }

        public TagKey<T> key() {
            return key;
        }

        void bind(List<Holder<T>> holders) {
            this.contents = List.copyOf(new ArrayList<>(holders));
        }

        @Override public Stream<Holder<T>> stream() { return contents.stream(); }
        @Override public int size() { return contents.size(); }
        @Override public Holder<T> get(int index) { return contents.get(index); }
        @Override public boolean contains(Holder<T> holder) { return holder.m_203656_(key); }
        @Override public Iterator<Holder<T>> iterator() { return contents.iterator(); }

        @Override
        public String toString() {
            return "NamedSet(" + key + ")" + contents;
        }
    }
}
