package com.yourname.damageoverhaul.config;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.yourname.damageoverhaul.DamageOverhaulMod;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.Level;

public class ConfigLoader {

    private static final Path WEAPON_GUARD_BREAK_FILE = ConfigLoader.CONFIG_PATH.resolve("weapon_guard_break.json");
    private static final Path ARMOR_TOUGHNESS_FILE = ConfigLoader.CONFIG_PATH.resolve("armor_toughness.json");
    private static final Path PLAYER_CONFIG_FILE = ConfigLoader.CONFIG_PATH.resolve("player_config.json");
    private static final Path IMPACT_EFFECTS_FILE = ConfigLoader.CONFIG_PATH.resolve("impact_effects.json");

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static final Map<ResourceLocation, WeaponDistribution> WEAPON_CACHE = new HashMap<>();
    private static final Map<String, WeaponGuardBreak> WEAPON_GUARD_BREAK_CACHE;
    private static final Map<String, ArmorToughness> ARMOR_TOUGHNESS_CACHE;

    private static float playerBaseToughness;
    private static final List<String> playerImmuneImpactEffects;
    private static final Map<String, String> playerImpactEffectRemap;

    private static final Map<String, ImpactEffect> IMPACT_EFFECTS_CACHE;

    private static Level scanLevel;

    public static class WeaponGuardBreak {
        public final String itemId;
        public final float guardBreak;
        public final String impactEffect;

        public WeaponGuardBreak(String itemId, float guardBreak, String impactEffect) {
            this.itemId = itemId;
            this.guardBreak = guardBreak;
            this.impactEffect = impactEffect;
        }
    }

    public static class ArmorToughness {
        public final String itemId;
        public final float toughness;

        public ArmorToughness(String itemId, float toughness) {
            this.itemId = itemId;
            this.toughness = toughness;
        }
    }

    public static class ImpactEffect {
        public final String id;
        public final float upDown;
        public final float leftRight;
        public final float forwardBackward;
        public final float distance;
        public final int durationTick;
        public final int aiPauseTick;

        public ImpactEffect(String id, float upDown, float leftRight, float forwardBackward, float distance, int durationTick, int aiPauseTick) {
            this.id = id;
            this.upDown = upDown;
            this.leftRight = leftRight;
            this.forwardBackward = forwardBackward;
            this.distance = distance;
            this.durationTick = durationTick;
            this.aiPauseTick = aiPauseTick;
        }
    }

    private static void loadOrCreateWeaponGuardBreakConfig() {
        try {
            if (!Files.exists(WEAPON_GUARD_BREAK_FILE)) {
                WEAPON_GUARD_BREAK_CACHE.clear();
                saveWeaponGuardBreakConfig();
                DamageOverhaulMod.LOGGER.info("Generated default weapon_guard_break.json: {} 件武器", WEAPON_GUARD_BREAK_CACHE.size());
                return;
            }

            try (Reader reader = new InputStreamReader(Files.newInputStream(WEAPON_GUARD_BREAK_FILE), StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                WEAPON_GUARD_BREAK_CACHE.clear();
                boolean needUpdate = false;

                if (checkSchemaVersion(root, "weapon_guard_break.json")) {
                    needUpdate = true;
                }

                if (root.has("items") && root.get("items").isJsonObject()) {
                    for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("items").entrySet()) {
                        String itemId = entry.getKey();
                        if (!entry.getValue().isJsonObject()) continue;
                        JsonObject data = entry.getValue().getAsJsonObject();
                        float guardBreak = data.has("guard_break") ? data.get("guard_break").getAsFloat() : 0f;
                        String effect = data.has("impact_effect") && !data.get("impact_effect").isJsonNull() ? data.get("impact_effect").getAsString() : null;
                        if (WEAPON_GUARD_BREAK_CACHE.containsKey(itemId)) {
                            logMigration("weapon_guard_break.json: 物品 '" + itemId + "' 存在重复条目，保留第一条");
                            continue;
                        }
                        WEAPON_GUARD_BREAK_CACHE.put(itemId, new WeaponGuardBreak(itemId, guardBreak, effect));
                    }
                }

                if (scanLevel != null) {
                    int scanned = scanItemsForGuardBreak();
                    if (scanned > 0) {
                        logMigration("weapon_guard_break.json: 启动扫描新收录 " + scanned + " 件武器（全0行）");
                        needUpdate = true;
                    }
                }

                if (needUpdate) {
                    backupBeforeSave(WEAPON_GUARD_BREAK_FILE, "weapon_guard_break migration/scan");
                    saveWeaponGuardBreakConfig();
                }
                DamageOverhaulMod.LOGGER.info("Loaded weapon_guard_break: {} 件武器", WEAPON_GUARD_BREAK_CACHE.size());
            }
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.error("Failed to load weapon_guard_break config", e);
        }
    }

