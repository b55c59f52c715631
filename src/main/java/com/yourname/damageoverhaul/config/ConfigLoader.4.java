package com.yourname.damageoverhaul.config;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.yourname.damageoverhaul.DamageOverhaulMod;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;

public class ConfigLoader {

    // ======== 配置路径 ========
    /** entity_resistances 文件夹（替代旧版单文件） */
    private static final Path ENTITY_RESISTANCES_DIR = ConfigLoader.CONFIG_PATH.resolve("entity_resistances");
    /** weapon_distributions 文件夹（替代旧版单文件） */
    private static final Path WEAPON_DISTRIBUTIONS_DIR = ConfigLoader.CONFIG_PATH.resolve("weapon_distributions");
    /** 旧版单文件路径（仅用于一次性自动迁移） */
    private static final Path ENTITY_RESISTANCES_LEGACY = ConfigLoader.CONFIG_PATH.resolve("entity_resistances.json");
    private static final Path WEAPON_DISTRIBUTIONS_LEGACY = ConfigLoader.CONFIG_PATH.resolve("weapon_distributions.json");
    private static final Path MAPPINGS_FILE = ConfigLoader.CONFIG_PATH.resolve("damage_type_mappings.json");

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    // ======== 数据类 ========
    public static class EntityResistance {
        public String displayName;
        public String translationKey;

        /** 各伤害类型的系数 */
        public Map<String, Float> modifiers;

        /** 基础韧性值 */
        public float baseToughness = 0.0f;

        /** 该实体免疫的冲击覆盖特效 ID 列表 */
        public List<String> immuneImpactEffects = new ArrayList<>();

        /** 特效 ID → 重映射后的最终特效 ID */
        public Map<String, String> impactEffectRemap = new LinkedHashMap<>();
    }

    public static class WeaponDistribution {
        public String displayName;
        public Map<String, Float> damageDistribution; // ratios
        /** 穿破参数 */
        public float guardBreak = 0.0f;
        /** 命中时附带施加的冲击覆盖特效 ID，为 null 表示不施加 */
        public String impactEffect = null;
    }

    // ======== 数据缓存 ========
    private static final Map<ResourceLocation, EntityResistance> RESISTANCE_CACHE = new HashMap<>();
    private static final Map<ResourceLocation, WeaponDistribution> WEAPON_CACHE = new HashMap<>();
    /** 伤害类型列表 */
    private static List<String> damageTypes = new ArrayList<>();

    /** 伤害类型映射 — DamageSource registry name → (target damage type → ratio)
     *  支持一对多拆分（如 engine:plasma → {void:0.3, plasma:0.7}）。
     *  对外保留单主映射接口（getMappedDamageType）返回比例最高的目标类型。 */
    private static final Map<String, Map<String, Float>> DAMAGE_TYPE_MAPPINGS = new LinkedHashMap<>();

    /**
     * 自动补全规则。
     * <p>存储“标签→伤害类型”映射，用于在伤害类型注册表运行时扫描时批量推断缺失的伤害类型。
     * 键以 <b>#</b> 开头表示注册表标签（如 {@code "#minecraft:is_fire"}），
     * 也可以使用 <b>*</b> 作为兜底（匹配所有未匹配到标签的新增伤害类型）。
     * 推断结果写入 {@link #DAMAGE_TYPE_MAPPINGS}，并写进 damage_type_mappings.json。
     */
    private static boolean autoInferEnabled = true;
    private static final Map<String, String> AUTO_INFER_RULES = new LinkedHashMap<>();
    private static boolean autoLearnRangedWeapons = true;

