package com.yourname.damageoverhaul.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.yourname.damageoverhaul.DamageOverhaulMod;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Loads and caches the mod's configuration files.
 */
public class ConfigLoader {

    private static final Path CONFIG_PATH = FMLPaths.CONFIGDIR.get().resolve("damageoverhaul");

    private static final Path DAMAGE_TYPES_FILE = CONFIG_PATH.resolve("damage_types.json");
    private static final Path ENTITY_RESISTANCES_DIR = CONFIG_PATH.resolve("entity_resistances");
    private static final Path WEAPON_DISTRIBUTIONS_DIR = CONFIG_PATH.resolve("weapon_distributions");
    private static final Path RANGED_CONFIG_DIR = CONFIG_PATH.resolve("ranged_config");
    // 旧パス（移行用）
    private static final Path ENTITY_RESISTANCES_LEGACY = CONFIG_PATH.resolve("entity_resistances.json");
    private static final Path WEAPON_DISTRIBUTIONS_LEGACY = CONFIG_PATH.resolve("weapon_distributions.json");
    private static final Path RANGED_CONFIG_LEGACY = CONFIG_PATH.resolve("ranged_config.json");
    private static final Path BLOCK_DIST_FILE = CONFIG_PATH.resolve("block_distributions.json");
    private static final Path ARMOR_FILE = CONFIG_PATH.resolve("armor_resistances.json");
    private static final Path UNARMED_FILE = CONFIG_PATH.resolve("unarmed_distributions.json");
    private static final Path MAPPINGS_FILE = CONFIG_PATH.resolve("damage_type_mappings.json");
    private static final Path MECHANICS_FILE = CONFIG_PATH.resolve("special_mechanics.json");
    private static final Path MANA_REPAIR_FILE = CONFIG_PATH.resolve("mana_repair_config.json");
    private static final Path PROJECTILE_STRIKE_FILE = CONFIG_PATH.resolve("projectile_strike_config.json");
    private static final Path DISPLAY_CONFIG_FILE = CONFIG_PATH.resolve("display_config.json");
    private static final Path PROJ_ITEM_MAP_FILE = CONFIG_PATH.resolve("projectile_item_mappings.json");
    private static final Path CHARMS_FILE = CONFIG_PATH.resolve("charms.json");
    private static final Path EXTERNAL_CHARMS_FILE = CONFIG_PATH.resolve("external_charms.json");
    private static final Path MOB_EFFECTS_FILE = CONFIG_PATH.resolve("mob_effects_config.json");
    private static final Path WEAPON_SCALING_DIR = CONFIG_PATH.resolve("weapon_scaling");
    private static final Path WEAPON_SCALING_LEGACY = CONFIG_PATH.resolve("weapon_scaling.json");
    private static final Path ARMOR_SCALING_DIR = CONFIG_PATH.resolve("armor_scaling");
    private static final Path ARMOR_SCALING_LEGACY = CONFIG_PATH.resolve("armor_scaling.json");
    private static final Path INTERNAL_ATTRIBUTES_FILE = CONFIG_PATH.resolve("internal_attributes.json");
    private static final Path WEAPON_GUARD_BREAK_FILE = CONFIG_PATH.resolve("weapon_guard_break.json");
    private static final Path ARMOR_TOUGHNESS_FILE = CONFIG_PATH.resolve("armor_toughness.json");

    private static final Path PLAYER_CONFIG_FILE = CONFIG_PATH.resolve("player_config.json");

    private static final Path IMPACT_EFFECTS_FILE = CONFIG_PATH.resolve("impact_effects.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static final List<String> DEFAULT_DAMAGE_TYPES = Arrays.asList(
        "slashing", "blunt", "piercing", "magic", "fire", "lightning", "dark", "holy");
    private static List<String> damageTypes = new ArrayList<>();
    private static int maxEnchantLevel = 255;
    private static final int DEFAULT_MAX_ENCHANT_LEVEL = 255;

    public static class EntityResistance {
        public String displayName;
        public String translationKey;
        public Map<String, Float> modifiers;
        public float baseToughness = 0f;
        public List<String> immuneImpactEffects = new ArrayList<>();
        public Map<String, String> impactEffectRemap = new LinkedHashMap<>();
    }
    public static class WeaponDistribution {
        public String displayName;
        public Map<String, Float> damageDistribution;
        /** ガードブレイク値 */
        public float guardBreak = 0f;
        /** 衝撃効果ID */
        public String impactEffect = null;
    }

