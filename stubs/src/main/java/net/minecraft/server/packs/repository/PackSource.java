// Stand-in for Minecraft's PackSource: where a pack comes from and whether it is enabled automatically.
package net.minecraft.server.packs.repository;

public interface PackSource {
    /** BUILT_IN */
    PackSource f_10528_ = create(true);

    boolean shouldAddAutomatically();

    static PackSource create(boolean shouldAddAutomatically) {
        return () -> shouldAddAutomatically;
    }
}
