/*
 * Builds an in-memory server data pack for the Curios library: an item tag
 * `curios:tags/items/charm.json` listing every registered charm item, and an entity file
 * `damageoverhaul:curios/entities/player.json` that gives `minecraft:player` a `charm` slot. On
 * the mod event bus, `onAddPackFinders` adds a `CuriosDataRepositorySource` for server data only.
 * That source hands one `Pack` to the consumer, and the pack's factory creates a
 * `CuriosCharmDataResources`. The resources object answers lookups and listings for just these two
 * locations. Their JSON is rebuilt each time a stream is opened, so the tag follows
 * `ModItems.CHARM_ITEMS` as it stands when it is read.
 */
package com.yourname.damageoverhaul.data;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.yourname.damageoverhaul.DamageOverhaulMod;
import com.yourname.damageoverhaul.registry.ModItems;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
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

import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "damageoverhaul", bus = Mod.EventBusSubscriber.Bus.MOD)
public class CuriosCharmDataPack {

    /**
     * Identifier given to the generated `Pack`.
     */
    private static final String PACK_ID = "damageoverhaul_curios_charm_data";
    /**
     * Relative to the `curios` namespace, not this mod's, so the tag merges into Curios' own
     * `charm` tag.
     */
    private static final String TAG_PATH = "tags/items/charm.json";
    /**
     * Relative to `ENTITY_NAMESPACE`, giving the full location
     * `damageoverhaul:curios/entities/player.json`.
     */
    private static final String ENTITY_PATH = "curios/entities/player.json";
    private static final String ENTITY_NAMESPACE = "damageoverhaul";

    @SubscribeEvent
    public static void onAddPackFinders(AddPackFindersEvent event) {
        // Client resource pack discovery gets nothing from this class.
        if (event.getPackType() != PackType.SERVER_DATA) return;
        event.addRepositorySource(new CuriosDataRepositorySource());
        DamageOverhaulMod.LOGGER.info("[CuriosData] 注入动态饰品 Curios 数据包（charm 标签 + 玩家槽位）");
    }

    /**
     * Produces `{"replace":false,"values":[...]}`, with each key of `ModItems.CHARM_ITEMS`
     * prefixed by `damageoverhaul:`; for example, key `fire_ring` becomes
     * `damageoverhaul:fire_ring`. `replace` false makes the entries add to the tag from other
     * packs instead of replacing it.
     */
    private static String buildCharmTagJson() {
        try {
            JsonObject obj = new JsonObject();
            obj.addProperty("replace", false);
            JsonArray values = new JsonArray();
            // 只列已注册的饰品物品：标签引用未注册物品时整个标签无法加载
            for (String id : ModItems.CHARM_ITEMS.keySet()) {
                values.add("damageoverhaul:" + id);
            }
            obj.add("values", values);
            return new Gson().toJson(obj);
        } catch (Throwable t) {
            DamageOverhaulMod.LOGGER.warn("[CuriosData] 生成 charm 标签失败，返回空标签: {}", t.getMessage());
            return "{\"replace\": false, \"values\": []}";
        }
    }

    private static String buildEntityJson() {
        // Fixed JSON with `replace` false, so the `charm` slot is added to players alongside slots
        // declared elsewhere.
        return "{\"replace\": false, \"entities\": [\"minecraft:player\"], \"slots\": [\"charm\"]}";
    }

    public static class CuriosDataRepositorySource implements RepositorySource {
        @Override
        public void m_7686_(Consumer<Pack> packConsumer) {
            // The same display text is used here and as the pack title below, with 15 passed as
            // the format number.
            Pack.Info info = new Pack.Info(
                Component.m_237113_("Damage Overhaul 饰品槽位数据"),
                15,
                FeatureFlagSet.m_246902_()
            );
            // The factory ignores the id it receives and returns a fresh
            // `CuriosCharmDataResources` each time; the pack is placed at `Pack.Position.TOP`.
            Pack pack = Pack.m_245512_(
                PACK_ID,
                Component.m_237113_("Damage Overhaul 饰品槽位数据"),
                true,
                packId -> new CuriosCharmDataResources(),
                info,
                PackType.SERVER_DATA,
                Pack.Position.TOP,
                false,
                PackSource.f_10528_
            );
            packConsumer.accept(pack);
        }
    }

    public static class CuriosCharmDataResources implements PackResources {
        @Nullable
        @Override
        public IoSupplier<InputStream> m_8017_(String... path) {
            // No root-level files are provided; every path yields null.
            return null;
        }

        @Nullable
        @Override
        public IoSupplier<InputStream> m_214146_(PackType type, ResourceLocation location) {
            // Only server data is served; any other type gets null, as do unmatched locations
            // below.
            if (type != PackType.SERVER_DATA) return null;

            String ns = location.m_135827_();
            String path = location.m_135815_();

            // Matching is exact on both namespace and path. The supplier defers JSON generation
            // until the stream is opened.
            if ("curios".equals(ns) && TAG_PATH.equals(path)) {
                return () -> openJson(buildCharmTagJson());
            }
            if (ENTITY_NAMESPACE.equals(ns) && ENTITY_PATH.equals(path)) {
                return () -> openJson(buildEntityJson());
            }
            return null;
        }

        @Override
        public void m_8031_(PackType type, String namespace, String path,
                            ResourceOutput resourceOutput) {
            if (type != PackType.SERVER_DATA) return;

            // Listing emits the single full location whenever the queried path lies on or under
            // its folder. For example, queries `tags`, `tags/items` and `tags/items/x` in `curios`
            // all yield `curios:tags/items/charm.json`.
            if ("curios".equals(namespace) && pathMatches(path, "tags/items")) {
                resourceOutput.accept(
                    new ResourceLocation("curios", TAG_PATH),
                    () -> openJson(buildCharmTagJson())
                );
            } else if (ENTITY_NAMESPACE.equals(namespace) && pathMatches(path, "curios/entities")) {
                resourceOutput.accept(
                    new ResourceLocation(ENTITY_NAMESPACE, ENTITY_PATH),
                    () -> openJson(buildEntityJson())
                );
            }
        }

        /**
         * True when `queried` equals `mine`, is a subfolder of it, or is a prefix of it. For
         * example, with `mine` = `tags/items`, the query `tags/items/a` matches by the second test
         * and `tags` by the third.
         */
        private static boolean pathMatches(String queried, String mine) {
            return queried.equals(mine)
                || queried.startsWith(mine + "/")
                || mine.startsWith(queried);
        }

        private static InputStream openJson(String json) {
            // Each call wraps new UTF-8 bytes, so every opened stream starts at position 0 and is
            // independent.
            return new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public Set<String> m_5698_(PackType type) {
            // These two namespaces are the only ones this pack claims, matching the lookups above.
            if (type != PackType.SERVER_DATA) return Collections.emptySet();
            return Set.of("curios", ENTITY_NAMESPACE);
        }

        @Nullable
        @Override
        public <T> T m_5550_(MetadataSectionSerializer<T> deserializer) {
            // No metadata section is supplied for any serializer.
            return null;
        }

        @Override
        public String m_5542_() {
            return "Damage Overhaul Curios Charm Data";
        }

        @Override
        public void close() {}

        @Override
        public boolean m_246538_() { return false; }
    }
}
