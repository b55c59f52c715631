package com.yourname.damageoverhaul.config;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.context.CommandContext;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.FMLPaths;

public class ConfigLoader {

    // ==================== 配置目录路径 ====================
    private static final Path CONFIG_PATH = FMLPaths.CONFIGDIR.get().resolve("damageoverhaul");
    private static final Path DAMAGE_TYPES_FILE = CONFIG_PATH.resolve("damage_types.json");
    private static final Path MAPPINGS_FILE = CONFIG_PATH.resolve("damage_type_mappings.json");

    // ==================== JSON 工具 ====================
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    // ==================== 默认伤害类型列表 ====================
    private static final List<String> DEFAULT_DAMAGE_TYPES = Arrays.asList(
        "slashing", "blunt", "piercing", "magic", "fire", "lightning", "dark", "holy"
    );

    // ==================== 伤害类型（从外部文件加载） ====================
    private static List<String> damageTypes = new ArrayList<>();

    // ==================== 附魔等级上限（从外部文件加载，默认255） ====================
    private static int maxEnchantLevel = 255;

    // ==================== 实体抗性缓存 ====================
    private static final Map<ResourceLocation, EntityResistance> RESISTANCE_CACHE = new HashMap<>();

    // ==================== 武器伤害分布缓存 ====================
    private static final Map<ResourceLocation, WeaponDistribution> WEAPON_CACHE = new HashMap<>();

    // ==================== 护甲抗性缓存 ====================
    private static final Map<ResourceLocation, ArmorResistance> ARMOR_CACHE = new HashMap<>();

    // ==================== 空手分布缓存 ====================
    private static final Map<ResourceLocation, WeaponDistribution> UNARMED_CACHE = new HashMap<>();

    // ==================== 伤害类型映射配置（伤害源 → 伤害类型分布） ====================
    private static final Map<String, Map<String, Float>> DAMAGE_TYPE_MAPPINGS = new LinkedHashMap<>();

    // ==================== 自动推断配置 ====================
    // enabled:是否启用推断, rules:标签→属性映射表
    private static boolean autoInferEnabled = true;
    private static final Map<String, String> AUTO_INFER_RULES = new LinkedHashMap<>();

    // ==================== 射弹配置 ====================
    private static final Map<ResourceLocation, ProjectileConfig> PROJECTILE_CACHE = new HashMap<>();
    // ==================== 方块分布配置 ====================
    private static final Map<ResourceLocation, BlockDistEntry> BLOCK_DIST_CACHE = new LinkedHashMap<>();
    // ==================== 魔力修复物品配置 ====================
    private static final Map<ResourceLocation, ManaRepairEntry> MANA_REPAIR_CACHE = new HashMap<>();


    // ==================== 自家饰品配置 ====================
    // key=饰品物品id, value=CharmConfig
    private static final Map<String, CharmConfig> CHARM_CACHE = new LinkedHashMap<>();

    // ==================== 第三方饰品配置 ====================
    private static final Map<String, ExternalCharmConfig> EXTERNAL_CHARM_CACHE = new LinkedHashMap<>();

    // ==================== 药水效果配置 ====================
    private static final Map<String, MobEffectValues> MOB_EFFECT_CACHE = new LinkedHashMap<>();

    // ==================== 武器 / 盔甲补正配置 ====================
    private static final Map<String, ScalingRow> WEAPON_SCALING_CACHE = new LinkedHashMap<>();
    private static final Map<String, ScalingRow> ARMOR_SCALING_CACHE = new LinkedHashMap<>();

    // ==================== 迁移日志 ====================
    private static final List<String> MIGRATION_LOG;
    private static String migrationTimestamp;

    // ==================== 备份根目录（迁移时按时间戳建子目录） ====================
    private static final Path BACKUP_DIR;


