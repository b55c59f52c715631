// Stand-in for Minecraft's Pack: only the members this mod calls, plus the getters the game reads.
package net.minecraft.server.packs.repository;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.world.flag.FeatureFlagSet;

public class Pack {
    private final String id;
    private final ResourcesSupplier resources;
    private final Position defaultPosition;

    private Pack(String id, ResourcesSupplier resources, Position defaultPosition) {
        this.id = id;
        this.resources = resources;
        this.defaultPosition = defaultPosition;
    }

    /** create: null when there is no pack info. */
    @Nullable
    public static Pack m_245512_(String id, Component title, boolean required, ResourcesSupplier resources,
                                 @Nullable Info info, PackType packType, Position defaultPosition,
                                 boolean fixedPosition, PackSource packSource) {
        return info == null ? null : new Pack(id, resources, defaultPosition);
    }

    public String getId() {
        return id;
    }

    public PackResources open() {
        return resources.open(id);
    }

    public Position getDefaultPosition() {
        return defaultPosition;
    }

    @FunctionalInterface
    public interface ResourcesSupplier {
        PackResources open(String id);
    }

    public record Info(Component description, int format, FeatureFlagSet requestedFeatures) {
    }

    public enum Position {
        TOP,
        BOTTOM;

        /** Puts {@code value} at the top (end, highest priority) or bottom (start) of {@code list}; returns its index. */
        public <T> int insert(List<T> list, T value) {
            if (this == TOP) {
                list.add(value);
                return list.size() - 1;
            }
            list.add(0, value);
            return 0;
        }
    }
}