    // ======== 映射配置 damage_type_mappings.json ========
    private static void saveMappingsConfig() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", 4);
        root.addProperty("auto_infer_enabled", autoInferEnabled);
        JsonObject rules = new JsonObject();
        for (Map.Entry<String, String> e : AUTO_INFER_RULES.entrySet()) {
            rules.addProperty(e.getKey(), e.getValue());
        }
        root.add("auto_infer_rules", rules);
        JsonObject map = new JsonObject();
        for (Map.Entry<String, Map<String, Float>> e : DAMAGE_TYPE_MAPPINGS.entrySet()) {
            Map<String, Float> dist = e.getValue();
            if (dist.size() == 1) {
                // 单一映射：比例为 1.0 时直接写成字符串
                Map.Entry<String, Float> single = dist.entrySet().iterator().next();
                if (single.getValue() == 1.0f) {
                    map.addProperty(e.getKey(), single.getKey());
                    continue;
                }
                JsonObject obj = new JsonObject();
                obj.addProperty(single.getKey(), single.getValue());
                map.add(e.getKey(), obj);
                continue;
            }
            JsonObject obj = new JsonObject();
            for (Map.Entry<String, Float> distEntry : dist.entrySet()) {
                obj.addProperty(distEntry.getKey(), distEntry.getValue());
            }
            map.add(e.getKey(), obj);
        }
        root.add("damage_type_mappings", map);
        try (Writer writer = new OutputStreamWriter(
                Files.newOutputStream(MAPPINGS_FILE), StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        } catch (IOException e) {
            DamageOverhaulMod.LOGGER.error("Failed to save damage type mappings", e);
        }
    }

    // ======== 运行时查询 ========
    /** 返回比例最高的目标类型 */
    public static String getMappedDamageType(DamageSource source) {
        Map<String, Float> dist = getMappedDamageDistribution(source);
        if (dist == null || dist.isEmpty()) return null;
        String dominant = null;
        float maxRatio = -1f;
        for (Map.Entry<String, Float> e : dist.entrySet()) {
            if (e.getValue() > maxRatio) {
                maxRatio = e.getValue();
                dominant = e.getKey();
            }
        }
        return dominant;
    }

    /** 返回完整映射分布（精确匹配 → 标签匹配 → null） */
    public static Map<String, Float> getMappedDamageDistribution(DamageSource source) {
        ResourceLocation typeId = source.m_269150_()
                .m_203543_().map(k -> k.m_135782_()).orElse(null);
        if (typeId != null) {
            Map<String, Float> mapped = DAMAGE_TYPE_MAPPINGS.get(typeId.toString());
            if (mapped != null) return mapped;
        }
        // 标签匹配：以 # 前缀的 key 视为伤害类型标签
        for (Map.Entry<String, Map<String, Float>> entry : DAMAGE_TYPE_MAPPINGS.entrySet()) {
            String key = entry.getKey();
            if (!key.startsWith("#")) continue;
            String[] parts = key.substring(1).split(":", 2);
            if (parts.length != 2) continue;
            TagKey<DamageType> tag =
                    TagKey.m_203882_(Registries.f_268580_, new ResourceLocation(parts[0], parts[1]));
            if (source.m_269533_(tag)) return entry.getValue();
        }
        return null;
    }

    /** 供调试使用 */
    public static Map<String, Map<String, Float>> getDamageTypeMappings() {
        return DAMAGE_TYPE_MAPPINGS;
    }

