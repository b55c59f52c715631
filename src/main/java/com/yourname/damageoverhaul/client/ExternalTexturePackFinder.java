package com.yourname.damageoverhaul.client;

import com.yourname.damageoverhaul.DamageOverhaulMod;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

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
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

import org.jetbrains.annotations.Nullable;

/**
 * 外部贴图自动扫描：
 * 启动时检查 damageoverhaul/item/ 目录，存在且含 .png 文件则自动注入为资源包。
 */
@Mod.EventBusSubscriber(modid = "damageoverhaul", bus = Mod.EventBusSubscriber.Bus.MOD)
public class ExternalTexturePackFinder {

    private static final String EXTERNAL_DIR = "damageoverhaul/item";
    private static final String MAPPED_NAMESPACE = "damageoverhaul";
    private static final String MAPPED_PREFIX = "textures/item/";

    /**
     * Null when the game directory could not be resolved, which disables the finder entirely.
     */
    @Nullable
    private static Path externalDir;

    static {
        try {
            externalDir = FMLPaths.GAMEDIR.get().resolve(EXTERNAL_DIR);
        } catch (Throwable ignored) {
            externalDir = null;
        }
    }

    @SubscribeEvent
    public static void onAddPackFinders(AddPackFindersEvent event) {
        if (event.getPackType() != PackType.CLIENT_RESOURCES) return;
        // Existence is checked each time the event fires; a missing folder means no pack is added.
        if (externalDir == null || !Files.isDirectory(externalDir)) return;

        // 扫描目录中是否有 .png 文件
        boolean hasPng;
        try (Stream<Path> stream = Files.list(externalDir)) {
            // The check is by name only, so a subdirectory whose name ends in .png also counts.
            hasPng = stream.anyMatch(p -> p.toString().endsWith(".png"));
        } catch (IOException e) {
            // An unreadable folder is treated like one without images.
            return;
        }
        if (!hasPng) return;

        event.addRepositorySource(new CharmFolderRepositorySource(externalDir));
        DamageOverhaulMod.LOGGER.info("[CharmTextures] 已注入外部贴图目录: {}", externalDir);
    }

    public static class CharmFolderRepositorySource implements RepositorySource {
        private final Path dir;

        public CharmFolderRepositorySource(Path dir) {
            this.dir = dir;
        }

        @Override
        public void m_7686_(Consumer<Pack> packConsumer) {
            Pack.Info info = new Pack.Info(
                Component.m_237113_("Damage Overhaul 饰品外部贴图"),
                15,
                FeatureFlagSet.m_246902_()
            );
            // Same layout as the generated model pack, but with pack id
            // damageoverhaul_charm_external and false as the third argument.
            Pack pack = Pack.m_245512_(
                "damageoverhaul_charm_external",
                Component.m_237113_("Damage Overhaul 饰品外部贴图"),
                false,
                packId -> new CharmFolderPackResources(dir),
                info,
                PackType.CLIENT_RESOURCES,
                Pack.Position.TOP,
                false,
                PackSource.f_10528_
            );
            packConsumer.accept(pack);
        }
    }

    public static class CharmFolderPackResources implements PackResources {
        private final Path dir;

        public CharmFolderPackResources(Path dir) {
            this.dir = dir;
        }

        @Nullable
        @Override
        public IoSupplier<InputStream> m_8017_(String... pathSegments) {
            return null;
        }

        @Nullable
        @Override
        public IoSupplier<InputStream> m_214146_(PackType type, ResourceLocation location) {
            if (type != PackType.CLIENT_RESOURCES) return null;
            String path = location.m_135815_();
            // The namespace is not checked here, so a textures/item/ path in any namespace reads
            // from the same folder; m_5698_ declares only damageoverhaul.
            if (!path.startsWith(MAPPED_PREFIX) || !path.endsWith(".png")) return null;

            // Example: textures/item/ruby.png resolves to ruby.png in the folder; a deeper path
            // such as textures/item/sub/ruby.png resolves to sub/ruby.png inside it.
            String filename = path.substring(MAPPED_PREFIX.length());
            Path file = dir.resolve(filename);
            if (!Files.isRegularFile(file)) return null;

            // The file is opened lazily, only when the supplier is called.
            return () -> Files.newInputStream(file);
        }

        @Override
        public void m_8031_(PackType type, String namespace, String path, PackResources.ResourceOutput output) {
            if (type != PackType.CLIENT_RESOURCES || !MAPPED_NAMESPACE.equals(namespace)) return;
            // Because MAPPED_PREFIX ends with a slash, the query textures/item matches through the
            // last test, as do textures and any deeper path.
            if (path.equals(MAPPED_PREFIX) || path.startsWith(MAPPED_PREFIX) || MAPPED_PREFIX.startsWith(path)) {
                // Only files directly in the folder are listed; subfolders are not walked,
                // although path lookups can still reach them.
                try (Stream<Path> stream = Files.list(dir)) {
                    stream.filter(Files::isRegularFile)
                          .filter(p -> p.toString().endsWith(".png"))
                          .forEach(p -> {
                              String filename = p.getFileName().toString();
                              String resPath = MAPPED_PREFIX + filename;
                              output.accept(new ResourceLocation(MAPPED_NAMESPACE, resPath),
                                  () -> {
                                      // An IOException while opening is rethrown wrapped in
                                      // RuntimeException.
                                      try { return Files.newInputStream(p); }
                                      catch (IOException e) { throw new RuntimeException(e); }
                                  });
                          });
                } catch (IOException ignored) {}
            }
        }

        @Override
        public Set<String> m_5698_(PackType type) {
            // Declares damageoverhaul as the only namespace, and only for client resources.
            return type == PackType.CLIENT_RESOURCES ? Collections.singleton(MAPPED_NAMESPACE) : Collections.emptySet();
        }

        @Nullable
        @Override
        public <T> T m_5550_(MetadataSectionSerializer<T> deserializer) {
            // No metadata sections; the Pack.Info from the repository source describes the pack.
            return null;
        }

        @Override
        public String m_5542_() {
            return "Damage Overhaul Charm External Textures";
        }

        /**
         * Nothing is held open between calls, so closing does nothing.
         */
        @Override
        public void close() {}

        @Override
        public boolean m_246538_() {
            return false;
        }
    }
}