    public static void loadAllConfigs() {
        resetMigrationLog();  // 每次加载开始时重置迁移日志
        loadOrCreateDamageTypes();
        loadOrCreateMappingsConfig();
        loadOrCreateResistanceConfig();
        loadOrCreateWeaponConfig();
        loadOrCreateUnarmedConfig();
        loadOrCreateArmorConfig();
        loadOrCreateRangedConfig();
        loadOrCreateMechanicsConfig();
        loadOrCreateManaRepairConfig();
        loadOrCreateProjectileStrikeConfig();
        loadOrCreateDisplayConfig();
        loadOrCreateBlockDistConfig();
        loadOrCreateProjectileItemMap();
        loadOrCreateCharmsConfig();
        loadOrCreateExternalCharmsConfig();
        loadOrCreateMobEffectsConfig();
        loadOrCreateInternalAttributesConfig();
        loadOrCreateScalingConfigs();
        loadOrCreateWeaponGuardBreakConfig();
        loadOrCreateArmorToughnessConfig();
        loadOrCreatePlayerConfig();
        loadOrCreateImpactEffectsConfig();
        if (hasMigrationOccurred()) {
            DamageOverhaulMod.LOGGER.info("[ConfigMigration] 本次加载共执行 {} 项自动迁移。备份目录: {}",
                MIGRATION_LOG.size(), BACKUP_DIR.resolve(migrationTimestamp));
        }
    }