    /**
     * ブロック分配エントリ。
     */
    public static class BlockDistEntry {
        public boolean useDefault = true;
        public Map<String, Float> damageDistribution = new LinkedHashMap<>();
    }
    public static class ArmorResistance {
        public String displayName;
        public Map<String, Float> resistances;
    }

    /**
     * 武器ごとのガードブレイク値と衝撃効果ID。
     */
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

    /**
     * 防具ごとの靭性。
     */
    public static class ArmorToughness {
        public final String itemId;
        public final float toughness;

        public ArmorToughness(String itemId, float toughness) {
            this.itemId = itemId;
            this.toughness = toughness;
        }
    }

    /**
     * impact_effects.json のエントリ。
     */
    public static class ImpactEffect {
        public final String id;
        public final float upDown;
        public final float leftRight;
        public final float forwardBackward;
        public final float distance;
        public final int durationTick;
        public final int aiPauseTick;

        public ImpactEffect(String id, float upDown, float leftRight, float forwardBackward,
                            float distance, int durationTick, int aiPauseTick) {
            this.id = id;
            this.upDown = upDown;
            this.leftRight = leftRight;
            this.forwardBackward = forwardBackward;
            this.distance = distance;
            this.durationTick = durationTick;
            this.aiPauseTick = aiPauseTick;
        }
    }

    private static final Map<ResourceLocation, EntityResistance> RESISTANCE_CACHE = new HashMap<>();
    private static final Map<ResourceLocation, WeaponDistribution> WEAPON_CACHE = new HashMap<>();
    private static final Map<ResourceLocation, ArmorResistance> ARMOR_CACHE = new HashMap<>();
    private static final Map<ResourceLocation, WeaponDistribution> UNARMED_CACHE = new HashMap<>();
    private static final Map<String, Map<String, Float>> DAMAGE_TYPE_MAPPINGS = new LinkedHashMap<>();

    // ★ 自動推測設定
    private static boolean autoInferEnabled = true;
    private static final Map<String, String> AUTO_INFER_RULES = new LinkedHashMap<>();

    // ★ 遠距離ダメージソース設定
    private static String rangedDamageSource = "projectile";

    // ★ 飛び道具キャッシュエントリ
    public static class ProjectileConfig {
        public boolean followDefault;
        public Map<String, Float> damageDistribution;
        public ProjectileConfig(boolean followDefault, Map<String, Float> damageDistribution) {
            this.followDefault = followDefault;
            this.damageDistribution = damageDistribution;
        }
    }

    private static final Map<ResourceLocation, ProjectileConfig> PROJECTILE_CACHE = new HashMap<>();
    private static boolean autoLearnRangedWeapons = true;
    private static final Map<ResourceLocation, BlockDistEntry> BLOCK_DIST_CACHE = new LinkedHashMap<>();
    private static boolean autoLearnBlockDamage = true;
    private static final Map<String, Float> PROJECTILE_STRIKE_BONUS_LEVELS = new LinkedHashMap<>();

    /**
     * 近接武器として登録済み、または同じIDのアイテムを持たない矢・投擲物エンティティなら true を返す。
     */
    private static boolean isWeaponProjectileDualUse(ResourceLocation projectileId) {
        // WEAPON_CACHE に登録済みなら近接武器としても機能している
        if (WEAPON_CACHE.containsKey(projectileId)) return true;
        EntityType<?> etype = (EntityType<?>) BuiltInRegistries.f_256780_.m_7745_(projectileId);
        if (etype == null) return false;
        Class<? extends Entity> eclass = etype.m_142225_();
        boolean isThrowableProjectileType =
            AbstractArrow.class.isAssignableFrom(eclass)
            || ThrowableItemProjectile.class.isAssignableFrom(eclass);
        if (!isThrowableProjectileType) return false;
        Item sameIdItem = (Item) BuiltInRegistries.f_257033_.m_7745_(projectileId);
        boolean hasSameIdItem = (sameIdItem != null
            && sameIdItem != Items.f_41852_
            && BuiltInRegistries.f_257033_.m_7981_(sameIdItem) != null
            && BuiltInRegistries.f_257033_.m_7981_(sameIdItem).equals(projectileId));
        if (!hasSameIdItem) return true;
        return false;
    }

    /** projectileId に対する初期 followDefault 値を返す */
    private static boolean defaultFollowDefaultFor(ResourceLocation projectileId) {
        return !isWeaponProjectileDualUse(projectileId);
    }
    private static boolean deflectionEnabled = true;
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    private static float deflectionX = 1.0f / 6.0f;
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    private static float deflectionZ = 0.1f;
    @SuppressWarnings("FieldCanBeLocal")
    private static final List<String> deflectionAffectedTypes = new ArrayList<>();
    private static boolean debugLoggingEnabled = false;