    // ======== 运行时注册表自动补全 ========
    /**
     * 扫描注册表中不在 DAMAGE_TYPE_MAPPINGS 中的伤害类型，
     * 按 AUTO_INFER_RULES 规则自动推断其目标伤害类型并写入。
     * <p>
     * 推断优先级：
     * <ol>
     *   <li>遍历 AUTO_INFER_RULES 中的 #标签 规则，标签匹配则采用对应目标类型</li>
     *   <li>若无标签匹配，检查 "*" 兜底规则</li>
     *   <li>若仍无匹配，该伤害类型不创建映射（保持未映射状态）</li>
     * </ol>
     * </p>
     *
     * @param server 正在运行的服务器实例
     * @return 本次新增的映射数量
     */
    public static int syncDamageTypeMappingsWithRegistry(MinecraftServer server) {
        int added = 0;
        try {
            if (!autoInferEnabled) return 0;

            var registry = server.m_206579_().m_175515_(Registries.f_268580_);

            // 预解析规则标签，避免重复构建
            List<Map.Entry<TagKey<DamageType>, String>> tagRules = new ArrayList<>();
            String fallbackType = null;

            for (Map.Entry<String, String> rule : AUTO_INFER_RULES.entrySet()) {
                String key = rule.getKey();
                if ("*".equals(key)) {
                    fallbackType = rule.getValue();
                } else if (key.startsWith("#")) {
                    String[] parts = key.substring(1).split(":", 2);
                    if (parts.length == 2) {
                        tagRules.add(new AbstractMap.SimpleEntry<>(
                                TagKey.m_203882_(Registries.f_268580_,
                                        new ResourceLocation(parts[0], parts[1])),
                                rule.getValue()));
                    }
                }
            }

            for (var holder : registry.m_203611_().toList()) {
                ResourceLocation typeId = holder.m_203543_()
                        .map(k -> k.m_135782_()).orElse(null);
                if (typeId == null) continue;

                String key = typeId.toString();
                // 已有映射，跳过
                if (DAMAGE_TYPE_MAPPINGS.containsKey(key)) continue;

                // 按优先级推断目标类型
                String inferred = null;
                for (var rule : tagRules) {
                    if (holder.m_203656_(rule.getKey())) {
                        inferred = rule.getValue();
                        break;
                    }
                }
                if (inferred == null) {
                    inferred = fallbackType;
                }

                // 目标类型需在当前配置中注册，否则忽略
                // 自动推断仅写入单一映射 1.0，如需拆分用户可手动编辑 JSON
                if (inferred != null && damageTypes.contains(inferred)) {
                    Map<String, Float> dist = new LinkedHashMap<>();
                    dist.put(inferred, 1.0f);
                    DAMAGE_TYPE_MAPPINGS.put(key, dist);
                    logMigration("damage_type_mappings.json: 自动扫描新增 " + key + " → " + inferred
                            + (holder.m_203616_().findAny().isPresent() ? " (标签推断)" : " (无标签，兜底)"));
                    added++;
                }
            }

            if (added > 0) {
                backupBeforeSave(MAPPINGS_FILE, "auto scan damage types");
                saveMappingsConfig();
                DamageOverhaulMod.LOGGER.info("[AutoInfer] 扫描注册表共 {} 个伤害类型，新增 {} 条自动映射",
                        registry.m_13562_(), added);
            } else {
                DamageOverhaulMod.LOGGER.info("[AutoInfer] 扫描注册表共 {} 个伤害类型，无缺失映射", registry.m_13562_());
            }
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.error("[AutoInfer] 自动扫描伤害类型注册表失败", e);
        }
        return added;
    }


