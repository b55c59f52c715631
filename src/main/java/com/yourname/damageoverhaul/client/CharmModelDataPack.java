/*
 * Serves a generated client resource pack with one item model per configured charm, built on
 * demand from ConfigLoader.getCharmConfigs(), plus charm textures taken from the mod's classpath.
 * On the mod bus, onAddPackFinders registers CharmModelRepositorySource, which wraps
 * CharmModelResources in a Pack; the game then asks that resources object either for single paths
 * or for listings. Both routes rebuild model JSON from the current configs through
 * buildItemModelJson and buildFrameModelJson, so nothing is cached between calls. A charm with
 * several texture frames gets a base model whose overrides switch on the damageoverhaul:frame
 * predicate to per-frame models named id_frame_i. Classpath textures are withheld whenever a
 * same-named file exists in the external game-directory folder.
 */
package com.yourname.damageoverhaul.client;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.yourname.damageoverhaul.DamageOverhaulMod;
import com.yourname.damageoverhaul.config.ConfigLoader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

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
 * 运行时动态数据包：每个饰品注册独立物品模型，并按多帧贴图生成对应 override。
 * 多帧：base 模型按帧 override 到 frame_i 子模型；单帧：直接使用该贴图。
 */
@Mod.EventBusSubscriber(modid = "damageoverhaul", bus = Mod.EventBusSubscriber.Bus.MOD)
public class CharmModelDataPack {
    /**
     * Pack id given to the repository; the namespace below is the only one these resources report
     * and answer for.
     */
    private static final String PACK_ID = "damageoverhaul_charm_models";
    private static final String NAMESPACE = "damageoverhaul";
    private static final String MODELS_DIR = "models/item/";
    private static final String TEXTURES_DIR = "textures/item/";

    /** 外部贴图目录（运行时存在则优先使用，模型 JSON 仍然由本包提供） */
    private static final Path EXTERNAL_TEXTURE_DIR;
    static {
        // If the game directory cannot be resolved, the Throwable is swallowed and the field stays
        // null, so every external-file check below falls through to classpath textures.
        Path dir = null;
        try {
            dir = FMLPaths.GAMEDIR.get().resolve("damageoverhaul").resolve("item");
        } catch (Throwable ignored) {
            dir = null;
        }
        EXTERNAL_TEXTURE_DIR = dir;
    }

    @SubscribeEvent
    public static void onAddPackFinders(AddPackFindersEvent event) {
        // Only client resource discovery gets this pack; other pack types are left untouched.
        if (event.getPackType() != PackType.CLIENT_RESOURCES) return;
        event.addRepositorySource(new CharmModelRepositorySource());
        DamageOverhaulMod.LOGGER.info("[CharmModels] 注入动态饰品模型数据包（按 charms.json 生成每饰品独立模型）");
    }

    /** 生成 base 模型的 JSON（列出 override） */
    private static String buildItemModelJson(ConfigLoader.CharmConfig cfg) {
        // Worked example: frames [a, b, c] for id x give layer0 damageoverhaul:item/a and three
        // overrides mapping frame values 0.0, 1.0, 2.0 to x_frame_0, x_frame_1, x_frame_2.
        List<String> frames = cfg.textureFrames;
        int n = frames.size();
        // With no frames the texture falls back to charm_base_0; with exactly one frame no
        // overrides are written and that frame is the model's only texture.
        String layer0 = NAMESPACE + ":item/" + (n > 0 ? frames.get(0) : "charm_base_0");
        JsonObject obj = new JsonObject();
        obj.addProperty("parent", "minecraft:item/generated");
        JsonObject tex = new JsonObject();
        tex.addProperty("layer0", layer0);
        obj.add("textures", tex);
        if (n > 1) {
            JsonArray overrides = new JsonArray();
            for (int i = 0; i < n; i++) {
                JsonObject entry = new JsonObject();
                JsonObject pred = new JsonObject();
                // The frame index is written as a double, so index 2 appears as 2.0 in the JSON.
                pred.addProperty("damageoverhaul:frame", (double) i);
                entry.add("predicate", pred);
                entry.addProperty("model", NAMESPACE + ":item/" + cfg.id + "_frame_" + i);
                overrides.add(entry);
            }
            obj.add("overrides", overrides);
        }
        return new Gson().toJson(obj);
    }