    // --- マナ耐久修復設定 ---
    private static boolean manaRepairEnabled = false;
    private static int defaultManaPerDurability = 60;
    private static boolean staticRepairEnabled = true;
    private static int staticRepairInterval = 40;
    private static int staticRepairPerTick = 1;
    private static final Map<net.minecraft.resources.ResourceLocation, ManaRepairEntry> MANA_REPAIR_CACHE = new HashMap<>();

    // --- チャームボーナス ---
    /** チャームタイプID → CharmConfig */
    private static final Map<String, CharmConfig> CHARM_CACHE = new LinkedHashMap<>();
    private static int charmDefaultFrameSpeed = 8;

    private static final Set<String> CHARM_WITH_TEXTURE = new LinkedHashSet<>(Arrays.asList(
        "fire","magic","lightning","holy","dark"));
    // --- 外部mod統合 ---
    /** 外部modアイテムID → 外部チャーム設定 */
    private static final Map<String, ExternalCharmConfig> EXTERNAL_CHARM_CACHE = new LinkedHashMap<>();
    private static boolean externalCharmsEnabled = true;
    private static boolean externalCharmsAutoScan = true;
    /** 外部チャームエントリ（item_id + attack_bonuses + defense_resistances + toughness） */
    public static class ExternalCharmConfig {
        public final String itemId;
        public final java.util.Map<String, Float> attackBonuses;
        public final java.util.Map<String, Float> defenseResistances;
        public float toughness;
        public ExternalCharmConfig(String itemId, java.util.Map<String, Float> attackBonuses,
                                   java.util.Map<String, Float> defenseResistances, float toughness) {
            this.itemId = itemId;
            this.attackBonuses = (attackBonuses == null) ? new java.util.LinkedHashMap<>() : attackBonuses;
            this.defenseResistances = (defenseResistances == null) ? new java.util.LinkedHashMap<>() : defenseResistances;
            this.toughness = toughness;
        }
    }

    /** チャーム1種の設定 */
    public static class CharmConfig {
        public final String id;
        public final String displayName;
        public final String damageType;
        public final float  attackDamageBonus;
        public final float  defenseResistance;
        public final float  attackDamageFlat;
        public final float  defenseResistanceFlat;
        public final java.util.List<String> textureFrames;
        public final java.util.List<Integer> frameOrder;
        public final int    frameSpeed;
        public final String tint;
        public final float  toughness;

        public CharmConfig(String id, String displayName, String damageType,
                           float atkBonus, float defResist, float atkFlat, float defFlat,
                           java.util.List<String> frames, java.util.List<Integer> order,
                           int speed, String tint, float toughness) {
            this.id = id; this.displayName = displayName; this.damageType = damageType;
            this.attackDamageBonus = atkBonus; this.defenseResistance = defResist;
            this.attackDamageFlat = atkFlat; this.defenseResistanceFlat = defFlat;
            this.textureFrames = frames; this.frameOrder = order; this.frameSpeed = speed;
            this.tint = tint; this.toughness = toughness;
        }
    }

    private static final Map<String, MobEffectValues> MOB_EFFECT_CACHE = new LinkedHashMap<>();
    private static boolean mobEffectsEnabled = true;
    private static final MobEffectValues DEFAULT_MOB_EFFECT_VALUES =
        new MobEffectValues(5f, 5f, 0.1f, 0.1f);
    private static MobEffectValues mobEffectDefaults = DEFAULT_MOB_EFFECT_VALUES;

    /** モブ効果スケーリング値 */
    public static class MobEffectValues {
        public final float resistUpPerLevel;
        public final float resistDownPerLevel;
        public final float damageUpPerLevel;
        public final float damageDownPerLevel;

        public MobEffectValues(float resistUp, float resistDown, float damageUp, float damageDown) {
            this.resistUpPerLevel = resistUp;
            this.resistDownPerLevel = resistDown;
            this.damageUpPerLevel = damageUp;
            this.damageDownPerLevel = damageDown;
        }
    }

