// Stand-in for Minecraft's FeatureFlagSet: only the members this mod calls (the stand-in game has no experimental features).
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    private static final FeatureFlagSet EMPTY = new FeatureFlagSet();

    private FeatureFlagSet() {
    }

    /** of(): the empty set */
    public static FeatureFlagSet m_246902_() {
        return EMPTY;
    }
}
