// Stand-in for Minecraft's HolderSet: only the members this mod calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {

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

        @Override public Iterator<Holder<T>> iterator() { return contents.iterator(); }

        @Override
        public String toString() {
            return "NamedSet(" + key + ")" + contents;
        }
    }
}