    // ======== 实体抗性配置 entity_resistances.json ========
    private static void loadOrCreateResistanceConfig() {
        try {
            // 一次性迁移：旧版单文件 → 新版文件夹
            migrateLegacyFileToFolder(ENTITY_RESISTANCES_LEGACY, ENTITY_RESISTANCES_DIR,
                    "entity_resistances", "entity_resistances");

            // 读取文件夹中的配置
            JsonObject[] result = readFolderConfig(ENTITY_RESISTANCES_DIR,
                    "entity_resistances", "entity_resistances");
            JsonObject meta = result[0];
            JsonObject entities = result[1];

            RESISTANCE_CACHE.clear();
            boolean needUpdate = false;
            boolean firstCreate = meta.size() == 0 && entities.size() == 0;

            if (firstCreate) {
                generateDefaultResistanceConfig();
                DamageOverhaulMod.LOGGER.info("Generated default resistance config folder: {}", ENTITY_RESISTANCES_DIR);
                return;
            }

            // 检查 schema 版本
            if (checkSchemaVersion(meta, "entity_resistances")) {
                needUpdate = true;
            }

            // 加载已有记录
            if (entities != null) {
                for (Map.Entry<String, JsonElement> entry : entities.entrySet()) {
                    ResourceLocation id = new ResourceLocation(entry.getKey());
                    JsonObject data = entry.getValue().getAsJsonObject();

                    String displayName = data.has("display_name")
                            ? data.get("display_name").getAsString() : id.m_135815_();
                    String translationKey = data.has("translation_key")
                            ? data.get("translation_key").getAsString() : "";

                    JsonObject modifiers = data.getAsJsonObject("modifiers");
                    if (modifiers == null) modifiers = new JsonObject();

                    // 清理已删除的类型
                    Set<String> toRemove = new HashSet<>();
                    for (String key : modifiers.keySet()) {
                        if (!damageTypes.contains(key)) toRemove.add(key);
                    }
                    for (String key : toRemove) {
                        logMigration("entity_resistances: 实体 " + id + " 移除已删除的伤害类型 '" + key + "'");
                        needUpdate = true;
                    }

                    // 补充缺失的类型（设为 0.0）
                    for (String type : damageTypes) {
                        if (!modifiers.has(type)) {
                            needUpdate = true;
                        }
                    }

                    Map<String, Float> modifierMap = new HashMap<>();
                    for (String type : damageTypes) {
                        modifierMap.put(type, modifiers.has(type) ? modifiers.get(type).getAsFloat() : 0.0f);
                    }

                    EntityResistance er = new EntityResistance();
                    er.displayName = displayName;
                    er.translationKey = translationKey;
                    er.modifiers = modifierMap;
                    er.baseToughness = data.has("base_toughness") ? data.get("base_toughness").getAsFloat() : 0.0f;
                    // 免疫列表按字符串列表解析，重映射按 map 解析
                    er.immuneImpactEffects = readStringList(data, "immune_impact_effects");
                    er.impactEffectRemap = readStringMap(data, "impact_effect_remap");

                    // 旧版 base_impact_resistance 字段已不再使用，存在时重新写出配置
                    if (data.has("base_impact_resistance")) {
                        logMigration("entity_resistances: 实体 " + id + " 移除旧版 base_impact_resistance 字段（已改为 immune_impact_effects + impact_effect_remap）");
                        needUpdate = true;
                    }
                    // 补全新字段的默认值
                    if (!data.has("base_toughness")) needUpdate = true;
                    if (!data.has("immune_impact_effects")) needUpdate = true;
                    if (!data.has("impact_effect_remap")) needUpdate = true;

                    RESISTANCE_CACHE.put(id, er);
                }
            }

            // 补充注册表中有而配置中缺失的实体
            for (EntityType<?> type : BuiltInRegistries.f_256780_) {
                ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(type);
                if (id != null && !RESISTANCE_CACHE.containsKey(id)) {
                    Map<String, Float> modifierMap = new HashMap<>();
                    Map<String, Float> defaults = DEFAULT_ENTITY_RESISTANCES.get(id.m_135815_());
                    for (String dmg : damageTypes) {
                        modifierMap.put(dmg, defaults != null ? defaults.getOrDefault(dmg, 0.0f) : 0.0f);
                    }
                    EntityResistance er = new EntityResistance();
                    er.displayName = id.m_135815_();
                    er.translationKey = type.m_20675_();
                    er.modifiers = modifierMap;
                    er.baseToughness = 0.0f;
                    er.immuneImpactEffects = new ArrayList<>();
                    er.impactEffectRemap = new LinkedHashMap<>();
                    RESISTANCE_CACHE.put(id, er);
                    logMigration("entity_resistances: 新增实体 " + id);
                    needUpdate = true;
                }
            }

            if (needUpdate) {
                saveResistanceConfig();
                DamageOverhaulMod.LOGGER.info("Resistance config synced.");
            }
            DamageOverhaulMod.LOGGER.info("Loaded {} entity resistances.", RESISTANCE_CACHE.size());
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.error("Failed to load resistance config", e);
        }
    }

