// Stand-in for Minecraft's PackSource: where a pack comes from (nothing here reads it).
package net.minecraft.server.packs.repository;

public interface PackSource {
    /** BUILT_IN */
    PackSource f_10528_ = new PackSource() {};
}
