package com.yourname.damageoverhaul.config;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.yourname.damageoverhaul.DamageOverhaulMod;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

/**
 * 配置加载器
 * 处理 JSON 配置文件的读取、缓存和同步
 */
public class ConfigLoader {

    public static class ProjectileConfig {
        public boolean followDefault;
        public Map<String, Float> damageDistribution;
        public ProjectileConfig(boolean followDefault, Map<String, Float> damageDistribution) {
            this.followDefault = followDefault;
            this.damageDistribution = damageDistribution;
        }
    }

    private static final List<String> DEFAULT_DAMAGE_TYPES = Arrays.asList("slashing","blunt","piercing","magic","fire","lightning","dark","holy");
    private static List<String> damageTypes = new ArrayList<>();

    private static final Path CHARMS_FILE = ConfigLoader.CONFIG_PATH.resolve("charms.json");


    // ===== 配置缓存 =====
    private static final Map<ResourceLocation, WeaponDistribution> WEAPON_CACHE = new HashMap<>();
    private static final Map<ResourceLocation, ArmorResistance> ARMOR_CACHE = new HashMap<>();
    private static final Map<ResourceLocation, WeaponDistribution> UNARMED_CACHE = new HashMap<>();

    // ===== 远程攻击配置 =====
    private static String rangedDamageSource = "projectile"; // "weapon" 或 "projectile"
    private static final Map<ResourceLocation, ProjectileConfig> PROJECTILE_CACHE = new HashMap<>();
    private static boolean autoLearnRangedWeapons = true;

    // ===== 格挡预留 =====
    private static boolean deflectionEnabled = true;
    private static float deflectionX = 1f/6f;
    private static float deflectionZ = 0.1f;
    private static final List<String> deflectionAffectedTypes = new ArrayList<>();
    private static boolean debugLoggingEnabled = false;


    // ===== 护符 =====
    private static final Map<String, CharmConfig> CHARM_CACHE = new java.util.LinkedHashMap<>();
    private static int charmDefaultFrameSpeed = 8;

    // ===== 外部护符 =====
    public static class ExternalCharmConfig {
        public final String itemId;
        public final Map<String, Float> attackBonuses;
        public final Map<String, Float> defenseResistances;
        public float toughness;
        public ExternalCharmConfig(String itemId, Map<String, Float> attackBonuses, Map<String, Float> defenseResistances, float toughness) {
            this.itemId = itemId;
            this.attackBonuses = attackBonuses == null ? new java.util.LinkedHashMap<>() : attackBonuses;
            this.defenseResistances = defenseResistances == null ? new java.util.LinkedHashMap<>() : defenseResistances;
            this.toughness = toughness;
        }
    }
    private static final Map<String, ExternalCharmConfig> EXTERNAL_CHARM_CACHE = new java.util.LinkedHashMap<>();
    private static boolean externalCharmsEnabled = true;

    // ===== 药水效果 =====
    public static class MobEffectValues {
        public final float resistUpPerLevel;
        public final float resistDownPerLevel;
        public final float damageUpPerLevel;
        public final float damageDownPerLevel;
        public MobEffectValues(float resistUpPerLevel, float resistDownPerLevel, float damageUpPerLevel, float damageDownPerLevel) {
            this.resistUpPerLevel = resistUpPerLevel;
            this.resistDownPerLevel = resistDownPerLevel;
            this.damageUpPerLevel = damageUpPerLevel;
            this.damageDownPerLevel = damageDownPerLevel;
        }
    }
    private static final Map<String, MobEffectValues> MOB_EFFECT_CACHE = new java.util.LinkedHashMap<>();
    private static boolean mobEffectsEnabled = true;

    // ===== 装备缩放配置 =====
    private static final Map<String, ScalingRow> WEAPON_SCALING_CACHE = new java.util.LinkedHashMap<>();
    private static final Map<String, ScalingRow> ARMOR_SCALING_CACHE = new java.util.LinkedHashMap<>();
    private static boolean weaponScalingEnabled = true;
    private static boolean armorScalingEnabled = true;
    private static java.util.List<String> scalingAttributes = new java.util.ArrayList<>();

    // ===== 武器破防配置 =====
    private static final Map<String, WeaponGuardBreak> WEAPON_GUARD_BREAK_CACHE;

    // ===== 盔甲硬度配置 =====
    private static final Map<String, ArmorToughness> ARMOR_TOUGHNESS_CACHE;

    private static final Map<String, ImpactEffect> IMPACT_EFFECTS_CACHE;