    private static void generateDefaultResistanceConfig() {
        for (EntityType<?> type : BuiltInRegistries.f_256780_) {
            ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(type);
            if (id == null) continue;
            Map<String, Float> modifierMap = new HashMap<>();
            Map<String, Float> defaults = DEFAULT_ENTITY_RESISTANCES.get(id.m_135815_());
            for (String dmg : damageTypes) {
                modifierMap.put(dmg, defaults != null ? defaults.getOrDefault(dmg, 0.0f) : 0.0f);
            }
            EntityResistance er = new EntityResistance();
            er.displayName = id.m_135815_();
            er.translationKey = type.m_20675_();
            er.modifiers = modifierMap;
            er.baseToughness = 0.0f;
            er.immuneImpactEffects = new ArrayList<>();
            er.impactEffectRemap = new LinkedHashMap<>();
            RESISTANCE_CACHE.put(id, er);
        }
        saveResistanceConfig();
    }

    private static void saveResistanceConfig() {
        // 写入文件夹结构
        JsonObject meta = new JsonObject();
        meta.addProperty("_schema_version", 4);

        JsonObject entityMap = new JsonObject();
        for (Map.Entry<ResourceLocation, EntityResistance> entry : RESISTANCE_CACHE.entrySet()) {
            ResourceLocation id = entry.getKey();
            EntityResistance er = entry.getValue();

            JsonObject entityData = new JsonObject();
            entityData.addProperty("display_name", er.displayName);
            entityData.addProperty("translation_key", er.translationKey);

            JsonObject modifiers = new JsonObject();
            for (String type : damageTypes) {
                modifiers.addProperty(type, er.modifiers.getOrDefault(type, 0.0f));
            }
            entityData.add("modifiers", modifiers);

            entityData.addProperty("base_toughness", er.baseToughness);
            // 免疫列表写入 immune_impact_effects，重映射写入 impact_effect_remap
            com.google.gson.JsonArray immune = new com.google.gson.JsonArray();
            for (String s : er.immuneImpactEffects) immune.add(s);
            entityData.add("immune_impact_effects", immune);
            JsonObject remap = new JsonObject();
            for (Map.Entry<String, String> e : er.impactEffectRemap.entrySet()) remap.addProperty(e.getKey(), e.getValue());
            entityData.add("impact_effect_remap", remap);

            entityMap.add(id.toString(), entityData);
        }

        writeFolderConfig(ENTITY_RESISTANCES_DIR, meta, entityMap,
                "entity_resistances", "entity_resistances");
    }

    // ======== 默认实体抗性（按实体路径索引） ========
    private static final Map<String, Map<String, Float>> DEFAULT_ENTITY_RESISTANCES;