    // --- スケーリング ---
    /** スケーリング行 */
    public static class ScalingRow {
        public final String itemId;
        /** attribute → damage_type → 乗数 */
        public final java.util.Map<String, java.util.Map<String, Float>> multipliers;
        public ScalingRow(String itemId, java.util.Map<String, java.util.Map<String, Float>> multipliers) {
            this.itemId = itemId;
            this.multipliers = (multipliers == null) ? new java.util.LinkedHashMap<>() : multipliers;
        }
        /** 全セル0か */
        public boolean isAllZero() {
            for (java.util.Map<String, Float> attr : multipliers.values())
                for (Float v : attr.values())
                    if (v != null && v != 0f) return false;
            return true;
        }
    }
    /** 個別アイテムID → スケーリング行 */
    private static final java.util.Map<String, ScalingRow> WEAPON_SCALING_CACHE = new java.util.LinkedHashMap<>();
    private static final java.util.Map<String, ScalingRow> ARMOR_SCALING_CACHE  = new java.util.LinkedHashMap<>();
    private static boolean weaponScalingEnabled = true;
    private static boolean armorScalingEnabled  = true;
    private static java.util.List<String> scalingAttributes = new java.util.ArrayList<>();

    private static final java.util.LinkedHashMap<String, Float> DEFAULT_GRADE_THRESHOLDS = new java.util.LinkedHashMap<>();
    static {
        DEFAULT_GRADE_THRESHOLDS.put("S", 1.5f);
        DEFAULT_GRADE_THRESHOLDS.put("A", 1.0f);
        DEFAULT_GRADE_THRESHOLDS.put("B", 0.75f);
        DEFAULT_GRADE_THRESHOLDS.put("C", 0.5f);
        DEFAULT_GRADE_THRESHOLDS.put("D", 0.25f);
        DEFAULT_GRADE_THRESHOLDS.put("E", 0.0f);
    }
    private static java.util.LinkedHashMap<String, Float> weaponGradeThresholds = new java.util.LinkedHashMap<>(DEFAULT_GRADE_THRESHOLDS);
    private static java.util.LinkedHashMap<String, Float> armorGradeThresholds  = new java.util.LinkedHashMap<>(DEFAULT_GRADE_THRESHOLDS);
    /** 能力用グレード閾値 */
    private static final java.util.LinkedHashMap<String, Float> DEFAULT_ABILITY_GRADE_THRESHOLDS = new java.util.LinkedHashMap<>();
    static {
        DEFAULT_ABILITY_GRADE_THRESHOLDS.put("S", 0.05f);
        DEFAULT_ABILITY_GRADE_THRESHOLDS.put("A", 0.04f);
        DEFAULT_ABILITY_GRADE_THRESHOLDS.put("B", 0.03f);
        DEFAULT_ABILITY_GRADE_THRESHOLDS.put("C", 0.02f);
        DEFAULT_ABILITY_GRADE_THRESHOLDS.put("D", 0.01f);
        DEFAULT_ABILITY_GRADE_THRESHOLDS.put("E", 0.0f);
    }
    private static java.util.LinkedHashMap<String, Float> weaponAbilityGradeThresholds = new java.util.LinkedHashMap<>(DEFAULT_ABILITY_GRADE_THRESHOLDS);
    private static java.util.LinkedHashMap<String, Float> armorAbilityGradeThresholds  = new java.util.LinkedHashMap<>(DEFAULT_ABILITY_GRADE_THRESHOLDS);
    // --- 武器ガードブレイク値（weapon_guard_break.json） ---
    private static final Map<String, WeaponGuardBreak> WEAPON_GUARD_BREAK_CACHE = new LinkedHashMap<>();
    // --- 防具靭性（armor_toughness.json） ---
    private static final Map<String, ArmorToughness> ARMOR_TOUGHNESS_CACHE = new LinkedHashMap<>();
    // --- プレイヤー用設定（player_config.json）---
    /** プレイヤーの基礎靭性 */
    private static float playerBaseToughness = 10f;
    /** プレイヤーが打ち消す impact_effect ID リスト */
    private static final java.util.List<String> playerImmuneImpactEffects = new java.util.ArrayList<>();
    /** プレイヤーに対する impact_effect のリマップ */
    private static final java.util.Map<String, String> playerImpactEffectRemap = new java.util.LinkedHashMap<>();
    /** 衝撃効果設定（impact_effects.json） */
    private static final Map<String, ImpactEffect> IMPACT_EFFECTS_CACHE = new LinkedHashMap<>();

    /** internal_attributes.json: 内部ステータス */
    private static boolean internalAttributesEnabled = true;
    private static final LinkedHashMap<String, int[]> INTERNAL_ATTRIBUTES = new LinkedHashMap<>();
    private static double internalLevelBaseXp = 100;
    private static double internalLevelExponent = 1.5;
    private static double killHealthDivisor = 20;
    private static final Map<String, Map<String, Double>> INTERNAL_XP_SOURCES = new LinkedHashMap<>();