    // ===== 展示配置 =====
    private static final Map<String, Boolean> DISPLAY_CONFIG;

    // ===== 投掷物→控制物品映射配置（自动识别 + 手动补充）=====
    private static final Map<ResourceLocation, ProjectileItemMapping> PROJ_ITEM_MAP;
    private static boolean allowDangerousReplace;

    // ===== 蓝耗修复配置 =====
    public static class ManaRepairEntry {
        public boolean enabled;
        public int manaPerDurability;
        public ManaRepairEntry(boolean enabled, int manaPerDurability) {
            this.enabled = enabled; this.manaPerDurability = manaPerDurability;
        }
    }
    private static boolean manaRepairEnabled = false;
    private static int defaultManaPerDurability = 60;
    private static boolean staticRepairEnabled = true;
    private static int staticRepairInterval = 40;
    private static int staticRepairPerTick = 1;
    private static final Map<ResourceLocation, ManaRepairEntry> MANA_REPAIR_CACHE = new HashMap<>();

    // ===== 数据结构 =====
    public static class WeaponDistribution {
        public String displayName;
        public Map<String, Float> damageDistribution;
        public float guardBreak = 0.0f;
        public String impactEffect = null;
    }

    public static class ArmorResistance {
        public String displayName;
        public Map<String, Float> resistances;
    }

    // ===== 为缺失的伤害类型自动补全护符 =====
    private static void autoFillMissingCharms() {
        List<String> types = getEarlyDamageTypes();
        boolean added = false;
        for (String t : types) {
            String autoId = t + "_charm";
            if (CHARM_CACHE.containsKey(autoId)) continue;
            CHARM_CACHE.put(autoId, new CharmConfig(autoId, t + " 宝石", t, 0.15f, 0.1f, 0, 0, defaultFramesFor(t), singleOrder(), charmDefaultFrameSpeed, "", 0.0f));
            logMigration("charms.json: 为新伤害类型 '" + t + "' 自动补全默认饰品 (" + autoId + ")");
            added = true;
        }
        if (added) {
            backupBeforeSave(CHARMS_FILE, "charms auto-fill");
            saveCharmsConfig();
            DamageOverhaulMod.LOGGER.info("[CharmAutoFill] 已为缺失伤害类型自动补全饰品，当前共 {} 个", CHARM_CACHE.size());
        }
    }

