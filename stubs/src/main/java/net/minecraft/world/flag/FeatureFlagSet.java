// Stand-in for Minecraft's FeatureFlagSet: only the members this mod calls (the stand-in game has no experimental features).
package net.minecraft.world.flag;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class FeatureFlagSet {
    private static final FeatureFlagSet EMPTY = new FeatureFlagSet(Set.of());

    private final Set<String> flags;

    private FeatureFlagSet(Set<String> flags) {
        this.flags = Collections.unmodifiableSet(new LinkedHashSet<>(flags));
    }

    /** of(): the empty set */
    public static FeatureFlagSet m_246902_() {
        return EMPTY;
    }

    public boolean isEmpty() {
        return flags.isEmpty();
    }

    public boolean isSubsetOf(FeatureFlagSet other) {
        return other.flags.containsAll(flags);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof FeatureFlagSet f && flags.equals(f.flags));
    }

    @Override
    public int hashCode() {
        return flags.hashCode();
    }

    @Override
    public String toString() {
        return "FeatureFlagSet" + flags;
    }
}
