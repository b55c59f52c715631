package com.yourname.damageoverhaul.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraftforge.fml.loading.FMLPaths;

public class ConfigLoader {

    private static final Path CONFIG_PATH = FMLPaths.CONFIGDIR.get().resolve("damageoverhaul");

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static final Map<ResourceLocation, ProjectileConfig> PROJECTILE_CACHE = new HashMap<>();

    private static final Map<String, Float> PROJECTILE_STRIKE_BONUS_LEVELS = new LinkedHashMap<>();

    // Display toggles
    private static final Map<String, Boolean> DISPLAY_CONFIG;
    // Projectile item -> entity mapping
    private static final Map<ResourceLocation, ProjectileItemMapping> PROJ_ITEM_MAP;
    private static boolean allowDangerousReplace;

    // === Data Classes ===
    public static class ProjectileItemMapping {
        public ResourceLocation entityId;
        public boolean replaceEntity;
        public ProjectileItemMapping(ResourceLocation entityId, boolean replaceEntity) {
            this.entityId = entityId;
            this.replaceEntity = replaceEntity;
        }
    }

    // === Projectile Strike Config ===
    private static final Path PROJECTILE_STRIKE_FILE = CONFIG_PATH.resolve("projectile_strike_config.json");

    /** 默认四级附魔的加成数值均匀常量（1级-4级）。 */
    private static Map<String, Float> getDefaultProjectileStrikeBonusLevels() {
        Map<String, Float> d = new LinkedHashMap<>();
        d.put("1", 0.10F);
        d.put("2", 0.20F);
        d.put("3", 0.30F);
        d.put("4", 0.40F);
        return d;
    }

