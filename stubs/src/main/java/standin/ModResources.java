// Host side of the stand-in game (not a stand-in of any real class): plays Forge's "mod_resources" pack, the
// loaded mod's own files (assets/ for client resources, data/ for server data) from the class-path folder
// that holds its pack.mcmeta. Forge adds it as a required pack at the bottom, before AddPackFindersEvent.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.repository.RepositorySource;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.world.flag.FeatureFlagSet;

final class ModResources implements PackResources {
    private final Path root;

    private ModResources(Path root) {
        this.root = root;
    }

    /** The source of the "mod_resources" pack of this type, read from the folder that holds the mod's pack.mcmeta. */
    static RepositorySource finder(ClassLoader loader, PackType type) {
        // getResource gives only the first pack.mcmeta on the class path, so only that folder is
        // served; Forge's mod_resources delegates to every loaded mod's files.
        URL meta = loader.getResource("pack.mcmeta");
        if (meta == null) throw new IllegalStateException("The mod has no pack.mcmeta");
        Path root;
        try {
            root = Path.of(meta.toURI()).getParent();
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        Component title = Component.m_237113_("Mod Resources");
        return packs -> packs.accept(Pack.m_245512_("mod_resources", title, true, id -> new ModResources(root),
                new Pack.Info(title, 15, FeatureFlagSet.m_246902_()), type, Pack.Position.BOTTOM, false,
                PackSource.f_10528_));
    }

    private Path base(PackType type) {
        return root.resolve(type == PackType.CLIENT_RESOURCES ? "assets" : "data");
    }

    @Nullable
    private static IoSupplier<InputStream> open(Path file) {
        return Files.isRegularFile(file) ? () -> Files.newInputStream(file) : null;
    }

    @Nullable
    @Override
    public IoSupplier<InputStream> m_8017_(String... elements) {
        return open(root.resolve(String.join("/", elements)));
    }

    @Nullable
    @Override
    public IoSupplier<InputStream> m_214146_(PackType type, ResourceLocation location) {
        return open(base(type).resolve(location.m_135827_()).resolve(location.m_135815_()));
    }

    @Override
    public void m_8031_(PackType type, String namespace, String path, ResourceOutput output) {
        Path folder = base(type).resolve(namespace);
        Path start = folder.resolve(path);
        if (!Files.isDirectory(start)) return;
        try (Stream<Path> files = Files.walk(start)) {
            files.filter(Files::isRegularFile).forEach(file -> output.accept(
                    new ResourceLocation(namespace, folder.relativize(file).toString().replace('\\', '/')), open(file)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Set<String> m_5698_(PackType type) {
        if (!Files.isDirectory(base(type))) return Set.of();
        try (Stream<Path> dirs = Files.list(base(type))) {
            return dirs.filter(Files::isDirectory).map(dir -> dir.getFileName().toString()).collect(Collectors.toSet());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Nullable
    @Override
    public <T> T m_5550_(MetadataSectionSerializer<T> deserializer) {
        // Null for every serializer, so no section of pack.mcmeta is ever read, unlike Forge's
        // path-based pack resources.
        return null;
    }

    @Override
    public String m_5542_() {
        return "mod_resources";
    }

    @Override
    public void close() {
    }
}