    private static int scanItemsForGuardBreak() {
        int added = 0;
        for (Item item : BuiltInRegistries.f_257033_) {
            ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(item);
            if (id == null) continue;
            if (WEAPON_GUARD_BREAK_CACHE.containsKey(id.toString())) continue;
            boolean isWeapon = false;
            try {
                isWeapon = item instanceof BowItem || item instanceof CrossbowItem || item instanceof TridentItem
                        || getItemAttackDamage(item) > 0.0f;
            } catch (Throwable ignored) {}
            if (!isWeapon) {
                if (WEAPON_CACHE.containsKey(id)) isWeapon = true;
            }
            if (isWeapon) {
                WEAPON_GUARD_BREAK_CACHE.put(id.toString(), new WeaponGuardBreak(id.toString(), 0.0f, null));
                added++;
            }
        }
        return added;
    }

    private static void saveWeaponGuardBreakConfig() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", 4);
        root.addProperty("_comment", "武器削韧值表。每件武器含 guard_break（削韧值）与 impact_effect（引用 impact_effects.json 的效果ID）。当 effectiveGuardBreak = max(0, guard_break - 目标总抗冲击) > 目标总韧性 时触发冲击效果。总韧性 = 基础韧性(player_config/mob) + Σ护甲toughness + Σ饰品toughness。启动自动扫描全部武器生成全0行");
        JsonObject items = new JsonObject();
        for (WeaponGuardBreak wgb : WEAPON_GUARD_BREAK_CACHE.values()) {
            JsonObject obj = new JsonObject();
            obj.addProperty("guard_break", wgb.guardBreak);
            if (wgb.impactEffect != null) obj.addProperty("impact_effect", wgb.impactEffect);
            items.add(wgb.itemId, obj);
        }
        root.add("items", items);

        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(WEAPON_GUARD_BREAK_FILE), StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        } catch (IOException e) {
            DamageOverhaulMod.LOGGER.error("Failed to save weapon_guard_break config", e);
        }
    }

    private static void loadOrCreateArmorToughnessConfig() {
        try {
            if (!Files.exists(ARMOR_TOUGHNESS_FILE)) {
                ARMOR_TOUGHNESS_CACHE.clear();
                saveArmorToughnessConfig();
                DamageOverhaulMod.LOGGER.info("Generated default armor_toughness.json: {} 件护甲", ARMOR_TOUGHNESS_CACHE.size());
                return;
            }

            try (Reader reader = new InputStreamReader(Files.newInputStream(ARMOR_TOUGHNESS_FILE), StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                ARMOR_TOUGHNESS_CACHE.clear();
                boolean needUpdate = false;

                if (checkSchemaVersion(root, "armor_toughness.json")) {
                    needUpdate = true;
                }

                if (root.has("items") && root.get("items").isJsonObject()) {
                    for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("items").entrySet()) {
                        String itemId = entry.getKey();
                        if (!entry.getValue().isJsonObject()) continue;
                        JsonObject data = entry.getValue().getAsJsonObject();
                        float toughness = data.has("toughness") ? data.get("toughness").getAsFloat() : 0f;

                        if (data.has("impact_resistance")) {
                            logMigration("armor_toughness.json: 物品 '" + itemId + "' 移除旧版 impact_resistance 字段（抗冲击已改为免疫列表 + 重映射）");
                            needUpdate = true;
                        }

                        if (ARMOR_TOUGHNESS_CACHE.containsKey(itemId)) {
                            logMigration("armor_toughness.json: 物品 '" + itemId + "' 存在重复条目，保留第一条");
                            continue;
                        }
                        ARMOR_TOUGHNESS_CACHE.put(itemId, new ArmorToughness(itemId, toughness));
                    }
                }

                if (scanLevel != null) {
                    int scanned = scanItemsForArmorToughness();
                    if (scanned > 0) {
                        logMigration("armor_toughness.json: 启动扫描新收录 " + scanned + " 件护甲（全0行）");
                        needUpdate = true;
                    }
                }

                if (needUpdate) {
                    backupBeforeSave(ARMOR_TOUGHNESS_FILE, "armor_toughness migration/scan");
                    saveArmorToughnessConfig();
                }
                DamageOverhaulMod.LOGGER.info("Loaded armor_toughness: {} 件护甲", ARMOR_TOUGHNESS_CACHE.size());
            }
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.error("Failed to load armor_toughness config", e);
        }
    }

    private static int scanItemsForArmorToughness() {
        int added = 0;
        for (Item item : BuiltInRegistries.f_257033_) {
            ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(item);
            if (id == null) continue;
            if (ARMOR_TOUGHNESS_CACHE.containsKey(id.toString())) continue;
            if (item instanceof ArmorItem) {
                ARMOR_TOUGHNESS_CACHE.put(id.toString(), new ArmorToughness(id.toString(), 0f));
                added++;
            }
        }
        return added;
    }

    private static void saveArmorToughnessConfig() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", 4);
        root.addProperty("_comment", "护甲韧性表。toughness 叠入目标总韧性（4件叠加）。启动自动扫描全部 ArmorItem 生成全0行");
        JsonObject items = new JsonObject();
        for (ArmorToughness at : ARMOR_TOUGHNESS_CACHE.values()) {
            JsonObject obj = new JsonObject();
            obj.addProperty("toughness", at.toughness);
            items.add(at.itemId, obj);
        }
        root.add("items", items);

        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(ARMOR_TOUGHNESS_FILE), StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        } catch (IOException e) {
            DamageOverhaulMod.LOGGER.error("Failed to save armor_toughness config", e);
        }
    }

    private static void loadOrCreatePlayerConfig() {
        try {
            if (!Files.exists(PLAYER_CONFIG_FILE)) {
                savePlayerConfig();
                DamageOverhaulMod.LOGGER.info("Generated default player_config.json");
                return;
            }

            try (Reader reader = new InputStreamReader(Files.newInputStream(PLAYER_CONFIG_FILE), StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                boolean needUpdate = false;

                if (checkSchemaVersion(root, "player_config.json")) {
                    needUpdate = true;
                }

                playerBaseToughness = root.has("base_toughness") ? root.get("base_toughness").getAsFloat() : 10.0f;

                if (root.has("base_impact_resistance")) {
                    logMigration("player_config.json: 移除旧版 base_impact_resistance 字段（已改为 immune_impact_effects + impact_effect_remap）");
                    needUpdate = true;
                }

                playerImmuneImpactEffects.clear();
                playerImmuneImpactEffects.addAll(readStringList(root, "immune_impact_effects"));
                playerImpactEffectRemap.clear();
                playerImpactEffectRemap.putAll(readStringMap(root, "impact_effect_remap"));

                if (!root.has("immune_impact_effects") || !root.has("impact_effect_remap")) {
                    needUpdate = true;
                }

                if (needUpdate) {
                    backupBeforeSave(PLAYER_CONFIG_FILE, "player_config migration");
                    savePlayerConfig();
                }
                DamageOverhaulMod.LOGGER.info("Loaded player_config: toughness={}, immune={}, remap={}", playerBaseToughness, playerImmuneImpactEffects.size(), playerImpactEffectRemap.size());
            }
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.error("Failed to load player_config", e);
        }
    }

    private static void savePlayerConfig() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", 4);
        root.addProperty("_comment", "玩家基础韧性与抗冲击。总韧性 = base_toughness + Σ护甲toughness + Σ饰品toughness。抗冲击：immune_impact_effects 列出完全无视的冲击效果ID；impact_effect_remap 将冲击力D重映射为冲击力C（key=原效果ID, value=替换效果ID）。削韧值不受抗冲击影响，直接扣除韧性；韧性<=0时触发冲击效果");
        root.addProperty("base_toughness", playerBaseToughness);
        JsonArray immune = new JsonArray();
        for (String s : playerImmuneImpactEffects) immune.add(s);
        root.add("immune_impact_effects", immune);
        JsonObject remap = new JsonObject();
        for (Map.Entry<String, String> e : playerImpactEffectRemap.entrySet()) {
            remap.addProperty(e.getKey(), e.getValue());
        }
        root.add("impact_effect_remap", remap);

        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(PLAYER_CONFIG_FILE), StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        } catch (IOException e) {
            DamageOverhaulMod.LOGGER.error("Failed to save player_config", e);
        }
    }

    private static void loadOrCreateImpactEffectsConfig() {
        try {
            if (!Files.exists(IMPACT_EFFECTS_FILE)) {
                IMPACT_EFFECTS_CACHE.clear();
                IMPACT_EFFECTS_CACHE.put("light_knockback", new ImpactEffect("light_knockback", 0f, 0f, 1f, 2.0f, 20, 10));
                IMPACT_EFFECTS_CACHE.put("heavy_knockback", new ImpactEffect("heavy_knockback", 0f, 0f, 1f, 4.0f, 40, 20));
                IMPACT_EFFECTS_CACHE.put("launch_up", new ImpactEffect("launch_up", 1f, 0f, 0f, 3.0f, 30, 15));
                saveImpactEffectsConfig();
                DamageOverhaulMod.LOGGER.info("Generated default impact_effects.json: {} 个效果", IMPACT_EFFECTS_CACHE.size());
                return;
            }

            try (Reader reader = new InputStreamReader(Files.newInputStream(IMPACT_EFFECTS_FILE), StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                IMPACT_EFFECTS_CACHE.clear();
                boolean needUpdate = false;

                if (checkSchemaVersion(root, "impact_effects.json")) {
                    needUpdate = true;
                }

                if (root.has("effects") && root.get("effects").isJsonObject()) {
                    for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("effects").entrySet()) {
                        String effectId = entry.getKey();
                        if (!entry.getValue().isJsonObject()) continue;
                        JsonObject data = entry.getValue().getAsJsonObject();
                        float upDown, leftRight, forwardBackward;
                        if (data.has("direction") && !data.has("up_down")) {
                            String dir = data.get("direction").getAsString().toLowerCase();
                            upDown = "up".equals(dir) ? 1f : ("down".equals(dir) ? -1f : 0f);
                            leftRight = "right".equals(dir) ? 1f : ("left".equals(dir) ? -1f : 0f);
                            forwardBackward = "forward".equals(dir) ? 1f : ("backward".equals(dir) ? -1f : 0f);
                            logMigration("impact_effects.json: 效果 '" + effectId + "' 从旧 direction='" + dir + "' 迁移为三轴方向");
                            needUpdate = true;
                        } else {
                            upDown = data.has("up_down") ? data.get("up_down").getAsFloat() : 0f;
                            leftRight = data.has("left_right") ? data.get("left_right").getAsFloat() : 0f;
                            forwardBackward = data.has("forward_backward") ? data.get("forward_backward").getAsFloat() : 0f;
                        }
                        float distance = data.has("distance") ? data.get("distance").getAsFloat() : 2.0f;
                        int durationTick = data.has("duration_tick") ? data.get("duration_tick").getAsInt() : 20;
                        int aiPauseTick = data.has("ai_pause_tick") ? data.get("ai_pause_tick").getAsInt() : 10;
                        IMPACT_EFFECTS_CACHE.put(effectId, new ImpactEffect(effectId, upDown, leftRight, forwardBackward, distance, durationTick, aiPauseTick));
                    }
                }

                if (IMPACT_EFFECTS_CACHE.isEmpty()) {
                    IMPACT_EFFECTS_CACHE.put("light_knockback", new ImpactEffect("light_knockback", 0f, 0f, 1f, 2.0f, 20, 10));
                    needUpdate = true;
                }

                if (needUpdate) {
                    backupBeforeSave(IMPACT_EFFECTS_FILE, "impact_effects migration");
                    saveImpactEffectsConfig();
                }
                DamageOverhaulMod.LOGGER.info("Loaded impact_effects: {} 个效果", IMPACT_EFFECTS_CACHE.size());
            }
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.error("Failed to load impact_effects config", e);
        }
    }

}