    private static void loadOrCreateProjectileStrikeConfig() {
        try {
            if (!Files.exists(CONFIG_PATH)) Files.createDirectories(CONFIG_PATH);
            if (!Files.exists(PROJECTILE_STRIKE_FILE)) {
                PROJECTILE_STRIKE_BONUS_LEVELS.clear();
                PROJECTILE_STRIKE_BONUS_LEVELS.putAll(getDefaultProjectileStrikeBonusLevels());
                saveProjectileStrikeConfig();
                DamageOverhaulMod.LOGGER.info("Generated default projectile_strike config: {}", PROJECTILE_STRIKE_FILE);
                return;
            }
            try (Reader reader = new InputStreamReader(Files.newInputStream(PROJECTILE_STRIKE_FILE), StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                boolean needUpdate = false;
                if (!root.has("_schema_version")) {
                    logMigration("projectile_strike_config.json: 缺少 _schema_version，已补 v1");
                    needUpdate = true;
                } else {
                    int v = root.get("_schema_version").getAsInt();
                    if (v < 1) {
                        logMigration("projectile_strike_config.json: _schema_version v" + v + " → v1");
                        needUpdate = true;
                    }
                }
                // 迁移：缺少 bonus_levels 字段
                if (!root.has("bonus_levels") || !root.get("bonus_levels").isJsonObject()) {
                    logMigration("projectile_strike_config.json: 缺少字段 bonus_levels，已使用默认值");
                    needUpdate = true;
                }
                PROJECTILE_STRIKE_BONUS_LEVELS.clear();
                JsonObject bonus = root.has("bonus_levels") && root.get("bonus_levels").isJsonObject()
                        ? root.getAsJsonObject("bonus_levels") : null;
                Map<String, Float> def = getDefaultProjectileStrikeBonusLevels();
                if (bonus != null) {
                    for (Map.Entry<String, JsonElement> e : bonus.entrySet()) {
                        String level = e.getKey();
                        try {
                            float val = e.getValue().getAsFloat();
                            if (val < 0f) {
                                // 迁移：负数修正为 0
                                val = 0f;
                                needUpdate = true;
                                logMigration("projectile_strike_config.json: bonus_levels[" + level + "] 为负数，已修正为 0");
                            }
                            PROJECTILE_STRIKE_BONUS_LEVELS.put(level, val);
                        } catch (Exception ex) {
                            // 迁移：值非法，使用默认
                            logMigration("projectile_strike_config.json: bonus_levels[" + level + "] 非法，使用默认值 " + def.get(level));
                            if (def.containsKey(level)) PROJECTILE_STRIKE_BONUS_LEVELS.put(level, def.get(level));
                            needUpdate = true;
                        }
                    }
                }
                // 迁移：缺少四级附魔默认值
                for (Map.Entry<String, Float> d : def.entrySet()) {
                    if (!PROJECTILE_STRIKE_BONUS_LEVELS.containsKey(d.getKey())) {
                        PROJECTILE_STRIKE_BONUS_LEVELS.put(d.getKey(), d.getValue());
                        logMigration("projectile_strike_config.json: 新增默认 bonus_levels " + d.getKey() + " = " + d.getValue());
                        needUpdate = true;
                    }
                }
                if (needUpdate) {
                    backupBeforeSave(PROJECTILE_STRIKE_FILE, "projectile strike config migration");
                    saveProjectileStrikeConfig();
                }
                DamageOverhaulMod.LOGGER.info("Loaded projectile_strike bonus_levels (共 {} 级): {}", PROJECTILE_STRIKE_BONUS_LEVELS.size(), PROJECTILE_STRIKE_BONUS_LEVELS);
            }
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.error("Failed to load projectile_strike_config", e);
            PROJECTILE_STRIKE_BONUS_LEVELS.clear();
            PROJECTILE_STRIKE_BONUS_LEVELS.putAll(getDefaultProjectileStrikeBonusLevels());
        }
    }

    private static void saveProjectileStrikeConfig() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", 1);
        root.addProperty("_comment", "projectile_strike_<damage_type>附魔各等级的『占比加成数值』。键=等级字符串(1/2/...)；值=对应类型额外占比增量（加在基础射弹分布上，不降低其他类型）。完全无硬编码，可随时修改。");
        JsonObject bonus = new JsonObject();
        for (var e : PROJECTILE_STRIKE_BONUS_LEVELS.entrySet()) {
            bonus.addProperty(e.getKey(), e.getValue());
        }
        root.add("bonus_levels", bonus);
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(PROJECTILE_STRIKE_FILE), StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        } catch (IOException e) { DamageOverhaulMod.LOGGER.error("Failed to save projectile_strike_config", e); }
    }

    // === Display Config ===
    private static final Path DISPLAY_CONFIG_FILE = CONFIG_PATH.resolve("display_config.json");

    /** 读写 display_config.json，不存在则新建默认配置；true=显示，false=隐藏。 */
    private static void loadOrCreateDisplayConfig() {
        try {
            if (!Files.exists(CONFIG_PATH)) Files.createDirectories(CONFIG_PATH);
            if (!Files.exists(DISPLAY_CONFIG_FILE)) {
                saveDisplayConfig();
                DamageOverhaulMod.LOGGER.info("Generated default display config: {}", DISPLAY_CONFIG_FILE);
                return;
            }
            JsonElement el = JsonParser.parseReader(new InputStreamReader(Files.newInputStream(DISPLAY_CONFIG_FILE), StandardCharsets.UTF_8));
            if (!el.isJsonObject()) { DamageOverhaulMod.LOGGER.warn("display_config.json 非 object，使用默认显示配置"); return; }
            JsonObject root = el.getAsJsonObject();
            boolean needsSave = false;
            int sv = root.has("_schema_version") ? root.get("_schema_version").getAsInt() : 0;
            if (sv < 2) { needsSave = true; logMigration("display_config: schema " + sv + "→2（补齐缺失开关）"); }
            for (String key : DISPLAY_CONFIG.keySet()) {
                if (root.has(key)) DISPLAY_CONFIG.put(key, root.get(key).getAsBoolean());
                else { needsSave = true; logMigration("display_config: 新增开关 " + key + " = " + DISPLAY_CONFIG.get(key)); }
            }
            if (needsSave) saveDisplayConfig();
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.error("Failed to load display config", e);
        }
    }

    private static void saveDisplayConfig() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", 2);
        root.addProperty("_comment", "物品 tooltip 显示开关。true=显示；false=隐藏。被服务端推送覆盖时此本地文件可能不生效（见 /damageoverhaul status 的 sync 来源）");
        for (var e : DISPLAY_CONFIG.entrySet()) root.addProperty(e.getKey(), e.getValue());
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(DISPLAY_CONFIG_FILE), StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        } catch (IOException e) { DamageOverhaulMod.LOGGER.error("Failed to save display_config", e); }
    }

    // === Projectile Item Mapping ===
    private static final Path PROJ_ITEM_MAP_FILE = CONFIG_PATH.resolve("projectile_item_mappings.json");

    /** 读写物品→射弹实体映射；不存在则新建，并自动扫描补全箭类。 */
    @SuppressWarnings("deprecation")
    private static void loadOrCreateProjectileItemMap() {
        try {
            if (!Files.exists(CONFIG_PATH)) Files.createDirectories(CONFIG_PATH);
            if (!Files.exists(PROJ_ITEM_MAP_FILE)) {
                PROJ_ITEM_MAP.clear();
                allowDangerousReplace = false;
                autoScanProjectileItems();
                saveProjectileItemMap();
                DamageOverhaulMod.LOGGER.info("Generated projectile_item_mappings: {} (auto-scanned)", PROJ_ITEM_MAP_FILE);
                return;
            }
            JsonElement el = JsonParser.parseReader(new InputStreamReader(Files.newInputStream(PROJ_ITEM_MAP_FILE), StandardCharsets.UTF_8));
            if (!el.isJsonObject()) { DamageOverhaulMod.LOGGER.warn("projectile_item_mappings.json 非 object，使用自动扫描"); PROJ_ITEM_MAP.clear(); allowDangerousReplace = false; autoScanProjectileItems(); return; }
            JsonObject root = el.getAsJsonObject();
            boolean needsSave = false;
            int sv = root.has("_schema_version") ? root.get("_schema_version").getAsInt() : 0;
            if (sv < 2) { needsSave = true; logMigration("projectile_item_mappings: schema " + sv + "→2"); }
            allowDangerousReplace = root.has("allow_dangerous_replace") && root.get("allow_dangerous_replace").getAsBoolean();
            PROJ_ITEM_MAP.clear();
            if (root.has("mappings") && root.get("mappings").isJsonObject()) {
                JsonObject mappings = root.getAsJsonObject("mappings");
                for (var e : mappings.entrySet()) {
                    try {
                        ResourceLocation itemId = new ResourceLocation(e.getKey());
                        JsonElement val = e.getValue();
                        if (val.isJsonObject()) {
                            JsonObject obj = val.getAsJsonObject();
                            ResourceLocation entityId = new ResourceLocation(obj.get("entity").getAsString());
                            boolean replace = obj.has("replace_entity") && obj.get("replace_entity").getAsBoolean();
                            PROJ_ITEM_MAP.put(itemId, new ProjectileItemMapping(entityId, replace));
                        } else if (val.isJsonPrimitive()) {
                            // 迁移：旧 v1 string→v2 object
                            ResourceLocation entityId = new ResourceLocation(val.getAsString());
                            PROJ_ITEM_MAP.put(itemId, new ProjectileItemMapping(entityId, false));
                            needsSave = true;
                            logMigration("projectile_item_mappings: 迁移 " + itemId + " 从 v1 string→v2 object");
                        }
                    } catch (Exception ignored) {}
                }
            }
            if (sv < 2) needsSave = true;
            // 自动扫描补全新箭类
            int before = PROJ_ITEM_MAP.size();
            autoScanProjectileItems();
            if (PROJ_ITEM_MAP.size() > before) { needsSave = true; logMigration("projectile_item_mappings: 自动扫描新增 " + (PROJ_ITEM_MAP.size() - before) + " 项映射"); }
            if (needsSave) saveProjectileItemMap();
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.error("Failed to load projectile_item_mappings", e);
        }
    }

    @SuppressWarnings("deprecation")
    private static void autoScanProjectileItems() {
        // 射弹实体 ID 同时是已注册物品 ID 时，映射到自身
        for (var entityId : PROJECTILE_CACHE.keySet()) {
            if (!PROJ_ITEM_MAP.containsKey(entityId) && BuiltInRegistries.f_257033_.m_7804_(entityId)) {
                PROJ_ITEM_MAP.put(entityId, new ProjectileItemMapping(entityId, false));
            }
        }
        // 箭类标签物品
        String[][] arrowTags = { {"minecraft", "arrows"}, {"forge", "arrows"} };
        for (String[] tag : arrowTags) {
            TagKey<Item> tagKey = TagKey.m_203882_(Registries.f_256913_, new ResourceLocation(tag[0], tag[1]));
            Optional<HolderSet.Named<Item>> tagEntries = BuiltInRegistries.f_257033_.m_203431_(tagKey);
            if (tagEntries.isPresent()) {
                for (Holder<Item> holder : tagEntries.get()) {
                    Item item = holder.m_203334_();
                    ResourceLocation itemId = BuiltInRegistries.f_257033_.m_7981_(item);
                    ResourceLocation arrowEntity = new ResourceLocation("minecraft", "arrow");
                    if (!PROJ_ITEM_MAP.containsKey(itemId) && PROJECTILE_CACHE.containsKey(arrowEntity)) {
                        PROJ_ITEM_MAP.put(itemId, new ProjectileItemMapping(arrowEntity, false));
                    }
                }
            }
        }
    }

    private static void saveProjectileItemMap() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", 2);
        root.addProperty("allow_dangerous_replace", allowDangerousReplace);
        root.addProperty("_comment", "物品→射弹实体映射。replace_entity=false: 仅tooltip显示该实体的分布；replace_entity=true: 实际替换生成的实体。allow_dangerous_replace: 控制是否允许替换为非射弹实体（如TNT）。自动扫描补充，可手动添加。");
        JsonObject mappings = new JsonObject();
        for (var e : PROJ_ITEM_MAP.entrySet()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("entity", e.getValue().entityId.toString());
            entry.addProperty("replace_entity", e.getValue().replaceEntity);
            mappings.add(e.getKey().toString(), entry);
        }
        root.add("mappings", mappings);
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(PROJ_ITEM_MAP_FILE), StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        } catch (IOException e) { DamageOverhaulMod.LOGGER.error("Failed to save projectile_item_mappings", e); }
    }

    public static ProjectileItemMapping getProjectileMappingForItem(ResourceLocation itemId) { return PROJ_ITEM_MAP.get(itemId); }
    public static ResourceLocation getProjectileEntityForItem(ResourceLocation itemId) {
        ProjectileItemMapping m = PROJ_ITEM_MAP.get(itemId);
        return m != null ? m.entityId : null;
    }

    /** 提供 PROJ_ITEM_MAP 的只读快照（条目为副本）。 */
    public static Map<ResourceLocation, ProjectileItemMapping> getProjItemMapSnapshot() {
        Map<ResourceLocation, ProjectileItemMapping> copy = new LinkedHashMap<>();
        for (var e : PROJ_ITEM_MAP.entrySet()) {
            copy.put(e.getKey(), new ProjectileItemMapping(e.getValue().entityId, e.getValue().replaceEntity));
        }
        return Collections.unmodifiableMap(copy);
    }

    public static boolean isAllowDangerousReplace() { return allowDangerousReplace; }

    public static class EntityResistance { public String displayName; public String translationKey; public Map<String, Float> modifiers; public float baseToughness = 0.0f; public List<String> immuneImpactEffects = new ArrayList<>(); public Map<String, String> impactEffectRemap = new LinkedHashMap<>(); }
    public static class WeaponDistribution { public String displayName; public Map<String, Float> damageDistribution; public float guardBreak = 0.0f; public String impactEffect = null; }

    /** 伤害分布项：useDefault 标记是否使用默认分布，damageDistribution 为自定义分布。 */
    public static class BlockDistEntry {
        public boolean useDefault = true;
        public Map<String, Float> damageDistribution = new LinkedHashMap<>();
    }

    public static class ArmorResistance { public String displayName; public Map<String, Float> resistances; }
    public static class WeaponGuardBreak {
        public final String itemId; public final float guardBreak; public final String impactEffect;
        public WeaponGuardBreak(String itemId, float guardBreak, String impactEffect) { this.itemId = itemId; this.guardBreak = guardBreak; this.impactEffect = impactEffect; }
    }
    public static class ArmorToughness { public final String itemId; public final float toughness; public ArmorToughness(String itemId, float toughness) { this.itemId = itemId; this.toughness = toughness; } }
    public static class ImpactEffect { public final String id; public final float upDown, leftRight, forwardBackward, distance; public final int durationTick, aiPauseTick; public ImpactEffect(String id, float upDown, float leftRight, float forwardBackward, float distance, int durationTick, int aiPauseTick) { this.id = id; this.upDown = upDown; this.leftRight = leftRight; this.forwardBackward = forwardBackward; this.distance = distance; this.durationTick = durationTick; this.aiPauseTick = aiPauseTick; } }
}