    // ==================== 重载命令实现 ====================
    private static int executeReload(CommandContext<CommandSourceStack> ctx, boolean isMigrate) {
        try {
            // 重新加载所有 JSON 配置
            loadAllConfigs();
            // 与注册表同步伤害类型映射，返回新增数量
            int autoAdded = syncDamageTypeMappingsWithRegistry(ctx.getSource().m_81377_());

            StringBuilder sb = new StringBuilder();
            if (isMigrate) {
                sb.append("[DamageOverhaul] 配置迁移检查完成。");
            } else {
                sb.append("[DamageOverhaul] 配置已热重载并自动同步。");
            }
            sb.append(" 伤害类型: ").append(damageTypes.size())
              .append(" | 实体抗性: ").append(RESISTANCE_CACHE.size())
              .append(" | 武器分布: ").append(WEAPON_CACHE.size())
              .append(" | 护甲抗性: ").append(ARMOR_CACHE.size())
              .append(" | 空手分布: ").append(UNARMED_CACHE.size())
              .append(" | 射弹分布: ").append(PROJECTILE_CACHE.size())
              .append(" | 魔力修复物品: ").append(MANA_REPAIR_CACHE.size())
              .append(" | 方块分布: ").append(BLOCK_DIST_CACHE.size())
              .append(" | 伤害类型映射: ").append(DAMAGE_TYPE_MAPPINGS.size())
              .append(" (自动扫描新增: ").append(autoAdded).append(")")
              .append(" | 自家饰品: ").append(CHARM_CACHE.size())
              .append(" | 第三方饰品: ").append(EXTERNAL_CHARM_CACHE.size())
              .append(" | 药水效果行: ").append(MOB_EFFECT_CACHE.size())
              .append(" | 武器补正: ").append(WEAPON_SCALING_CACHE.size())
              .append(" | 盔甲补正: ").append(ARMOR_SCALING_CACHE.size());

            // 检测本次是否执行了迁移
            if (hasMigrationOccurred()) {
                sb.append("\n§e[迁移] 本次共执行 ").append(MIGRATION_LOG.size()).append(" 项自动修改，原配置已备份到 config/damageoverhaul/backups/")
                  .append(migrationTimestamp).append("/");
                sb.append("\n§e[迁移] 输入 /damageoverhaul migrations 查看详细迁移日志。");
            } else if (isMigrate) {
                sb.append("\n§a所有配置文件均为最新版本，无需迁移。");
            }

            ctx.getSource().m_288197_(() -> Component.m_237113_(sb.toString()), true);
            return 1;
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237113_("[DamageOverhaul] 操作失败: " + e.getMessage()));
            DamageOverhaulMod.LOGGER.error("Config reload/migrate failed", e);
            return 0;
        }
    }

    // ==================== damage_types.json（伤害类型列表） ====================

    private static void loadOrCreateDamageTypes() {
        try {
            if (!Files.exists(CONFIG_PATH)) Files.createDirectories(CONFIG_PATH);

            if (!Files.exists(DAMAGE_TYPES_FILE)) {
                damageTypes = new ArrayList<>(DEFAULT_DAMAGE_TYPES);
                maxEnchantLevel = 255;
                saveDamageTypes();
                DamageOverhaulMod.LOGGER.info("Generated default damage types config: {}", DAMAGE_TYPES_FILE);
                return;
            }

            try (Reader reader = new InputStreamReader(Files.newInputStream(DAMAGE_TYPES_FILE), StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                boolean needUpdate = false;

                // ---- 版本检查与迁移 ----
                if (checkSchemaVersion(root, "damage_types.json")) needUpdate = true;

                // 加载附魔等级上限字段（缺失时补默认255）
                if (root.has("max_enchant_level")) {
                    maxEnchantLevel = Math.max(1, root.get("max_enchant_level").getAsInt());
                } else {
                    // 缺少字段，补写默认值
                    maxEnchantLevel = 255;
                    logMigration("damage_types.json: 缺少 max_enchant_level 字段，已补写默认值 255（附魔等级上限解耦，允许超高级附魔按线性公式生效）");
                    needUpdate = true;
                }

                damageTypes.clear();
                if (root.has("damage_types") && root.get("damage_types").isJsonArray()) {
                    for (JsonElement e : root.getAsJsonArray("damage_types")) {
                        String name = e.getAsString();
                        if (!name.isEmpty() && !damageTypes.contains(name)) damageTypes.add(name);
                    }
                }

                // 兜底: 列表为空 → 写入默认值
                if (damageTypes.isEmpty()) {
                    damageTypes = new ArrayList<>(DEFAULT_DAMAGE_TYPES);
                    logMigration("damage_types.json: 伤害类型列表为空，已重置为默认值");
                    needUpdate = true;
                }

                if (needUpdate) {
                    backupBeforeSave(DAMAGE_TYPES_FILE, "damage types migration");
                    saveDamageTypes();
                }
            }

            DamageOverhaulMod.LOGGER.info("Loaded damage types: {}", damageTypes);
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.error("Failed to load damage types config", e);
            damageTypes = new ArrayList<>(DEFAULT_DAMAGE_TYPES);
        }
    }

    private static void saveDamageTypes() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", 4);
        root.addProperty("_comment_max_enchant_level", "附魔等级上限（protect_/strike_/projectile_strike_ 全系列共用，默认255）。数值公式保持线性：N级 = N × 每级值，超高级附魔（铁砧叠加/指令）正常生效。修改后需重启游戏");
        root.addProperty("max_enchant_level", maxEnchantLevel);
        root.add("damage_types", GSON.toJsonTree(damageTypes));
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(DAMAGE_TYPES_FILE), StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        } catch (IOException e) {
            DamageOverhaulMod.LOGGER.error("Failed to save damage types config", e);
        }
    }

    // ==================== damage_type_mappings.json（伤害类型映射） ====================

    private static void loadOrCreateMappingsConfig() {
        try {
            if (!Files.exists(MAPPINGS_FILE)) {
                applyDefaultAutoInferRules();
                generateDefaultMappings();
                DamageOverhaulMod.LOGGER.info("Generated default damage type mappings: {}", MAPPINGS_FILE);
                return;
            }

            try (Reader reader = new InputStreamReader(Files.newInputStream(MAPPINGS_FILE), StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                JsonObject mappings = root.getAsJsonObject("damage_type_mappings");
                boolean needUpdate = false;

                // ---- 版本检查与迁移 ----
                if (checkSchemaVersion(root, "damage_type_mappings.json")) needUpdate = true;

                // ---- 自动推断规则：先填代码默认值，对象格式则从文件读取 ----
                applyDefaultAutoInferRules();
                if (root.has("auto_infer_enabled")) {
                    autoInferEnabled = root.get("auto_infer_enabled").getAsBoolean();
                } else {
                    needUpdate = true;
                }
                if (root.has("auto_infer_rules") && root.get("auto_infer_rules").isJsonObject()) {
                    // 对象格式: 从配置文件加载
                    AUTO_INFER_RULES.clear();
                    JsonObject rules = root.getAsJsonObject("auto_infer_rules");
                    for (Map.Entry<String, JsonElement> e : rules.entrySet()) {
                        AUTO_INFER_RULES.put(e.getKey(), e.getValue().getAsString());
                    }
                } else {
                    // 非对象格式或缺失 → 写入代码默认值
                    needUpdate = true;
                }

                // ---- 加载伤害类型映射：String vs 分布对象 ----
                DAMAGE_TYPE_MAPPINGS.clear();
                if (mappings != null) {
                    for (Map.Entry<String, JsonElement> entry : mappings.entrySet()) {
                        String key = entry.getKey();
                        JsonElement val = entry.getValue();
                        Map<String, Float> dist = new LinkedHashMap<>();

                        if (val.isJsonPrimitive()) {
                            // 旧版 String → 迁移为 {typeName: 1.0}
                            String typeName = val.getAsString();
                            if (!damageTypes.contains(typeName)) {
                                DamageOverhaulMod.LOGGER.warn("Mapping '{}' -> '{}': target type not in damage_types, skipped.", key, typeName);
                                logMigration("damage_type_mappings.json: 映射 " + key + " -> " + typeName + " 的目标伤害类型不存在，已跳过");
                                needUpdate = true;
                                continue;
                            }
                            dist.put(typeName, 1.0f);
                            logMigration("damage_type_mappings.json: 迁移 " + key + " 从 String→混合分布格式");
                            needUpdate = true;
                        } else if (val.isJsonObject()) {
                            // 新版 object → 遍历所有子类型
                            JsonObject obj = val.getAsJsonObject();
                            for (Map.Entry<String, JsonElement> distEntry : obj.entrySet()) {
                                String typeName = distEntry.getKey();
                                float ratio = distEntry.getValue().getAsFloat();
                                if (!damageTypes.contains(typeName)) {
                                    DamageOverhaulMod.LOGGER.warn("Mapping '{}' sub-type '{}': not in damage_types, skipped.", key, typeName);
                                    logMigration("damage_type_mappings.json: 映射 " + key + " 的子类型 " + typeName + " 不存在，已跳过");
                                    needUpdate = true;
                                    continue;
                                }
                                if (ratio <= 0) continue; // 比例 ≤ 0 跳过
                                dist.put(typeName, ratio);
                            }
                        }

                        if (!dist.isEmpty()) DAMAGE_TYPE_MAPPINGS.put(key, dist);
                    }
                }

                // ---- 文件缺少的默认键 → 从默认配置补入 ----
                for (Map.Entry<String, Map<String, Float>> e : getDefaultMappings().entrySet()) {
                    if (!DAMAGE_TYPE_MAPPINGS.containsKey(e.getKey())) {
                        Map<String, Float> filtered = new LinkedHashMap<>();
                        for (Map.Entry<String, Float> dist : e.getValue().entrySet()) {
                            if (damageTypes.contains(dist.getKey())) {
                                filtered.put(dist.getKey(), dist.getValue());
                            }
                        }
                        if (!filtered.isEmpty()) {
                            DAMAGE_TYPE_MAPPINGS.put(e.getKey(), filtered);
                            logMigration("damage_type_mappings.json: 新增默认映射 " + e.getKey());
                            needUpdate = true;
                        }
                    }
                }

                if (needUpdate) {
                    backupBeforeSave(MAPPINGS_FILE, "mappings migration");
                    saveMappingsConfig();
                }
                DamageOverhaulMod.LOGGER.info("Loaded {} damage type mappings.", DAMAGE_TYPE_MAPPINGS.size());
            }
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.error("Failed to load damage type mappings", e);
        }
    }

    // ==================== 默认伤害类型映射 ====================

    private static void applyDefaultAutoInferRules() {
        AUTO_INFER_RULES.clear();
        AUTO_INFER_RULES.put("#minecraft:is_fire", "fire");
        AUTO_INFER_RULES.put("#minecraft:is_lightning", "lightning");
        AUTO_INFER_RULES.put("#minecraft:is_explosion", "blunt");
        AUTO_INFER_RULES.put("#minecraft:is_fall", "blunt");
        AUTO_INFER_RULES.put("#minecraft:is_drowning", "blunt");
        AUTO_INFER_RULES.put("#minecraft:is_freezing", "magic");
        AUTO_INFER_RULES.put("#minecraft:is_projectile", "piercing");
        AUTO_INFER_RULES.put("*", "blunt");
        autoInferEnabled = true;
    }

    // 构建单目标默认分布 (100%)
    private static Map<String, Float> singleDist(String type) {
        Map<String, Float> m = new LinkedHashMap<>();
        m.put(type, 1.0f);
        return m;
    }

    // 构建混合默认分布
    private static Map<String, Float> mixedDist(Object... pairs) {
        // pairs: "typeA", 0.5f, "typeB", 0.5f, ...
        Map<String, Float> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            m.put((String) pairs[i], ((Number) pairs[i + 1]).floatValue());
        }
        return m;
    }

    // 默认伤害类型映射
    private static Map<String, Map<String, Float>> getDefaultMappings() {
        Map<String, Map<String, Float>> m = new LinkedHashMap<>();
        // 伤害类型标签
        m.put("#minecraft:is_fire", singleDist("fire"));
        m.put("#minecraft:is_lightning", singleDist("lightning"));
        m.put("#minecraft:is_drowning", singleDist("blunt"));
        m.put("#minecraft:is_freezing", singleDist("magic"));
        m.put("#minecraft:is_falling", singleDist("blunt"));
        // 伤害源id映射
        m.put("minecraft:in_fire", singleDist("fire"));
        m.put("minecraft:on_fire", singleDist("fire"));
        m.put("minecraft:lava", singleDist("fire"));
        m.put("minecraft:hot_floor", singleDist("fire"));
        m.put("minecraft:fire", singleDist("fire"));
        m.put("minecraft:lightning_bolt", singleDist("lightning"));
        m.put("minecraft:magic", singleDist("magic"));
        m.put("minecraft:wither", singleDist("dark"));
        m.put("minecraft:dragon_breath", singleDist("magic"));
        m.put("minecraft:cactus", singleDist("piercing"));
        m.put("minecraft:stalagmite", singleDist("piercing"));
        m.put("minecraft:falling_stalactite", singleDist("blunt"));
        m.put("minecraft:fall", singleDist("blunt"));
        m.put("minecraft:stalactite", singleDist("blunt"));
        m.put("minecraft:fly_into_wall", singleDist("blunt"));
        m.put("minecraft:anvil", singleDist("blunt"));
        m.put("minecraft:cramming", singleDist("blunt"));
        m.put("minecraft:falling_block", singleDist("blunt"));
        m.put("minecraft:drown", singleDist("blunt"));
        m.put("minecraft:starve", singleDist("blunt"));
        m.put("minecraft:in_wall", singleDist("blunt"));
        m.put("minecraft:sweet_berry_bush", singleDist("piercing"));
        m.put("minecraft:arrow", singleDist("piercing"));
        m.put("minecraft:trident", singleDist("piercing"));
        m.put("minecraft:sting", singleDist("piercing")); // 蜜蜂蜇刺
        m.put("minecraft:thorns", singleDist("magic"));  // 荆棘附魔
        m.put("minecraft:out_of_world", singleDist("magic"));
        m.put("minecraft:generic", singleDist("blunt"));
        m.put("minecraft:explosion", singleDist("blunt"));
        m.put("minecraft:wither_skull", singleDist("dark"));
        m.put("minecraft:indirect_magic", singleDist("magic"));
        m.put("minecraft:mob_attack", singleDist("blunt"));
        m.put("minecraft:player_attack", singleDist("blunt"));
        return m;
    }

    private static void generateDefaultMappings() {
        DAMAGE_TYPE_MAPPINGS.clear();
        // 只保留目标伤害类型存在的默认映射
        for (Map.Entry<String, Map<String, Float>> e : getDefaultMappings().entrySet()) {
            Map<String, Float> filtered = new LinkedHashMap<>();
            for (Map.Entry<String, Float> dist : e.getValue().entrySet()) {
                if (damageTypes.contains(dist.getKey())) {
                    filtered.put(dist.getKey(), dist.getValue());
                }
            }
            if (!filtered.isEmpty()) DAMAGE_TYPE_MAPPINGS.put(e.getKey(), filtered);
        }
        // 写入磁盘
        saveMappingsConfig();
    }

}
