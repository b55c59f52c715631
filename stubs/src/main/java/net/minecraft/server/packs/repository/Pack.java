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
    private final Component title;
    private final Component description;
    private final FeatureFlagSet requestedFeatures;
    private final Position defaultPosition;
    private final boolean required;
    private final boolean fixedPosition;
    private final PackSource packSource;

    private Pack(String id, boolean required, ResourcesSupplier resources, Component title, Info info,
                 Position defaultPosition, boolean fixedPosition, PackSource packSource) {
        this.id = id;
        this.resources = resources;
        this.title = title;
        this.description = info.description();
        this.requestedFeatures = info.requestedFeatures();
        this.required = required;
        this.defaultPosition = defaultPosition;
        this.fixedPosition = fixedPosition;
        this.packSource = packSource;
    }

    /** create: null when there is no pack info. */
    @Nullable
    public static Pack m_245512_(String id, Component title, boolean required, ResourcesSupplier resources,
                                 @Nullable Info info, PackType packType, Position defaultPosition,
                                 boolean fixedPosition, PackSource packSource) {
        return info == null ? null
                : new Pack(id, required, resources, title, info, defaultPosition, fixedPosition, packSource);
    }

    public String getId() {
        return id;
    }

    public Component getTitle() {
        return title;
    }

    public Component getDescription() {
        return description;
    }

    public FeatureFlagSet getRequestedFeatures() {
        return requestedFeatures;
    }

    public PackResources open() {
        return resources.open(id);
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isFixedPosition() {
        return fixedPosition;
    }

    public Position getDefaultPosition() {
        return defaultPosition;
    }

    public PackSource getPackSource() {
        return packSource;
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