    // ===== 公共 API 方法 =====
    public static List<CharmConfig> getInitialCharms() {
        // 如果内存缓存已有数据，直接返回
        if (!CHARM_CACHE.isEmpty()) return new ArrayList<>(CHARM_CACHE.values());
        try {
            if (!Files.exists(CHARMS_FILE)) {
                // 首次生成：为默认伤害类型生成默认饰品
                charmDefaultFrameSpeed = 8;
                for (String type : DEFAULT_DAMAGE_TYPES) {
                    CHARM_CACHE.put(type + "_charm", new CharmConfig(
                        type + "_charm", type + " 宝石", type,
                        0.15f, 0.1f, 0, 0,
                        defaultFramesFor(type),
                        singleOrder(), charmDefaultFrameSpeed, "", 0.0f));
                }
                saveCharmsConfig();
                DamageOverhaulMod.LOGGER.info("Pre-generated default charms config ({} 个饰品)", CHARM_CACHE.size());
                return new ArrayList<>(CHARM_CACHE.values());
            }
            try (Reader reader = new InputStreamReader(Files.newInputStream(CHARMS_FILE), StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                charmDefaultFrameSpeed = root.has("default_frame_speed") ? root.get("default_frame_speed").getAsInt() : 8;
                JsonArray charms = root.has("charms") ? root.getAsJsonArray("charms") : new JsonArray();
                for (JsonElement e : charms) {
                    JsonObject c = e.getAsJsonObject();
                    String id = c.has("id") ? c.get("id").getAsString() : null;
                    String type = c.has("damage_type") ? c.get("damage_type").getAsString() : null;
                    if (id == null || type == null) continue;

                    JsonObject fx = c.has("effects") ? c.getAsJsonObject("effects") : new JsonObject();
                    float atkBonus = fx.has("attack_damage_bonus") ? fx.get("attack_damage_bonus").getAsFloat() : 0.0f;
                    float defRes = fx.has("defense_resistance") ? fx.get("defense_resistance").getAsFloat() : 0.0f;
                    float atkFlat = fx.has("attack_damage_flat") ? fx.get("attack_damage_flat").getAsFloat() : 0.0f;
                    float defFlat = fx.has("defense_resistance_flat") ? fx.get("defense_resistance_flat").getAsFloat() : 0.0f;
                    float toughness = fx.has("toughness") ? fx.get("toughness").getAsFloat() : 0.0f;

                    JsonObject tex = c.has("texture") ? c.getAsJsonObject("texture") : new JsonObject();
                    List<String> frames = new ArrayList<>();
                    if (tex.has("frames")) {
                        for (JsonElement f : tex.getAsJsonArray("frames")) frames.add(f.getAsString());
                    }
                    if (frames.isEmpty()) frames = defaultFramesFor(type);

                    List<Integer> order = new ArrayList<>();
                    if (tex.has("frame_order")) {
                        for (JsonElement o : tex.getAsJsonArray("frame_order")) order.add(o.getAsInt());
                    }
                    if (order.isEmpty()) order.add(0);

                    int speed = tex.has("frame_speed") ? tex.get("frame_speed").getAsInt() : charmDefaultFrameSpeed;

                    CHARM_CACHE.put(id, new CharmConfig(
                        id,
                        c.has("display_name") ? c.get("display_name").getAsString() : id,
                        type, atkBonus, defRes, atkFlat, defFlat, frames, order, speed, "", toughness));
                }
            }
            autoFillMissingCharms();
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.error("getInitialCharms failed", e);
        }
        return new ArrayList<>(CHARM_CACHE.values());
    }

    public static WeaponDistribution getWeaponDistribution(ResourceLocation itemId) {
        return WEAPON_CACHE.getOrDefault(itemId, null);
    }

    public static WeaponDistribution getUnarmedDistribution(ResourceLocation entityId) {
        return UNARMED_CACHE.getOrDefault(entityId, null);
    }

    /** 自动学习远程武器到 weapon_distributions.json */
    public static boolean addLearnedWeapon(ResourceLocation itemId) {
        if (itemId == null || WEAPON_CACHE.containsKey(itemId)) return false;
        Map<String, Float> distMap = new HashMap<>();
        for (String type : damageTypes) distMap.put(type, 0f);
        distMap.put("piercing", 1f);
        WeaponDistribution wd = new WeaponDistribution();
        wd.displayName = itemId.m_135815_();
        wd.damageDistribution = distMap;
        WEAPON_CACHE.put(itemId, wd);
        logMigration("weapon_distributions: 自动学习远程武器 " + itemId + "（默认穿刺100%，可手动修改分布）");
        saveWeaponConfig();
        DamageOverhaulMod.LOGGER.info("[AutoLearn] 新增远程武器分布条目: {}（默认穿刺100%）", itemId);
        return true;
    }

    public static boolean isAutoLearnRangedWeapons() { return autoLearnRangedWeapons; }

    public static ArmorResistance getArmorResistance(ResourceLocation itemId) {
        return ARMOR_CACHE.getOrDefault(itemId, null);
    }

    public static List<String> getDamageTypes() { return damageTypes; }

    public static String getRangedDamageSource() { return rangedDamageSource; }

    public static String getRangedDamageSourceForProjectile(ResourceLocation projectileId) {
        ProjectileConfig cfg = PROJECTILE_CACHE.get(projectileId);
        if (cfg == null) return rangedDamageSource;
        if (cfg.followDefault) return rangedDamageSource;
        // reverse of global
        return "weapon".equals(rangedDamageSource) ? "projectile" : "weapon";
    }

    public static Map<String, Float> getProjectileDistribution(ResourceLocation entityId) {
        ProjectileConfig cfg = PROJECTILE_CACHE.get(entityId);
        return cfg != null ? cfg.damageDistribution : null;
    }

    public static Map<ResourceLocation, ProjectileConfig> getAllProjectileConfigs() {
        return Collections.unmodifiableMap(PROJECTILE_CACHE);
    }

    public static boolean isDeflectionEnabled() { return deflectionEnabled; }
    public static float getDeflectionX() { return deflectionX; }
    public static float getDeflectionZ() { return deflectionZ; }
    public static boolean isDeflectionAffected(String damageType) { return deflectionAffectedTypes.contains(damageType); }

    public static boolean isDebugLogging() { return debugLoggingEnabled; }

    // ===== 蓝耗修复 API =====
    public static boolean isManaRepairEnabled() { return manaRepairEnabled; }
    public static int getDefaultManaPerDurability() { return defaultManaPerDurability; }
    public static ManaRepairEntry getManaRepairEntry(ResourceLocation itemId) { return MANA_REPAIR_CACHE.get(itemId); }
    public static Map<ResourceLocation, ManaRepairEntry> getAllManaRepairEntries() { return MANA_REPAIR_CACHE; }
    public static boolean isStaticRepairEnabled() { return staticRepairEnabled; }
    public static int getStaticRepairInterval() { return staticRepairInterval; }
    public static int getStaticRepairPerTick() { return staticRepairPerTick; }

    // ===== 配置快照（只读副本）=====

    public static Map<ResourceLocation, WeaponDistribution> getWeaponCacheSnapshot() {
        Map<ResourceLocation, WeaponDistribution> copy = new LinkedHashMap<>();
        for (var e : WEAPON_CACHE.entrySet()) {
            var src = e.getValue();
            var dst = new WeaponDistribution();
            dst.displayName = src.displayName;
            dst.damageDistribution = new LinkedHashMap<>(src.damageDistribution == null ? java.util.Map.of() : src.damageDistribution);
            copy.put(e.getKey(), dst);
        }
        return Collections.unmodifiableMap(copy);
    }

    public static Map<ResourceLocation, ArmorResistance> getArmorCacheSnapshot() {
        Map<ResourceLocation, ArmorResistance> copy = new LinkedHashMap<>();
        for (var e : ARMOR_CACHE.entrySet()) {
            var src = e.getValue();
            var dst = new ArmorResistance();
            dst.displayName = src.displayName;
            dst.resistances = new LinkedHashMap<>(src.resistances == null ? java.util.Map.of() : src.resistances);
            copy.put(e.getKey(), dst);
        }
        return Collections.unmodifiableMap(copy);
    }

    public static Map<ResourceLocation, ProjectileConfig> getProjectileCacheSnapshot() {
        Map<ResourceLocation, ProjectileConfig> copy = new LinkedHashMap<>();
        for (var e : PROJECTILE_CACHE.entrySet()) {
            var src = e.getValue();
            Map<String, Float> dist = new LinkedHashMap<>(src.damageDistribution == null ? java.util.Map.of() : src.damageDistribution);
            copy.put(e.getKey(), new ProjectileConfig(src.followDefault, dist));
        }
        return Collections.unmodifiableMap(copy);
    }

    public static Map<ResourceLocation, ManaRepairEntry> getManaRepairCacheSnapshot() {
        Map<ResourceLocation, ManaRepairEntry> copy = new LinkedHashMap<>();
        for (var e : MANA_REPAIR_CACHE.entrySet()) {
            var src = e.getValue();
            copy.put(e.getKey(), new ManaRepairEntry(src.enabled, src.manaPerDurability));
        }
        return Collections.unmodifiableMap(copy);
    }

    public static Map<String, Boolean> getDisplayConfigSnapshot() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(DISPLAY_CONFIG));
    }

    /** 应用同步下发的配置，替换内存中的缓存 */
    public static void applySyncedConfig(
            List<String> newDamageTypes,
            Map<ResourceLocation, WeaponDistribution> newWeapons,
            Map<ResourceLocation, ArmorResistance> newArmors,
            Map<ResourceLocation, ProjectileConfig> newProjectiles,
            Map<ResourceLocation, ManaRepairEntry> newMana,
            String newRangedSource,
            Map<String, Boolean> newDisplay,
            Map<ResourceLocation, ProjectileItemMapping> newProjItemMap,
            boolean newAllowDangerousReplace,
            boolean newExternalCharmsEnabled,
            Map<String, ExternalCharmConfig> newExternalCharms,
            boolean newMobEffectsEnabled,
            Map<String, MobEffectValues> newMobEffects,
            boolean newWeaponScalingEnabled,
            Map<String, ScalingRow> newWeaponScaling,
            boolean newArmorScalingEnabled,
            Map<String, ScalingRow> newArmorScaling,
            List<String> newScalingAttributes,
            Map<String, WeaponGuardBreak> newWeaponGuardBreak,
            Map<String, ArmorToughness> newArmorToughness,
            Map<String, ImpactEffect> newImpactEffects) {
        damageTypes = new ArrayList<>(newDamageTypes);
        WEAPON_CACHE.clear();
        WEAPON_CACHE.putAll(newWeapons == null ? java.util.Map.of() : newWeapons);
        ARMOR_CACHE.clear();
        ARMOR_CACHE.putAll(newArmors == null ? java.util.Map.of() : newArmors);
        PROJECTILE_CACHE.clear();
        PROJECTILE_CACHE.putAll(newProjectiles == null ? java.util.Map.of() : newProjectiles);
        MANA_REPAIR_CACHE.clear();
        MANA_REPAIR_CACHE.putAll(newMana == null ? java.util.Map.of() : newMana);
        if (newRangedSource != null && !newRangedSource.isEmpty()) rangedDamageSource = newRangedSource;
        if (newDisplay != null && !newDisplay.isEmpty()) { DISPLAY_CONFIG.clear(); DISPLAY_CONFIG.putAll(newDisplay); }
        PROJ_ITEM_MAP.clear();
        if (newProjItemMap != null && !newProjItemMap.isEmpty()) {
            for (var e : newProjItemMap.entrySet()) {
                PROJ_ITEM_MAP.put(e.getKey(), new ProjectileItemMapping(e.getValue().entityId, e.getValue().replaceEntity));
            }
        }
        autoScanProjectileItems();
        allowDangerousReplace = newAllowDangerousReplace;
        externalCharmsEnabled = newExternalCharmsEnabled;
        EXTERNAL_CHARM_CACHE.clear();
        if (newExternalCharms != null) EXTERNAL_CHARM_CACHE.putAll(newExternalCharms);
        mobEffectsEnabled = newMobEffectsEnabled;
        MOB_EFFECT_CACHE.clear();
        if (newMobEffects != null) MOB_EFFECT_CACHE.putAll(newMobEffects);
        weaponScalingEnabled = newWeaponScalingEnabled;
        armorScalingEnabled = newArmorScalingEnabled;
        WEAPON_SCALING_CACHE.clear();
        ARMOR_SCALING_CACHE.clear();
        if (newWeaponScaling != null) WEAPON_SCALING_CACHE.putAll(newWeaponScaling);
        if (newArmorScaling != null) ARMOR_SCALING_CACHE.putAll(newArmorScaling);
        if (newScalingAttributes != null && !newScalingAttributes.isEmpty()) scalingAttributes = new java.util.ArrayList<>(newScalingAttributes);

        WEAPON_GUARD_BREAK_CACHE.clear();
        if (newWeaponGuardBreak != null) WEAPON_GUARD_BREAK_CACHE.putAll(newWeaponGuardBreak);
        ARMOR_TOUGHNESS_CACHE.clear();
        if (newArmorToughness != null) ARMOR_TOUGHNESS_CACHE.putAll(newArmorToughness);
        IMPACT_EFFECTS_CACHE.clear();
        if (newImpactEffects != null) IMPACT_EFFECTS_CACHE.putAll(newImpactEffects);
    }

    /** 展示配置查询 */
    public static boolean showWeaponDistribution() { return Boolean.TRUE.equals(DISPLAY_CONFIG.getOrDefault("show_weapon_distribution", true)); }
    public static boolean showArmorResistance() { return Boolean.TRUE.equals(DISPLAY_CONFIG.getOrDefault("show_armor_resistance", true)); }
    public static boolean showProjectileDistribution() { return Boolean.TRUE.equals(DISPLAY_CONFIG.getOrDefault("show_projectile_distribution", true)); }
    public static boolean showManaRepair() { return Boolean.TRUE.equals(DISPLAY_CONFIG.getOrDefault("show_mana_repair", true)); }
    public static boolean showExternalCharmBonus() { return Boolean.TRUE.equals(DISPLAY_CONFIG.getOrDefault("show_external_charm_bonus", true)); }
    public static boolean showEquipmentScaling() { return Boolean.TRUE.equals(DISPLAY_CONFIG.getOrDefault("show_equipment_scaling", true)); }
    public static boolean showWeaponGuardBreak() { return Boolean.TRUE.equals(DISPLAY_CONFIG.getOrDefault("show_weapon_guard_break", true)); }
    public static boolean showArmorToughness() { return Boolean.TRUE.equals(DISPLAY_CONFIG.getOrDefault("show_armor_toughness", true)); }

    public static Map<String, Float> getProjectileStrikeBonusLevels() {
        if (PROJECTILE_STRIKE_BONUS_LEVELS.isEmpty()) {
            Map<String, Float> d = new LinkedHashMap<>();
            d.put("1", 0.10f); d.put("2", 0.20f); d.put("3", 0.30f); d.put("4", 0.40f);
            return d;
        }
        return Collections.unmodifiableMap(PROJECTILE_STRIKE_BONUS_LEVELS);
    }

}
