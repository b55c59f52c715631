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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ConfigLoader {

    private static final Path CHARMS_FILE = ConfigLoader.CONFIG_PATH.resolve("charms.json");
    private static final Path EXTERNAL_CHARMS_FILE = ConfigLoader.CONFIG_PATH.resolve("external_charms.json");

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static List<String> damageTypes = new ArrayList<>();
    private static final Map<ResourceLocation, EntityResistance> RESISTANCE_CACHE = new HashMap<>();
    private static final Map<String, CharmConfig> CHARM_CACHE = new LinkedHashMap<>();
    /** 默认帧速，对应 charms.json 的 default_frame_speed 字段 */
    private static int charmDefaultFrameSpeed = 8;

// ===== 第三方饰品导入缓存（external_charms.json）=====
/** external_charms.json 总开关（默认 true） */
    private static boolean externalCharmsEnabled = true;
    /** external_charms.json 启动扫描开关：为 true 时扫描注册表收录 curios 饰品（默认 true） */
    private static boolean externalCharmsAutoScan = true;
    /** 第三方饰品缓存：itemId(String) -> ExternalCharmConfig，LinkedHashMap 保持插入顺序 */
    private static final Map<String, ExternalCharmConfig> EXTERNAL_CHARM_CACHE = new LinkedHashMap<>();

    /**
     * 第三方饰品配置数据类。attackBonuses / defenseResistances 均为
     * 「伤害类型 → 因子」映射（LinkedHashMap，按 damageTypes 顺序排列）。
     */
    public static class ExternalCharmConfig {
        public final String itemId;
        public final java.util.Map<String, Float> attackBonuses;
        public final java.util.Map<String, Float> defenseResistances;
public float toughness;

        public ExternalCharmConfig(String itemId, java.util.Map<String, Float> attackBonuses,
                                    java.util.Map<String, Float> defenseResistances,
float toughness) {
            this.itemId = itemId;
            this.attackBonuses = attackBonuses == null
                    ? new LinkedHashMap<>() : attackBonuses;
            this.defenseResistances = defenseResistances == null
                    ? new LinkedHashMap<>() : defenseResistances;
this.toughness = toughness;
        }
    }

    /** 非 null 时才执行注册表启动扫描 */
    private static net.minecraft.world.level.Level scanLevel;

    private static final java.util.List<String> MIGRATION_LOG;

    public static class EntityResistance {
        public String displayName;
        public String translationKey;
        public Map<String, Float> modifiers;
        public float baseToughness = 0.0f;
        public List<String> immuneImpactEffects = new ArrayList<>();
        public Map<String, String> impactEffectRemap = new LinkedHashMap<>();
    }

    private static void loadOrCreateCharmsConfig() {
        try {
            if (!Files.exists(CHARMS_FILE)) {
                charmDefaultFrameSpeed = 8;
                CHARM_CACHE.clear();
                for (String type : damageTypes) {
                    CHARM_CACHE.put(type + "_charm", new CharmConfig(
                            type + "_charm", type + " 宝石", type, 0.15f, 0.1f, 0.0f, 0.0f,
                            defaultFramesFor(type), singleOrder(), charmDefaultFrameSpeed,
                            "", 0.0f));
                }
                saveCharmsConfig();
                DamageOverhaulMod.LOGGER.info("Generated default charms config: {} ({} 个饰品)",
                        CHARMS_FILE, CHARM_CACHE.size());
            } else {
                try (Reader reader = new InputStreamReader(Files.newInputStream(CHARMS_FILE), StandardCharsets.UTF_8)) {
                    JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                    boolean needUpdate = false;
                    if (checkSchemaVersion(root, "charms.json")) needUpdate = true;

                    if (root.has("default_color_mapping")) {
                        root.remove("default_color_mapping");
                        logMigration("charms.json: 移除旧版颜色控制字段 default_color_mapping（已改为贴图原色显示）");
                        needUpdate = true;
                    }

                    charmDefaultFrameSpeed = root.has("default_frame_speed")
                            ? root.get("default_frame_speed").getAsInt() : 8;

                    CHARM_CACHE.clear();
                    JsonArray charms = root.has("charms") ? root.getAsJsonArray("charms") : new JsonArray();
                    for (JsonElement e : charms) {
                        JsonObject c = e.getAsJsonObject();
                        String id = c.has("id") ? c.get("id").getAsString() : null;
                        String type = c.has("damage_type") ? c.get("damage_type").getAsString() : null;
                        if (id == null || type == null) continue;

                        JsonObject fx = c.has("effects") ? c.getAsJsonObject("effects") : new JsonObject();
                        float atkBonus = fx.has("attack_damage_bonus") ? fx.get("attack_damage_bonus").getAsFloat() : 0f;
                        float defRes = fx.has("defense_resistance") ? fx.get("defense_resistance").getAsFloat() : 0f;
                        float atkFlat = fx.has("attack_damage_flat") ? fx.get("attack_damage_flat").getAsFloat() : 0f;
                        float defFlat = fx.has("defense_resistance_flat") ? fx.get("defense_resistance_flat").getAsFloat() : 0f;
float toughness = fx.has("toughness") ? fx.get("toughness").getAsFloat() : 0f;
                        if (fx.has("impact_resistance")) {
                            logMigration("charms.json: 饰品 '" + id + "' 移除旧版 impact_resistance 字段（抗冲击已改为免疫列表 + 重映射）");
                            needUpdate = true;
                        }

                        JsonObject tex = c.has("texture") ? c.getAsJsonObject("texture") : new JsonObject();
                        List<String> frames = new ArrayList<>();
                        if (tex.has("frames")) {
                            for (JsonElement f : tex.getAsJsonArray("frames")) frames.add(f.getAsString());
                        }
                        if (isLegacyDefaultFrames(frames) && hasBuiltinTexture(type)) {
                            frames = defaultFramesFor(type);
                            logMigration("charms.json: 饰品 '" + id + "' 升级为独立手绘贴图 (" + frames.get(0) + ")");
                            needUpdate = true;
                        }
                        if (frames.isEmpty()) {
                            frames = defaultFramesFor(type);
                            needUpdate = true;
                        }

                        List<Integer> order = new ArrayList<>();
                        if (tex.has("frame_order")) {
                            for (JsonElement o : tex.getAsJsonArray("frame_order")) order.add(o.getAsInt());
                        }
                        if (order.isEmpty()) order.add(0);

                        int speed = tex.has("frame_speed") ? tex.get("frame_speed").getAsInt() : charmDefaultFrameSpeed;

                        if (tex.has("tint")) {
                            tex.remove("tint");
                            logMigration("charms.json: 饰品 '" + id + "' 移除旧版 tint 染色字段（改为贴图原色）");
                            needUpdate = true;
                        }

                        CHARM_CACHE.put(id, new CharmConfig(id,
                                c.has("display_name") ? c.get("display_name").getAsString() : id,
                                type, atkBonus, defRes, atkFlat, defFlat, frames, order, speed, "",
                                toughness));
                    }

                    for (String t : damageTypes) {
                        String autoId = t + "_charm";
                        if (!CHARM_CACHE.containsKey(autoId)) {
                            CHARM_CACHE.put(autoId, new CharmConfig(autoId, t + " 宝石", t, 0.15f, 0.1f,
                                    0.0f, 0.0f, defaultFramesFor(t), singleOrder(),
                                    charmDefaultFrameSpeed, "", 0.0f));
                            logMigration("charms.json: 为新伤害类型 '" + t + "' 自动补全默认饰品 (" + autoId + ")");
                            needUpdate = true;
                        }
                    }

                    if (needUpdate) {
                        backupBeforeSave(CHARMS_FILE, "charms config migration");
                        saveCharmsConfig();
                        DamageOverhaulMod.LOGGER.info("Charms config migrated and saved.");
                    }

                    DamageOverhaulMod.LOGGER.info("Loaded charms config: {} 个饰品, 默认帧速={}",
                            CHARM_CACHE.size(), charmDefaultFrameSpeed);
                }
            }
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.error("Failed to load charms config", e);
        }
    }

    private static void saveCharmsConfig() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", 4);
root.addProperty("_comment",
                "通用饰品框架：每个饰品绑定一种伤害类型，含攻击增伤+防御抗性+贴图。同类多饰品取最高不叠加");
        root.addProperty("default_frame_speed", charmDefaultFrameSpeed);

        JsonArray charms = new JsonArray();
        for (CharmConfig c : CHARM_CACHE.values()) {
            JsonObject obj = new JsonObject();
            obj.addProperty("id", c.id);
            obj.addProperty("display_name", c.displayName);
            obj.addProperty("damage_type", c.damageType);

            JsonObject fx = new JsonObject();
            fx.addProperty("attack_damage_bonus", c.attackDamageBonus);
            fx.addProperty("defense_resistance", c.defenseResistance);
            fx.addProperty("attack_damage_flat", c.attackDamageFlat);
            fx.addProperty("defense_resistance_flat", c.defenseResistanceFlat);
fx.addProperty("toughness", c.toughness);
            obj.add("effects", fx);

            JsonObject tex = new JsonObject();
            JsonArray frames = new JsonArray();
            for (String f : c.textureFrames) frames.add(f);
            tex.add("frames", frames);
            JsonArray order = new JsonArray();
            for (Integer o : c.frameOrder) order.add(o);
            tex.add("frame_order", order);
            tex.addProperty("frame_speed", c.frameSpeed);
            obj.add("texture", tex);

            charms.add(obj);
        }
        root.add("charms", charms);

        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(CHARMS_FILE), StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        } catch (IOException e) {
            DamageOverhaulMod.LOGGER.error("Failed to save charms config", e);
        }
    }

    public static EntityResistance getResistance(ResourceLocation entityId) {
        return RESISTANCE_CACHE.getOrDefault(entityId, null);
    }

    public static List<CharmConfig> getCharmConfigs() {
        return new ArrayList<>(CHARM_CACHE.values());
    }

    public static CharmConfig getCharmConfig(String id) {
        return CHARM_CACHE.get(id);
    }

    public static int getCharmDefaultFrameSpeed() {
        return charmDefaultFrameSpeed;
    }

    // ===== 第三方饰品导入（external_charms.json）=====

    /**
     * 读取 external_charms.json（逐条防御性解析 + 自动迁移），按 damageTypes 补齐每行因子，
     * 在开关开启且 scanLevel 可用时扫描注册表收录 curios 饰品；文件不存在或有变更时写盘。
     */
    private static void loadOrCreateExternalCharmsConfig() {
        try {
// 记录本次加载前 MIGRATION_LOG 长度，用于判定本次加载是否产生新条目
            int logSizeBefore = MIGRATION_LOG.size();

if (!Files.exists(EXTERNAL_CHARMS_FILE)) {
                // 文件不存在：使用默认开关并清空缓存
                externalCharmsEnabled = true;
                externalCharmsAutoScan = true;
                EXTERNAL_CHARM_CACHE.clear();
            } else {
                try (Reader reader = new InputStreamReader(
                        Files.newInputStream(EXTERNAL_CHARMS_FILE), StandardCharsets.UTF_8)) {
                    JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                    checkSchemaVersion(root, "external_charms.json");

                    externalCharmsEnabled = !root.has("enable_external_charms")
                            || root.get("enable_external_charms").getAsBoolean();
                    externalCharmsAutoScan = !root.has("auto_scan_curios_items")
                            || root.get("auto_scan_curios_items").getAsBoolean();

                    EXTERNAL_CHARM_CACHE.clear();
                    JsonArray charms = root.has("charms") && root.get("charms").isJsonArray()
                            ? root.getAsJsonArray("charms") : new JsonArray();
                    for (JsonElement e : charms) {
                        if (!e.isJsonObject()) continue;
                        JsonObject c = e.getAsJsonObject();
                        // item_id 缺失/空 → 跳过该条目
                        if (!c.has("item_id")) continue;
                        String itemId = c.get("item_id").getAsString();
                        if (itemId.isEmpty()) continue;

                        // 迁移：旧版示例条目不入缓存，仅记入迁移日志
                        if ("example_mod:example_charm".equals(itemId)) {
                            logMigration("external_charms.json: 移除旧版示例条目 example_mod:example_charm（改为自动扫描生成真实饰品表格）");
                            continue;
                        }

                        // 两列因子解析，toughness 缺失默认 0
                        java.util.Map<String, Float> atk =
                                readDamageTypeFloatMap(c, "attack_bonuses", itemId);
                        java.util.Map<String, Float> def =
                                readDamageTypeFloatMap(c, "defense_resistances", itemId);
                        float toughness = c.has("toughness") ? c.get("toughness").getAsFloat() : 0f;

                        // 迁移：废弃的 impact_resistance 字段不再读取，仅记入迁移日志
                        if (c.has("impact_resistance")) {
                            logMigration("external_charms.json: 物品 '" + itemId
                                    + "' 移除旧版 impact_resistance 字段（抗冲击已改为免疫列表 + 重映射）");
                        }

                        if (EXTERNAL_CHARM_CACHE.containsKey(itemId)) {
                            // 同一 item_id 重复 → 保留第一条，记入迁移日志
                            logMigration("external_charms.json: 物品 '" + itemId
                                    + "' 存在重复条目，保留第一条");
                            continue;
                        }
                        EXTERNAL_CHARM_CACHE.put(itemId,
                                new ExternalCharmConfig(itemId, atk, def, toughness));
                    }
                }
            }

            // 补列：依当前 damageTypes 顺序为每个条目的两表补全缺失列（补 0）
            boolean needUpdate = MIGRATION_LOG.size() > logSizeBefore;
            for (ExternalCharmConfig cfg : EXTERNAL_CHARM_CACHE.values()) {
                if (normalizeFactorRow(cfg.attackBonuses) | normalizeFactorRow(cfg.defenseResistances)) {
                    needUpdate = true;
                }
            }

            // 启动扫描：收录注册表中尚未登记的 curios 饰品
            if (externalCharmsEnabled && externalCharmsAutoScan && scanLevel != null) {
                int scanned = scanRegistryForCuriosItems();
                if (scanned > 0) needUpdate = true;
            } else if (scanLevel == null) {
                DamageOverhaulMod.LOGGER.debug("[ExternalCharms] 注册表尚未就绪，跳过启动扫描（服务器启动后补扫）");
            }

            // 文件不存在或本次有迁移/扫描变更时写盘
            if (!Files.exists(EXTERNAL_CHARMS_FILE) || needUpdate) {
                if (Files.exists(EXTERNAL_CHARMS_FILE)) {
                    backupBeforeSave(EXTERNAL_CHARMS_FILE, "external charms table migration/scan");
                }
                saveExternalCharmsConfig();
                DamageOverhaulMod.LOGGER.info("External charms config saved: {} 条饰品",
                        EXTERNAL_CHARM_CACHE.size());
            }

            DamageOverhaulMod.LOGGER.info(
                    "Loaded external charms config: {} 条, 启用={}, 启动扫描={}",
                    EXTERNAL_CHARM_CACHE.size(), externalCharmsEnabled, externalCharmsAutoScan);
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.error("Failed to load external charms config", e);
        }
    }

    /**
     * 按当前 damageTypes 顺序重建 row：缺失类型补 0f，未知类型丢弃。
     * 返回 true 表示补全了缺失键或存在多余键。
     */
    private static boolean normalizeFactorRow(java.util.Map<String, Float> row) {
        boolean changed = false;
        java.util.Map<String, Float> ordered = new LinkedHashMap<>();
        for (String type : damageTypes) {
            Float v = row.get(type);
            ordered.put(type, v == null ? 0f : v);
            if (v == null) changed = true;
        }
        // 存在未知型名 → 内容变更
        if (row.size() != ordered.size()) changed = true;
        row.clear();
        row.putAll(ordered);
        return changed;
    }

    /** 生成「伤害类型 → 0f」全零因子行（按 damageTypes 顺序） */
    private static java.util.Map<String, Float> fullZeroFactorRow() {
        java.util.Map<String, Float> row = new LinkedHashMap<>();
        for (String type : damageTypes) row.put(type, 0f);
        return row;
    }

    /**
     * 遍历物品注册表，收录带 curios 命名空间标签的第三方 Item（跳过 damageoverhaul 命名空间与已有条目）。
     *
     * @return 新收录的饰品数
     */
    private static int scanRegistryForCuriosItems() {
int added = 0;
        for (Item item : BuiltInRegistries.f_257033_) {
            ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(item);
            if (id == null) continue;
            // 跳过自身物品
            if ("damageoverhaul".equals(id.m_135827_())) continue;
            if (EXTERNAL_CHARM_CACHE.containsKey(id.toString())) continue;
boolean curiosTagged;
            try {
                curiosTagged = new ItemStack(item).m_204131_()
                        .anyMatch(t -> "curios".equals(t.f_203868_().m_135827_()));
            } catch (Throwable t) {
                curiosTagged = false;
            }
            if (!curiosTagged) continue;

            EXTERNAL_CHARM_CACHE.put(id.toString(),
                    new ExternalCharmConfig(id.toString(), fullZeroFactorRow(), fullZeroFactorRow(), 0f));
            logMigration("external_charms.json: 启动扫描收录第三方饰品 " + id + "（全0纯收录，可在表格中填写因子）");
            added++;
        }
        if (added > 0) DamageOverhaulMod.LOGGER.info("[ExternalCharms] 注册表扫描新收录 {} 个第三方饰品", added);
return added;
    }

    private static java.util.List<String> readStringList(JsonObject obj, String field) {
        java.util.List<String> result = new java.util.ArrayList<>();
        if (!obj.has(field) || !obj.get(field).isJsonArray()) return result;
        for (JsonElement e : obj.getAsJsonArray(field)) {
            if (e.isJsonPrimitive()) result.add(e.getAsString());
        }
        return result;
    }

    /**
     * 读取「键 → 字符串」映射字段（缺失/非对象 → 空 map，非基本类型的值跳过）。
     */
    private static java.util.Map<String, String> readStringMap(JsonObject obj, String field) {
        java.util.Map<String, String> result = new LinkedHashMap<>();
        if (!obj.has(field) || !obj.get(field).isJsonObject()) return result;
        for (java.util.Map.Entry<String, JsonElement> e : obj.getAsJsonObject(field).entrySet()) {
            if (!e.getValue().isJsonPrimitive()) continue;
            result.put(e.getKey(), e.getValue().getAsString());
        }
        return result;
    }

    /**
     * 读取「伤害类型 → 浮点」映射字段（缺失/非对象 → 空 map，
     * 未定义的伤害类型跳过并记入迁移日志）。
     */
    private static java.util.Map<String, Float> readDamageTypeFloatMap(JsonObject obj, String field, String itemId) {
        java.util.Map<String, Float> result = new LinkedHashMap<>();
        if (!obj.has(field) || !obj.get(field).isJsonObject()) return result;
        for (java.util.Map.Entry<String, JsonElement> en : obj.getAsJsonObject(field).entrySet()) {
            String type = en.getKey();
            float v = en.getValue().getAsFloat();
            if (!damageTypes.contains(type)) {
                logMigration("external_charms.json: 物品 '" + itemId + "' 的 " + field
                        + " 引用未定义伤害类型 '" + type + "'，已移除");
                continue;
            }
            result.put(type, v);
        }
        return result;
    }

}