    private static String buildFrameModelJson(ConfigLoader.CharmConfig cfg, int i) {
        List<String> frames = cfg.textureFrames;
        // An index outside the frame list falls back to charm_base_0 instead of throwing.
        String texName = (i >= 0 && i < frames.size()) ? frames.get(i) : "charm_base_0";
        JsonObject obj = new JsonObject();
        obj.addProperty("parent", "minecraft:item/generated");
        JsonObject tex = new JsonObject();
        tex.addProperty("layer0", NAMESPACE + ":item/" + texName);
        obj.add("textures", tex);
        return new Gson().toJson(obj);
    }

    /** 根据模型名返回 JSON 内容，不存在返回 null */
    private static String getJsonForModelName(String name) {
        // Configs are scanned in order and the first one whose id or frame prefix fits the name
        // wins.
        for (ConfigLoader.CharmConfig cfg : ConfigLoader.getCharmConfigs()) {
            if (name.equals(cfg.id)) return buildItemModelJson(cfg);
            String framePrefix = cfg.id + "_frame_";
            if (name.startsWith(framePrefix)) {
                try {
                    // Example: x_frame_2 with id x parses 2 and is served only if x has at least
                    // three frames; x_frame_7 or x_frame_abc fall through to the next config, the
                    // latter via the swallowed NumberFormatException.
                    int i = Integer.parseInt(name.substring(framePrefix.length()));
                    // Index 0 passes this check even for a single-frame charm, although the
                    // listing only announces frame models when there are two or more frames.
                    if (i >= 0 && i < cfg.textureFrames.size()) {
                        return buildFrameModelJson(cfg, i);
                    }
                } catch (NumberFormatException ignored) {}
            }
        }
        return null;
    }

    public static class CharmModelRepositorySource implements RepositorySource {
        @Override
        public void m_7686_(Consumer<Pack> packConsumer) {
            // Metadata is built in code from the display title, the number 15 and
            // FeatureFlagSet.m_246902_(), since CharmModelResources returns no metadata sections.
            Pack.Info info = new Pack.Info(
                Component.m_237113_("Damage Overhaul 饰品动态模型"),
                15,
                FeatureFlagSet.m_246902_()
            );
            // Each call creates a Pack whose resources factory builds a fresh CharmModelResources,
            // placed at Pack.Position.TOP.
            Pack pack = Pack.m_245512_(
                PACK_ID,
                Component.m_237113_("Damage Overhaul 饰品动态模型"),
                true,
                packId -> new CharmModelResources(),
                info,
                PackType.CLIENT_RESOURCES,
                Pack.Position.TOP,
                false,
                PackSource.f_10528_
            );
            packConsumer.accept(pack);
        }
    }

    public static class CharmModelResources implements PackResources {

        @Nullable
        @Override
        public IoSupplier<InputStream> m_8017_(String... pathSegments) {
            // No top-level files are offered, so root-level lookups always miss.
            return null;
        }

        @Nullable
        @Override
        public IoSupplier<InputStream> m_214146_(PackType type, ResourceLocation location) {
            // Other pack types and namespaces get null so other packs can supply them.
            if (type != PackType.CLIENT_RESOURCES) return null;
            if (!NAMESPACE.equals(location.m_135827_())) return null;
            String path = location.m_135815_();

            // 模型 JSON
            if (path.startsWith(MODELS_DIR) && path.endsWith(".json")) {
                // Example: models/item/x_frame_1.json gives name x_frame_1; a nested path such as
                // models/item/sub/x.json gives sub/x, which only matches a charm id containing
                // that slash.
                String name = path.substring(MODELS_DIR.length(), path.length() - ".json".length());
                String json = getJsonForModelName(name);
                // The JSON is built now, but the stream is opened only when the supplier is
                // called.
                return json == null ? null : () -> openJson(json);
            }
            // 贴图：外部目录优先，回退 classpath
            if (path.startsWith(TEXTURES_DIR) && path.endsWith(".png")) {
                return getTextureSupplier(path);
            }
            return null;
        }

