// Stand-in for Minecraft's PackResources: only the members this mod implements.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;
import net.minecraft.server.packs.resources.IoSupplier;

public interface PackResources extends AutoCloseable {
    /** getRootResource: a file at the pack's root (pack.mcmeta, pack.png). */
    @Nullable
    IoSupplier<InputStream> m_8017_(String... elements);

    /** getResource */
    @Nullable
    IoSupplier<InputStream> m_214146_(PackType type, ResourceLocation location);

    /** listResources: every resource of {@code namespace} whose path lies under {@code path}. */
    void m_8031_(PackType type, String namespace, String path, ResourceOutput output);

    /** getNamespaces */
    Set<String> m_5698_(PackType type);

    /** getMetadataSection */
    @Nullable
    <T> T m_5550_(MetadataSectionSerializer<T> deserializer) throws IOException;

    /** packId */
    String m_5542_();

    /** isBuiltin */
    default boolean m_246538_() {
        return false;
    }

    @Override
    void close();

    @FunctionalInterface
    interface ResourceOutput extends BiConsumer<ResourceLocation, IoSupplier<InputStream>> {
    }
}