    // --- 表示 ON/OFF 設定（display_config.json）---
    /** 表示項目ON/OFF。既定=全TRUE */
    private static final Map<String, Boolean> DISPLAY_CONFIG = new LinkedHashMap<>();
    static {
        DISPLAY_CONFIG.put("show_weapon_distribution", true);
        DISPLAY_CONFIG.put("show_armor_resistance", true);
        DISPLAY_CONFIG.put("show_projectile_distribution", true);
        DISPLAY_CONFIG.put("show_mana_repair", true);
        DISPLAY_CONFIG.put("show_external_charm_bonus", true);
        DISPLAY_CONFIG.put("show_equipment_scaling", true);
        DISPLAY_CONFIG.put("show_weapon_guard_break", true);
        DISPLAY_CONFIG.put("show_armor_toughness", true);
    }

    /** 飛び道具アイテム → 弾エンティティ のマッピング（projectile_item_mappings.json） */
    public static class ProjectileItemMapping {
        public ResourceLocation entityId;
        public boolean replaceEntity;
        public ProjectileItemMapping(ResourceLocation entityId, boolean replaceEntity) {
            this.entityId = entityId;
            this.replaceEntity = replaceEntity;
        }
    }
    /** アイテムID → マッピング */
    private static final Map<ResourceLocation, ProjectileItemMapping> PROJ_ITEM_MAP = new LinkedHashMap<>();
    private static boolean allowDangerousReplace = false;
    private static Level scanLevel = null;
    private static final Set<ResourceLocation> FAILED_SCAN_IDS = new HashSet<>();

    /** 設定ファイルのスキーマバージョン */
    public static final int CONFIG_SCHEMA_VERSION = 4;
    /** migration ログ行リスト */
    private static final List<String> MIGRATION_LOG = new ArrayList<>();
    private static void resetMigrationLog() {
        MIGRATION_LOG.clear();
        migrationTimestamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
    }
    private static void logMigration(String msg) {
        MIGRATION_LOG.add(msg);
        DamageOverhaulMod.LOGGER.info("[ConfigMigration] {}", msg);
    }
    /** migration ログのコピーを返す */
    public static java.util.List<String> getMigrationLog() { return new java.util.ArrayList<>(MIGRATION_LOG); }
    /** migration ログが空でないか */
    public static boolean hasMigrationOccurred() { return !MIGRATION_LOG.isEmpty(); }
    private static String migrationTimestamp = "";

    private static final Path BACKUP_DIR = CONFIG_PATH.resolve("backups");
    private static final Map<String, Map<String, Float>> DEFAULT_ENTITY_RESISTANCES = new HashMap<>();
    private static final Map<String, Map<String, Float>> DEFAULT_UNARMED_DISTRIBUTIONS = new HashMap<>();
    static {
        putDefaultUnarmed("creeper", "fire", 0.5f);
        putDefaultUnarmed("creeper", "blunt", 0.5f);
        putDefaultUnarmed("blaze", "fire", 1.0f);
        putDefaultUnarmed("ghast", "fire", 1.0f);
        putDefaultUnarmed("guardian", "magic", 1.0f);
        putDefaultUnarmed("elder_guardian", "magic", 1.0f);
        putDefaultUnarmed("shulker", "piercing", 1.0f);
        putDefaultUnarmed("vex", "slashing", 1.0f);
        putDefaultUnarmed("evoker", "magic", 1.0f);
        putDefaultUnarmed("wither", "magic", 1.0f);
        putDefaultUnarmed("warden", "blunt", 0.5f);
        putDefaultUnarmed("warden", "magic", 0.5f);
        putDefaultUnarmed("ender_dragon", "blunt", 0.5f);
        putDefaultUnarmed("ender_dragon", "magic", 0.5f);
        putDefaultUnarmed("spider", "piercing", 0.7f);
        putDefaultUnarmed("spider", "blunt", 0.3f);
        putDefaultUnarmed("cave_spider", "piercing", 0.7f);
        putDefaultUnarmed("cave_spider", "blunt", 0.3f);
        putDefaultUnarmed("magma_cube", "fire", 0.5f);
        putDefaultUnarmed("magma_cube", "blunt", 0.5f);
    }
    private static final String EXTERNAL_CHARM_EXAMPLE_ID = "example_mod:example_charm";
    private static final int PROJ_STRIKE_SCHEMA = 1;
    private static final int DISPLAY_SCHEMA = 2;
    private static final int PROJ_ITEM_MAP_SCHEMA = 2;

    // --- マナ修復エントリ ---
    public static class ManaRepairEntry {
        public boolean enabled;
        public int manaPerDurability;
        public ManaRepairEntry(boolean enabled, int manaPerDurability) {
            this.enabled = enabled;
            this.manaPerDurability = manaPerDurability;
        }
    }

}