    // ======== 武器伤害分布配置 weapon_distributions.json ========
    private static void loadOrCreateWeaponConfig() {
        try {
            // 一次性迁移：旧版单文件 → 新版文件夹
            migrateLegacyFileToFolder(WEAPON_DISTRIBUTIONS_LEGACY, WEAPON_DISTRIBUTIONS_DIR,
                    "weapon_distributions", "weapon_distributions");

            // 读取文件夹中的配置
            JsonObject[] result = readFolderConfig(WEAPON_DISTRIBUTIONS_DIR,
                    "weapon_distributions", "weapon_distributions");
            JsonObject meta = result[0];
            JsonObject weapons = result[1];

            WEAPON_CACHE.clear();
            boolean needUpdate = false;
            boolean firstCreate = meta.size() == 0 && weapons.size() == 0;

            if (firstCreate) {
                generateDefaultWeaponConfig();
                DamageOverhaulMod.LOGGER.info("Generated default weapon config folder: {}", WEAPON_DISTRIBUTIONS_DIR);
                return;
            }

            // 检查 schema 版本
            if (checkSchemaVersion(meta, "weapon_distributions")) {
                needUpdate = true;
            }

            // 读取自动远程武器学习开关
            if (meta.has("auto_learn_ranged_weapons")) {
                autoLearnRangedWeapons = meta.get("auto_learn_ranged_weapons").getAsBoolean();
            } else {
                autoLearnRangedWeapons = true;
                needUpdate = true;
            }

            // 加载已有记录
            if (weapons != null) {
                for (Map.Entry<String, JsonElement> entry : weapons.entrySet()) {
                    ResourceLocation id = new ResourceLocation(entry.getKey());
                    JsonObject data = entry.getValue().getAsJsonObject();

                    String displayName = data.has("display_name")
                            ? data.get("display_name").getAsString() : id.m_135815_();
                    JsonObject dist = data.getAsJsonObject("damage_distribution");
                    if (dist == null) dist = new JsonObject();

                    // 清理已删除的类型
                    Set<String> toRemove = new HashSet<>();
                    for (String key : dist.keySet()) {
                        if (!damageTypes.contains(key)) toRemove.add(key);
                    }
                    for (String key : toRemove) {
                        logMigration("weapon_distributions: 武器 " + id + " 移除已删除的伤害类型 '" + key + "'");
                        needUpdate = true;
                    }

                    // 补充缺失的类型（设为 0.0）
                    for (String type : damageTypes) {
                        if (!dist.has(type)) needUpdate = true;
                    }

                    Map<String, Float> distMap = new HashMap<>();
                    for (String type : damageTypes) {
                        distMap.put(type, dist.has(type) ? dist.get(type).getAsFloat() : 0.0f);
                    }

                    WeaponDistribution wd = new WeaponDistribution();
                    wd.displayName = displayName;
                    wd.damageDistribution = distMap;

                    WEAPON_CACHE.put(id, wd);
                }
            }

            // 补充注册表中有默认分布而配置中缺失的武器
            for (var item : BuiltInRegistries.f_257033_) {
                ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(item);
                if (id == null) continue;

                Map<String, Float> defaultDist = getDefaultWeaponDistribution(item);
                if (defaultDist != null && !WEAPON_CACHE.containsKey(id)) {
                    Map<String, Float> distMap = new HashMap<>();
                    for (String type : damageTypes) {
                        distMap.put(type, defaultDist.getOrDefault(type, 0.0f));
                    }
                    WeaponDistribution wd = new WeaponDistribution();
                    wd.displayName = id.m_135815_();
                    wd.damageDistribution = distMap;
                    WEAPON_CACHE.put(id, wd);
                    logMigration("weapon_distributions: 新增武器 " + id);
                    needUpdate = true;
                }
            }

            if (needUpdate) {
                saveWeaponConfig();
                DamageOverhaulMod.LOGGER.info("Weapon config synced.");
            }
            DamageOverhaulMod.LOGGER.info("Loaded {} weapon distributions.", WEAPON_CACHE.size());
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.error("Failed to load weapon config", e);
        }
    }

    private static void generateDefaultWeaponConfig() {
        for (var item : BuiltInRegistries.f_257033_) {
            ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(item);
            if (id == null) continue;
            Map<String, Float> defaultDist = getDefaultWeaponDistribution(item);
            if (defaultDist == null) continue;
            Map<String, Float> distMap = new HashMap<>();
            for (String type : damageTypes) {
                distMap.put(type, defaultDist.getOrDefault(type, 0.0f));
            }
            WeaponDistribution wd = new WeaponDistribution();
            wd.displayName = id.m_135815_();
            wd.damageDistribution = distMap;
            WEAPON_CACHE.put(id, wd);
        }
        saveWeaponConfig();
    }

}