        @Override
        public void m_8031_(PackType type, String namespace, String path, PackResources.ResourceOutput output) {
            if (type != PackType.CLIENT_RESOURCES || !NAMESPACE.equals(namespace)) return;
            // Listing runs for any queried path related to models/item by pathMatches, e.g.
            // models, models/item or models/item/x.
            if (pathMatches(path, MODELS_DIR.substring(0, MODELS_DIR.length() - 1))) {
                for (ConfigLoader.CharmConfig cfg : ConfigLoader.getCharmConfigs()) {
                    int n = cfg.textureFrames.size();
                    // base 模型
                    output.accept(new ResourceLocation(NAMESPACE, MODELS_DIR + cfg.id + ".json"),
                        () -> openJson(buildItemModelJson(cfg)));
                    // 多帧子模型
                    if (n > 1) {
                        for (int i = 0; i < n; i++) {
                            // A final copy, so each supplier lambda captures its own frame index.
                            final int idx = i;
                            output.accept(new ResourceLocation(NAMESPACE, MODELS_DIR + cfg.id + "_frame_" + idx + ".json"),
                                () -> openJson(buildFrameModelJson(cfg, idx)));
                        }
                    }
                }
            }
            if (pathMatches(path, TEXTURES_DIR.substring(0, TEXTURES_DIR.length() - 1))) {
                // LinkedHashSet keeps first-seen order and lists a texture shared by several
                // charms only once.
                Set<String> frames = new LinkedHashSet<>();
                for (ConfigLoader.CharmConfig cfg : ConfigLoader.getCharmConfigs()) {
                    frames.addAll(cfg.textureFrames);
                }
                for (String frame : frames) {
                    // 同名外部文件存在 → 不列出，交给外部贴图资源包
                    if (getTextureSupplier(TEXTURES_DIR + frame + ".png") == null) continue;
                    String resPath = "assets/" + NAMESPACE + "/" + TEXTURES_DIR + frame + ".png";
                    if (CharmModelDataPack.class.getClassLoader().getResource(resPath) != null) {
                        output.accept(new ResourceLocation(NAMESPACE, TEXTURES_DIR + frame + ".png"),
                            () -> openClasspathResource(resPath));
                    }
                }
            }
        }

        /**
         * 返回贴图的 IoSupplier。
         * 同名外部文件存在时不提供（返回 null，交由外部贴图资源包提供）。
         * 外部文件不存在时，回退到 classpath 内置贴图（保留默认效果）。
         */
        @Nullable
        private static IoSupplier<InputStream> getTextureSupplier(String path) {
            // Only the last path segment is used, so textures/item/a.png maps to external file
            // a.png regardless of subfolders.
            String filename = path.substring(path.lastIndexOf('/') + 1);

            // 外部文件存在 → 不接管，交给外部贴图资源包去处理
            if (EXTERNAL_TEXTURE_DIR != null && Files.isDirectory(EXTERNAL_TEXTURE_DIR)) {
                Path externalFile = EXTERNAL_TEXTURE_DIR.resolve(filename);
                if (Files.isRegularFile(externalFile)) {
                    return null;
                }
            }

            // 否则用 classpath 中默认打包的贴图
            String resPath = "assets/" + NAMESPACE + "/" + path;
            // The classpath path is assets/damageoverhaul/ plus the resource path, e.g.
            // assets/damageoverhaul/textures/item/a.png.
            if (CharmModelDataPack.class.getClassLoader().getResource(resPath) != null) {
                return () -> openClasspathResource(resPath);
            }
            return null;
        }

        private static InputStream openClasspathResource(String resPath) {
            try {
                InputStream is = CharmModelDataPack.class.getClassLoader().getResourceAsStream(resPath);
                // A resource that disappeared or fails to open yields an empty stream instead of
                // null or an exception.
                return is != null ? is : new ByteArrayInputStream(new byte[0]);
            } catch (Exception e) {
                return new ByteArrayInputStream(new byte[0]);
            }
        }

        private static boolean pathMatches(String queried, String mine) {
            // Matches in both directions: equal paths, deeper paths under mine, and any string
            // prefix of mine, so queried models, model or an empty string all match models/item.
            return queried.equals(mine) || queried.startsWith(mine + "/") || mine.startsWith(queried);
        }

        private static InputStream openJson(String json) {
            // Serves the generated JSON from memory as UTF-8 bytes.
            return new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public Set<String> m_5698_(PackType type) {
            // Declares damageoverhaul as the only namespace, and only for client resources.
            return type == PackType.CLIENT_RESOURCES ? Collections.singleton(NAMESPACE) : Collections.emptySet();
        }

        @Nullable
        @Override
        public <T> T m_5550_(MetadataSectionSerializer<T> deserializer) {
            // No metadata sections are provided; the Pack.Info built in the repository source
            // describes the pack.
            return null;
        }

        @Override
        public String m_5542_() {
            return "Damage Overhaul Charm Models";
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
