/*
 * Loads, checks and caches the JSON configuration of a damage-type system kept under the config
 * folder's damageoverhaul directory, and answers runtime queries from static caches.
 * loadAllConfigs clears the per-load bookkeeping and reads damage_types.json first, because the
 * per-type loaders pad, prune and order their columns by the damageTypes list it produces; if that
 * file fails, it stops there. Each remaining loader either writes defaults when its file or folder
 * is missing, or parses it, fills gaps, logs each change to MIGRATION_LOG and writes back only
 * when something changed, often copying the old file into a timestamped backup folder first.
 * onServerStarting sets scanLevel before loading so that registry scans needing a Level can run,
 * the command handlers reload and report, and applySyncedConfig replaces caches wholesale with the
 * values passed in.
 */
package com.yourname.damageoverhaul.config;

import com.google.common.collect.Multimap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.yourname.damageoverhaul.DamageOverhaulMod;
import com.yourname.damageoverhaul.integration.MoreAttributesBridge;
import com.yourname.damageoverhaul.registry.ModEnchantments;
import com.yourname.damageoverhaul.registry.ModMessages;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Stream;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Fireball;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * 配置加载器
 * 处理 JSON 配置文件的读取、缓存和同步
 */
public class ConfigLoader {

    // ==================== 配置目录路径 ====================
    private static final Path CONFIG_PATH = FMLPaths.CONFIGDIR.get().resolve("damageoverhaul");

    /**
     * Read first on every load. loadedFine treats a failure of this file as a failure of every
     * config, because the other loaders build their per-type columns from the damage type list it
     * yields, and loadAllConfigs returns before reaching them.
     */
    private static final Path DAMAGE_TYPES_FILE = CONFIG_PATH.resolve("damage_types.json");
    /** entity_resistances 文件夹（替代旧版单文件） */
    private static final Path ENTITY_RESISTANCES_DIR = CONFIG_PATH.resolve("entity_resistances");
    /** weapon_distributions 文件夹（替代旧版单文件） */
    private static final Path WEAPON_DISTRIBUTIONS_DIR = CONFIG_PATH.resolve("weapon_distributions");
    /**
     * A folder of per-namespace files plus a _meta.json that holds ranged_damage_source. Its
     * entries live under the projectile_distributions key rather than under a key named after the
     * folder.
     */
    private static final Path RANGED_CONFIG_DIR = CONFIG_PATH.resolve("ranged_config");
    /** 旧版单文件路径（仅用于一次性自动迁移） */
    private static final Path ENTITY_RESISTANCES_LEGACY = CONFIG_PATH.resolve("entity_resistances.json");
    /**
     * These legacy single files are split into their folders by migrateLegacyFileToFolder. The
     * split happens only while the folder holds no namespace files, and afterwards the legacy file
     * is renamed with a .bak suffix, so it is never read again.
     */
    private static final Path WEAPON_DISTRIBUTIONS_LEGACY = CONFIG_PATH.resolve("weapon_distributions.json");
    private static final Path RANGED_CONFIG_LEGACY = CONFIG_PATH.resolve("ranged_config.json");
    /**
     * A single file whose block entries are also appended at runtime by addLearnedBlock, in
     * addition to being read at load time.
     */
    private static final Path BLOCK_DIST_FILE = CONFIG_PATH.resolve("block_distributions.json");
    private static final Path ARMOR_FILE = CONFIG_PATH.resolve("armor_resistances.json");
    private static final Path UNARMED_FILE = CONFIG_PATH.resolve("unarmed_distributions.json");
    /**
     * Holds both the auto-inference rules and the source-to-distribution mappings.
     * syncDamageTypeMappingsWithRegistry may append to it after loading, when it finds registry
     * damage types that have no mapping yet.
     */
    private static final Path MAPPINGS_FILE = CONFIG_PATH.resolve("damage_type_mappings.json");
    private static final Path MECHANICS_FILE = CONFIG_PATH.resolve("special_mechanics.json");
    /**
     * Besides the switches, the item table is extended on each load with every registered item
     * that has durability and is not yet listed.
     */
    private static final Path MANA_REPAIR_FILE = CONFIG_PATH.resolve("mana_repair_config.json");
    private static final Path PROJECTILE_STRIKE_FILE = CONFIG_PATH.resolve("projectile_strike_config.json");
    private static final Path DISPLAY_CONFIG_FILE = CONFIG_PATH.resolve("display_config.json");
    /**
     * Versioned by PROJ_ITEM_MAP_SCHEMA instead of CONFIG_SCHEMA_VERSION, so its version numbers
     * are independent of the other files.
     */
    private static final Path PROJ_ITEM_MAP_FILE = CONFIG_PATH.resolve("projectile_item_mappings.json");
    private static final Path CHARMS_FILE = CONFIG_PATH.resolve("charms.json");
    private static final Path EXTERNAL_CHARMS_FILE = CONFIG_PATH.resolve("external_charms.json");
    private static final Path MOB_EFFECTS_FILE = CONFIG_PATH.resolve("mob_effects_config.json");
    /**
     * The weapon and armor scaling folders keep their rows under the items key. Their legacy
     * single files migrate the same way as the other folder configs.
     */
    private static final Path WEAPON_SCALING_DIR = CONFIG_PATH.resolve("weapon_scaling");
    private static final Path WEAPON_SCALING_LEGACY = CONFIG_PATH.resolve("weapon_scaling.json");
    private static final Path ARMOR_SCALING_DIR = CONFIG_PATH.resolve("armor_scaling");
    private static final Path ARMOR_SCALING_LEGACY = CONFIG_PATH.resolve("armor_scaling.json");
    private static final Path INTERNAL_ATTRIBUTES_FILE = CONFIG_PATH.resolve("internal_attributes.json");
    /**
     * Guard break, armor toughness, player and impact effect files are read after the scaling
     * configs; their values are exposed through the query getters and immutable snapshots near the
     * end of the class.
     */
    private static final Path WEAPON_GUARD_BREAK_FILE = CONFIG_PATH.resolve("weapon_guard_break.json");
    private static final Path ARMOR_TOUGHNESS_FILE = CONFIG_PATH.resolve("armor_toughness.json");

    private static final Path PLAYER_CONFIG_FILE = CONFIG_PATH.resolve("player_config.json");

    private static final Path IMPACT_EFFECTS_FILE = CONFIG_PATH.resolve("impact_effects.json");
    // ==================== JSON 工具 ====================
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    // ==================== 默认伤害类型列表 ====================
    private static final List<String> DEFAULT_DAMAGE_TYPES = Arrays.asList(
        "slashing", "blunt", "piercing", "magic", "fire", "lightning", "dark", "holy");
    // ==================== 伤害类型（从外部文件加载） ====================
    private static List<String> damageTypes = new ArrayList<>();
    // ==================== 附魔等级上限（从外部文件加载，默认255） ====================
    private static int maxEnchantLevel = 255;
    /**
     * Used when damage_types.json is generated or lacks max_enchant_level. A value read from the
     * file is clamped to at least 1 instead of being replaced by this default.
     */
    private static final int DEFAULT_MAX_ENCHANT_LEVEL = 255;

    // ======== 数据类 ========
    public static class EntityResistance {
        /**
         * Falls back to the entity id's path when display_name is absent. Entries added from the
         * registry also use the path.
         */
        public String displayName;
        /**
         * An empty string when the file omits translation_key. Entries added from the registry
         * take it from their EntityType instead.
         */
        public String translationKey;
        /** 各伤害类型的系数 */
        public Map<String, Float> modifiers;
        /** 基础韧性值 */
        public float baseToughness = 0f;
        /** 该实体免疫的冲击覆盖特效 ID 列表 */
        public List<String> immuneImpactEffects = new ArrayList<>();
        /** 特效 ID → 重映射后的最终特效 ID */
        public Map<String, String> impactEffectRemap = new LinkedHashMap<>();
    }
    /**
     * Also used for unarmed distributions. Only the unarmed loader and saver read or write
     * guardBreak and impactEffect, so weapon entries always keep these fields at their defaults.
     */
    public static class WeaponDistribution {
        public String displayName;
        /**
         * After loading, holds one entry per current damage type, with 0 for each type the file
         * lacked.
         */
        public Map<String, Float> damageDistribution;
        /** 穿破参数 */
        public float guardBreak = 0f;
        /** 命中时附带施加的冲击覆盖特效 ID，为 null 表示不施加 */
        public String impactEffect = null;
    }

    /** 伤害分布项：useDefault 标记是否使用默认分布，damageDistribution 为自定义分布。 */
    public static class BlockDistEntry {
        /**
         * Stays true unless the file sets use_default to false, so a block entry without that key
         * keeps using the default mapping.
         */
        public boolean useDefault = true;
        /**
         * Filled with every current damage type on load, with missing types stored as 0, so
         * lookups by type never miss for a loaded entry.
         */
        public Map<String, Float> damageDistribution = new LinkedHashMap<>();
    }
    /**
     * Per-armor-item resistance values keyed by damage type, read from and written to
     * armor_resistances.json.
     */
    public static class ArmorResistance {
        public String displayName;
        /**
         * Holds one entry per damage type after loading; the saver writes 0 for any type missing
         * here.
         */
        public Map<String, Float> resistances;
    }

    /**
     * 每件武器的削韧值与冲击效果 ID。
     */
    public static class WeaponGuardBreak {
        /**
         * The item id is kept as a plain string, matching the string keys of
         * WEAPON_GUARD_BREAK_CACHE rather than ResourceLocation keys.
         */
        public final String itemId;
        /**
         * Rows added by the registry scan start at 0. getWeaponGuardBreakSnapshot keeps a row only
         * when this value is positive or impactEffect is set.
         */
        public final float guardBreak;
        /**
         * Null means no impact effect. The saver then omits the impact_effect key, and the loader
         * turns both an absent key and a JSON null back into null.
         */
        public final String impactEffect;

        /**
         * Immutable value type; snapshots create new instances through this constructor instead of
         * sharing cached ones.
         */
        public WeaponGuardBreak(String itemId, float guardBreak, String impactEffect) {
            this.itemId = itemId;
            this.guardBreak = guardBreak;
            this.impactEffect = impactEffect;
        }
    }

    /**
     * 每件护甲的韧性。
     */
    public static class ArmorToughness {
        public final String itemId;
        /**
         * Armor found by the scan starts at 0. getArmorToughnessSnapshot keeps only rows whose
         * value is positive, so zero and negative rows never reach it.
         */
        public final float toughness;

        /**
         * Immutable; the snapshot builds new instances through this constructor.
         */
        public ArmorToughness(String itemId, float toughness) {
            this.itemId = itemId;
            this.toughness = toughness;
        }
    }

    /**
     * impact_effects.json 的一条冲击效果。
     */
    public static class ImpactEffect {
        /**
         * The key in IMPACT_EFFECTS_CACHE and the name that weapon and unarmed entries refer to
         * through their impact_effect field.
         */
        public final String id;
        /**
         * The three axis values are written as up_down, left_right and forward_backward. A legacy
         * direction string is turned into one axis set to ±1: for example, "down" gives upDown -1
         * and 0 on the other two axes.
         */
        public final float upDown;
        public final float leftRight;
        public final float forwardBackward;
        /**
         * Defaults to 2.0 when the file omits distance.
         */
        public final float distance;
        /**
         * durationTick defaults to 20 and aiPauseTick to 10 when their keys are missing.
         */
        public final int durationTick;
        public final int aiPauseTick;

        /**
         * All fields are final. getImpactEffectsSnapshot copies each preset through this
         * constructor.
         */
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

    // ======== 数据缓存 ========
    // ==================== 实体抗性缓存 ====================
    private static final Map<ResourceLocation, EntityResistance> RESISTANCE_CACHE = new HashMap<>();
    // ==================== 武器伤害分布缓存 ====================
    private static final Map<ResourceLocation, WeaponDistribution> WEAPON_CACHE = new HashMap<>();
    // ==================== 护甲抗性缓存 ====================
    private static final Map<ResourceLocation, ArmorResistance> ARMOR_CACHE = new HashMap<>();
    // ==================== 空手分布缓存 ====================
    private static final Map<ResourceLocation, WeaponDistribution> UNARMED_CACHE = new HashMap<>();
    // ==================== 伤害类型映射配置（伤害源 → 伤害类型分布） ====================
    /** 伤害类型映射 — DamageSource registry name → (target damage type → ratio)
     *  支持一对多拆分（如 engine:plasma → {void:0.3, plasma:0.7}）。
     *  对外保留单主映射接口（getMappedDamageType）返回比例最高的目标类型。 */
    private static final Map<String, Map<String, Float>> DAMAGE_TYPE_MAPPINGS = new LinkedHashMap<>();

    // ==================== 自动推断配置 ====================
    /**
     * 自动补全规则。
     * <p>存储“标签→伤害类型”映射，用于在伤害类型注册表运行时扫描时批量推断缺失的伤害类型。
     * 键以 <b>#</b> 开头表示注册表标签（如 {@code "#minecraft:is_fire"}），
     * 也可以使用 <b>*</b> 作为兜底（匹配所有未匹配到标签的新增伤害类型）。
     * 推断结果写入 {@link #DAMAGE_TYPE_MAPPINGS}，并写进 damage_type_mappings.json。
     */
    private static boolean autoInferEnabled = true;
    /**
     * Insertion order matters: syncDamageTypeMappingsWithRegistry takes the first tag rule that a
     * damage type matches. With the defaults, a type tagged both is_fire and is_projectile
     * therefore maps to fire. The "*" key only supplies the fallback, and keys starting with
     * neither "#" nor "*" are ignored by the scan.
     */
    private static final Map<String, String> AUTO_INFER_RULES = new LinkedHashMap<>();

    // ===== 远程攻击配置 =====
    // 远程伤害全局默认来源：weapon = 武器装备分布, projectile = 弹射物自带分布
    private static String rangedDamageSource = "projectile";

    // 射弹配置条目
    public static class ProjectileConfig {
        // true=跟随默认来源, false=忽略默认使用自有分布
        public boolean followDefault;
        /**
         * Keyed by damage type and filled with every current type on load; unknown type keys from
         * the file are not kept.
         */
        public Map<String, Float> damageDistribution;
        /**
         * Snapshots and applySyncedConfig also build instances through this constructor.
         */
        public ProjectileConfig(boolean followDefault, Map<String, Float> damageDistribution) {
            this.followDefault = followDefault;
            this.damageDistribution = damageDistribution;
        }
    }

    // ==================== 射弹配置 ====================
    private static final Map<ResourceLocation, ProjectileConfig> PROJECTILE_CACHE = new HashMap<>();
    /**
     * Stored in _meta.json of the weapon_distributions folder. When the key is absent, it is reset
     * to true and the folder is marked for rewrite.
     */
    private static boolean autoLearnRangedWeapons = true;
    // ==================== 方块分布配置 ====================
    private static final Map<ResourceLocation, BlockDistEntry> BLOCK_DIST_CACHE = new LinkedHashMap<>();
    /**
     * Read from block_distributions.json. An absent key resets it to true and marks the file for
     * rewrite.
     */
    private static boolean autoLearnBlockDamage = true;
    /**
     * Maps a level string to a bonus fraction, for example "2" to 0.20. While empty,
     * getProjectileStrikeBonusLevels hands out a fresh default map instead.
     */
    private static final Map<String, Float> PROJECTILE_STRIKE_BONUS_LEVELS = new LinkedHashMap<>();

    /**
     * 已登记为近战武器，或是没有同 ID 物品的箭/投掷物实体时返回 true。
     */
    private static boolean isWeaponProjectileDualUse(ResourceLocation projectileId) {
        // 已在 WEAPON_CACHE 中登记，说明它也作为近战武器使用
        if (WEAPON_CACHE.containsKey(projectileId)) return true;
        // A projectile already in WEAPON_CACHE counts as dual use and returns true at once.
        // Otherwise the id is looked up as an entity type, and a null result means it cannot be
        // classified, so the method returns false.
        EntityType<?> etype = BuiltInRegistries.f_256780_.m_7745_(projectileId);
        if (etype == null) return false;
        // The entity class decides whether the projectile is a candidate. Only AbstractArrow and
        // ThrowableItemProjectile subclasses continue, so a fireball type returns false.
        Class<? extends Entity> eclass = etype.m_142225_();
        boolean isThrowableProjectileType =
            AbstractArrow.class.isAssignableFrom(eclass)
            || ThrowableItemProjectile.class.isAssignableFrom(eclass);
        if (!isThrowableProjectileType) return false;
        // An item registered under exactly the same id means the projectile has its own item form.
        Item sameIdItem = BuiltInRegistries.f_257033_.m_7745_(projectileId);
        // All four checks must hold: an item was found, it differs from Items.f_41852_, its
        // registry key is non-null, and that key equals the projectile id. If any check fails, the
        // projectile counts as having no same-id item.
        boolean hasSameIdItem = (sameIdItem != null
            && sameIdItem != Items.f_41852_
            && BuiltInRegistries.f_257033_.m_7981_(sameIdItem) != null
            && BuiltInRegistries.f_257033_.m_7981_(sameIdItem).equals(projectileId));
        // For example, an arrow-type entity whose id also names a registered item returns false.
        // An arrow-type entity with no item under that id returns true and is treated as dual use.
        if (!hasSameIdItem) return true;
        return false;
    }

    /** 返回 projectileId 的初始 followDefault 值 */
    private static boolean defaultFollowDefaultFor(ResourceLocation projectileId) {
        // Inverts the dual-use test. Dual-use projectiles start with followDefault false and so
        // take the opposite of the global ranged source; all others follow it.
        return !isWeaponProjectileDualUse(projectileId);
    }
    // ===== 特殊机制 =====
    // 弹开机制配置
    private static boolean deflectionEnabled = true;
    // X 阈值, 默认 1/6
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    private static float deflectionX = 1.0f / 6.0f;
    // Z 最大弹开率, 默认 10%
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    private static float deflectionZ = 0.1f;
    // 触发弹开的额外伤害类型列表
    @SuppressWarnings("FieldCanBeLocal")
    private static final List<String> deflectionAffectedTypes = new ArrayList<>();
    // 调试日志开关（排查配置时开启，会刷屏）
    private static boolean debugLoggingEnabled = false;

    // ===== 魔力修复耐久 =====
    // 魔力修复开关
    private static boolean manaRepairEnabled = false;
    /**
     * The mana cost per durability point, used for items whose entry lacks mana_per_durability and
     * for items added by the registry scan. A fresh config resets it to 60.
     */
    private static int defaultManaPerDurability = 60;
    // 背包静态修复总开关
    private static boolean staticRepairEnabled = true;
    // 静态修复间隔（tick，默认 2 秒）
    private static int staticRepairInterval = 40;
    // 每次修复恢复的耐久点数（默认 1）
    private static int staticRepairPerTick = 1;
    // ==================== 魔力修复物品配置 ====================
    private static final Map<ResourceLocation, ManaRepairEntry> MANA_REPAIR_CACHE = new HashMap<>();

    // ==================== 自家饰品配置 ====================
    // key=饰品物品id, value=CharmConfig
    private static final Map<String, CharmConfig> CHARM_CACHE = new LinkedHashMap<>();
    /** 默认帧速，对应 charms.json 的 default_frame_speed 字段 */
    private static int charmDefaultFrameSpeed = 8;

    // 以下宝石有内置贴图
    private static final Set<String> CHARM_WITH_TEXTURE = new LinkedHashSet<>(Arrays.asList(
        "fire","magic","lightning","holy","dark"));
    // ==================== 第三方饰品配置（external_charms.json） ====================
    /** 第三方饰品缓存：itemId(String) -> ExternalCharmConfig，LinkedHashMap 保持插入顺序 */
    private static final Map<String, ExternalCharmConfig> EXTERNAL_CHARM_CACHE = new LinkedHashMap<>();
    /** external_charms.json 的 enable_external_charms 总开关（默认 true） */
    private static boolean externalCharmsEnabled = true;
    /** external_charms.json 启动扫描开关：为 true 时扫描注册表收录 curios 饰品（默认 true） */
    private static boolean externalCharmsAutoScan = true;
    /**
     * 第三方饰品配置数据类。attackBonuses / defenseResistances 均为
     * 「伤害类型 → 因子」映射（LinkedHashMap，按 damageTypes 顺序排列）。
     */
    public static class ExternalCharmConfig {
        /**
         * The plain item id string, used as the EXTERNAL_CHARM_CACHE key and written as item_id.
         */
        public final String itemId;
        /**
         * Both factor maps must be mutable, because normalizeFactorRow clears and refills them in
         * place to follow the current damage type order.
         */
        public final Map<String, Float> attackBonuses;
        public final Map<String, Float> defenseResistances;
        /** 饰品附加的韧性（叠入玩家总韧性） */
        public float toughness;
        public ExternalCharmConfig(String itemId, Map<String, Float> attackBonuses,
                                   Map<String, Float> defenseResistances, float toughness) {
            this.itemId = itemId;
            // A null map is replaced by an empty LinkedHashMap, which normalizeFactorRow later
            // pads to one zero per damage type.
            this.attackBonuses = (attackBonuses == null) ? new LinkedHashMap<>() : attackBonuses;
            this.defenseResistances = (defenseResistances == null) ? new LinkedHashMap<>() : defenseResistances;
            // toughness is the only non-final field. It defaults to 0 when the file omits it.
            this.toughness = toughness;
        }
    }

    /** 一种饰品的配置 */
    public static class CharmConfig {
        /**
         * The charm id and CHARM_CACHE key. Generated charms use "<type>_charm", for example
         * fire_charm, and every current damage type is given one if missing.
         */
        public final String id;
        public final String displayName;
        /**
         * The damage type the charm is bound to. It is not checked against damageTypes when read,
         * so charms of removed types are kept.
         */
        public final String damageType;
        public final float  attackDamageBonus;
        public final float  defenseResistance;
        public final float  attackDamageFlat;
        public final float  defenseResistanceFlat;
        /**
         * Frame names. An empty list read from the file is replaced by
         * defaultFramesFor(damageType), so a loaded charm always has at least one frame.
         */
        public final List<String> textureFrames;
        /**
         * Frame indices; never empty after loading, because a missing or empty frame_order becomes
         * [0].
         */
        public final List<Integer> frameOrder;
        public final int    frameSpeed;
        /**
         * Loaders always pass an empty string here, and saveCharmsConfig does not write it back.
         */
        public final String tint;
        public final float  toughness;

        public CharmConfig(String id, String displayName, String damageType,
                           float atkBonus, float defResist, float atkFlat, float defFlat,
                           List<String> frames, List<Integer> order,
                           int speed, String tint, float toughness) {
            this.id = id; this.displayName = displayName; this.damageType = damageType;
            this.attackDamageBonus = atkBonus; this.defenseResistance = defResist;
            this.attackDamageFlat = atkFlat; this.defenseResistanceFlat = defFlat;
            this.textureFrames = frames; this.frameOrder = order; this.frameSpeed = speed;
            this.tint = tint; this.toughness = toughness;
        }
    }

    // ==================== 药水效果配置 ====================
    private static final Map<String, MobEffectValues> MOB_EFFECT_CACHE = new LinkedHashMap<>();
    // 药水效果总开关
    private static boolean mobEffectsEnabled = true;
    /** 内置默认效果数值 */
    private static final MobEffectValues DEFAULT_MOB_EFFECT_VALUES =
        new MobEffectValues(5f, 5f, 0.1f, 0.1f);
    /** 文件级defaults（未在per_type列出的类型使用） */
    private static MobEffectValues mobEffectDefaults = DEFAULT_MOB_EFFECT_VALUES;

    /** 一种伤害类型的药水效果每级数值 */
    public static class MobEffectValues {
        /**
         * Per-level values: the resist fields are percentages, for example 5.0 for ±5% resistance
         * per level, and the damage fields are fractions, for example 0.1 for ±10% damage per
         * level.
         */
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

    /** 单行：物品 → 类型 → 属性 → 倍率 */
    public static class ScalingRow {
        public final String itemId;
        // 类型 → 属性 → 倍率
        public final Map<String, Map<String, Float>> multipliers;
        public ScalingRow(String itemId, Map<String, Map<String, Float>> multipliers) {
            this.itemId = itemId;
            // A null map becomes an empty LinkedHashMap so that normalizeScalingRow can rebuild it
            // in place.
            this.multipliers = (multipliers == null) ? new LinkedHashMap<>() : multipliers;
        }
        /** 是否所有倍率都为 0 */
        public boolean isAllZero() {
            // Null values count as zero, so a row holding only 0 and null multipliers is treated
            // as an empty placeholder and left out of the sparse snapshots.
            for (Map<String, Float> attr : multipliers.values())
                for (Float v : attr.values())
                    if (v != null && v != 0f) return false;
            return true;
        }
    }
    // ==================== 武器/盔甲补正倍率表：物品ID → 补正行 ====================
    // 各装备一行（文件夹内的`items`键下），一行列出 伤害类型 × 能力 的倍率。
    // 补正% = Σ over 类型 Σ over 能力 (倍率 × 有效属性点)；倍率填0 = 该能力对此类型无补正。
    /** 武器缩放配置缓存 */
    private static final Map<String, ScalingRow> WEAPON_SCALING_CACHE = new LinkedHashMap<>();
    /** 护甲缩放配置缓存 */
    private static final Map<String, ScalingRow> ARMOR_SCALING_CACHE  = new LinkedHashMap<>();
    // 武器/盔甲总开关
    private static boolean weaponScalingEnabled = true;
    /**
     * Both flags are read from their folder's _meta.json and default to true when the key is
     * missing. On first creation they are always set to true.
     */
    private static boolean armorScalingEnabled  = true;
    // 补正能力列
    private static List<String> scalingAttributes = new ArrayList<>();

    /**
     * Insertion order is the scan order of gradeFor, which returns the first letter whose
     * threshold the value reaches, so the map must run from highest to lowest. For example, a
     * correction of 0.8 skips S (1.5) and A (1.0) and gets B.
     */
    private static final LinkedHashMap<String, Float> DEFAULT_GRADE_THRESHOLDS = new LinkedHashMap<>();
    static {
        DEFAULT_GRADE_THRESHOLDS.put("S", 1.5f);
        DEFAULT_GRADE_THRESHOLDS.put("A", 1.0f);
        DEFAULT_GRADE_THRESHOLDS.put("B", 0.75f);
        DEFAULT_GRADE_THRESHOLDS.put("C", 0.5f);
        DEFAULT_GRADE_THRESHOLDS.put("D", 0.25f);
        DEFAULT_GRADE_THRESHOLDS.put("E", 0.0f);
    }
    /**
     * These are copies, so replacing them with file values never changes the defaults. The weapon
     * and armor folders each get their own map.
     */
    private static LinkedHashMap<String, Float> weaponGradeThresholds = new LinkedHashMap<>(DEFAULT_GRADE_THRESHOLDS);
    private static LinkedHashMap<String, Float> armorGradeThresholds  = new LinkedHashMap<>(DEFAULT_GRADE_THRESHOLDS);
    // 能力评级的默认阈值
    private static final LinkedHashMap<String, Float> DEFAULT_ABILITY_GRADE_THRESHOLDS = new LinkedHashMap<>();
    static {
        // The same letters on a smaller scale. They grade the summed positive multipliers of one
        // ability across all damage types; for example, a sum of 0.035 reaches B (0.03) but not A
        // (0.04).
        DEFAULT_ABILITY_GRADE_THRESHOLDS.put("S", 0.05f);
        DEFAULT_ABILITY_GRADE_THRESHOLDS.put("A", 0.04f);
        DEFAULT_ABILITY_GRADE_THRESHOLDS.put("B", 0.03f);
        DEFAULT_ABILITY_GRADE_THRESHOLDS.put("C", 0.02f);
        DEFAULT_ABILITY_GRADE_THRESHOLDS.put("D", 0.01f);
        DEFAULT_ABILITY_GRADE_THRESHOLDS.put("E", 0.0f);
    }
    private static LinkedHashMap<String, Float> weaponAbilityGradeThresholds = new LinkedHashMap<>(DEFAULT_ABILITY_GRADE_THRESHOLDS);
    private static LinkedHashMap<String, Float> armorAbilityGradeThresholds  = new LinkedHashMap<>(DEFAULT_ABILITY_GRADE_THRESHOLDS);
    // ===== 武器破防配置（weapon_guard_break.json） =====
    private static final Map<String, WeaponGuardBreak> WEAPON_GUARD_BREAK_CACHE = new LinkedHashMap<>();
    // ===== 盔甲硬度配置（armor_toughness.json） =====
    private static final Map<String, ArmorToughness> ARMOR_TOUGHNESS_CACHE = new LinkedHashMap<>();
    // ===== 玩家配置（player_config.json） =====
    /** 玩家的基础韧性 */
    private static float playerBaseToughness = 10f;
    /** 玩家免疫的 impact_effect ID 列表 */
    private static final List<String> playerImmuneImpactEffects = new ArrayList<>();
    /** 作用于玩家的 impact_effect 重映射 */
    private static final Map<String, String> playerImpactEffectRemap = new LinkedHashMap<>();
    /** 冲击效果配置（impact_effects.json） */
    private static final Map<String, ImpactEffect> IMPACT_EFFECTS_CACHE = new LinkedHashMap<>();

    // 内部属性系统（internal_attributes.json，more_attributes 未安装时启用）
    private static boolean internalAttributesEnabled = true;
    // 内部属性表
    private static final LinkedHashMap<String, int[]> INTERNAL_ATTRIBUTES = new LinkedHashMap<>();
    /**
     * Inputs to the curve used by internalXpRequired: XP for the next level = base × (effective
     * level + 1)^exponent. For example, at effective level 2 that is 100 × 3^1.5 ≈ 519.6.
     */
    private static double internalLevelBaseXp = 100;
    private static double internalLevelExponent = 1.5;
    /**
     * Read from kill_health_divisor and clamped to at least 1. It is only stored here and returned
     * by getKillHealthDivisor.
     */
    private static double killHealthDivisor = 20;
    /**
     * Maps a source key (for example kill) to an ability and the XP per event. Entries that name
     * an unknown ability are dropped when loaded.
     */
    private static final Map<String, Map<String, Double>> INTERNAL_XP_SOURCES = new LinkedHashMap<>();

    // ===== 展示配置（display_config.json）：各显示项开关，默认全部开启 =====
    private static final Map<String, Boolean> DISPLAY_CONFIG = new LinkedHashMap<>();
    static {
        // These keys define which display switches exist. The loader reads only keys present here
        // from display_config.json and adds any that the file lacks.
        DISPLAY_CONFIG.put("show_weapon_distribution", true);
        DISPLAY_CONFIG.put("show_armor_resistance", true);
        DISPLAY_CONFIG.put("show_projectile_distribution", true);
        DISPLAY_CONFIG.put("show_mana_repair", true);
        DISPLAY_CONFIG.put("show_external_charm_bonus", true);
        DISPLAY_CONFIG.put("show_equipment_scaling", true);
        DISPLAY_CONFIG.put("show_weapon_guard_break", true);
        DISPLAY_CONFIG.put("show_armor_toughness", true);
    }

    // ===== 射弹物品 -> 实体映射（projectile_item_mappings.json） =====
    public static class ProjectileItemMapping {
        public ResourceLocation entityId;
        /**
         * Written as replace_entity. Legacy string mappings migrate with this set to false.
         */
        public boolean replaceEntity;
        public ProjectileItemMapping(ResourceLocation entityId, boolean replaceEntity) {
            this.entityId = entityId;
            this.replaceEntity = replaceEntity;
        }
    }
    // ===== 投掷物→控制物品映射配置（自动识别 + 手动补充）=====
    private static final Map<ResourceLocation, ProjectileItemMapping> PROJ_ITEM_MAP = new LinkedHashMap<>();
    // 是否允许替换为非射弹实体（危险替换）
    private static boolean allowDangerousReplace = false;
    /** 扫描用的世界引用（在服务器启动时获取）；非 null 时才执行注册表启动扫描 */
    private static Level scanLevel = null;
    /**
     * Not cleared by resetMigrationLog, so an entity type whose probe threw is skipped by every
     * later scan in the same run, including reloads.
     */
    private static final Set<ResourceLocation> FAILED_SCAN_IDS = new HashSet<>();

    /** 配置文件的架构版本 */
    public static final int CONFIG_SCHEMA_VERSION = 4;
    // ==================== 迁移日志 ====================
    /**
     * 自动迁移日志 — 记录补字段、版本升级等。
     * 通过 /damageoverhaul migrations 可查看上次加载执行的迁移。
     */
    private static final List<String> MIGRATION_LOG = new ArrayList<>();
    /** 本次加载读取失败的配置文件/文件夹：原文件保留，之后也不回写 */
    private static final Set<Path> FAILED_CONFIGS = new LinkedHashSet<>();
    /** 本次加载已备份过的文件 */
    private static final Set<Path> BACKED_UP = new HashSet<>();
    /**
     * Clears the per-load bookkeeping so that MIGRATION_LOG, FAILED_CONFIGS and BACKED_UP describe
     * only the latest load. The new timestamp gives each load its own backup folder, though two
     * loads within the same second share one folder name.
     */
    private static void resetMigrationLog() {
        MIGRATION_LOG.clear();
        FAILED_CONFIGS.clear();
        BACKED_UP.clear();
        // Second resolution, built from digits, dashes and an underscore so it can be used
        // directly as a folder name.
        migrationTimestamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
    }
    /** 上次加载读取成功才可回写（伤害类型读取失败时其余配置未加载） */
    private static boolean loadedFine(Path config) {
        // Both checks are needed. A config counts as failed if its own path failed or if
        // damage_types.json failed, because in that case loadAllConfigs returned before loading it
        // and its cache is stale.
        return !FAILED_CONFIGS.contains(config) && !FAILED_CONFIGS.contains(DAMAGE_TYPES_FILE);
    }
    /**
     * Each entry is also logged. Any entry makes hasMigrationOccurred return true, which the
     * reload reply reports together with the backup folder.
     */
    private static void logMigration(String msg) {
        MIGRATION_LOG.add(msg);
        DamageOverhaulMod.LOGGER.info("[ConfigMigration] {}", msg);
    }
    /** 返回迁移日志的副本 */
    public static List<String> getMigrationLog() { return new ArrayList<>(MIGRATION_LOG); }
    /** 迁移日志是否非空 */
    public static boolean hasMigrationOccurred() { return !MIGRATION_LOG.isEmpty(); }
    /**
     * 迁移时间戳 — 用于备份目录命名。
     */
    private static String migrationTimestamp = "";

    // ==================== 备份根目录（迁移时按时间戳建子目录） ====================
    /**
     * 备份根目录。
     */
    private static final Path BACKUP_DIR = CONFIG_PATH.resolve("backups");
    // ======== 默认实体抗性（按实体路径索引） ========
    // 默认实体抗性：实体路径 -> {伤害类型 -> 值}
    private static final Map<String, Map<String, Float>> DEFAULT_ENTITY_RESISTANCES = new HashMap<>();
    // 默认徒手伤害分布：实体路径 -> {伤害类型 -> 值}
    private static final Map<String, Map<String, Float>> DEFAULT_UNARMED_DISTRIBUTIONS = new HashMap<>();
    static {
        // Each listed entity gets only the listed shares; for example, creeper splits 0.5 fire and
        // 0.5 blunt. Entities not listed receive blunt 1.0 when their unarmed entry is first
        // created.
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
    /**
     * An entry with this item id is dropped from the external charm cache on load and logged. The
     * log growth triggers a rewrite, so the next save leaves the entry out.
     */
    private static final String EXTERNAL_CHARM_EXAMPLE_ID = "example_mod:example_charm";
    /**
     * Schema numbers separate from CONFIG_SCHEMA_VERSION: the projectile strike, display and
     * projectile item map files are versioned on their own and compared against these.
     */
    private static final int PROJ_STRIKE_SCHEMA = 1;
    private static final int DISPLAY_SCHEMA = 2;
    private static final int PROJ_ITEM_MAP_SCHEMA = 2;

    /**
     * 魔力修复缓存条目
     */
    public static class ManaRepairEntry {
        /**
         * The per-item switch; an absent key in the file means false.
         */
        public boolean enabled;
        /**
         * Defaults to defaultManaPerDurability when the item entry omits mana_per_durability.
         */
        public int manaPerDurability;
        public ManaRepairEntry(boolean enabled, int manaPerDurability) {
            this.enabled = enabled;
            this.manaPerDurability = manaPerDurability;
        }
    }
    /**
     * 覆盖写入前，备份原文件到备份目录下本次迁移的时间戳子目录。
     */
    private static void backupBeforeSave(Path configFile, String reason) {
        // Every failure is caught and only logged, so the caller's save still runs even when no
        // backup was made.
        try {
            // Nothing is backed up for a file that does not exist yet.
            if (!Files.exists(configFile)) return;
            // BACKED_UP.add returns false when this file was already copied during the current
            // load. A second save therefore keeps the backup of the untouched original instead of
            // overwriting it with an already migrated version.
            if (!BACKED_UP.add(configFile)) return; // 本次加载已备份过：保留改写前的原文件
            if (!Files.exists(BACKUP_DIR)) Files.createDirectories(BACKUP_DIR);
            // The subfolder is named by migrationTimestamp and is shared by every backup made in
            // one load.
            Path sessionDir = BACKUP_DIR.resolve(migrationTimestamp);
            if (!Files.exists(sessionDir)) Files.createDirectories(sessionDir);
            Path backup = sessionDir.resolve(configFile.getFileName().toString());
            // REPLACE_EXISTING lets a later load that reuses the same timestamp overwrite the
            // earlier copy instead of failing.
            Files.copy(configFile, backup, StandardCopyOption.REPLACE_EXISTING);
            DamageOverhaulMod.LOGGER.info("[ConfigMigration] Backed up {} (reason: {})", configFile.getFileName(), reason);
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.warn("[ConfigMigration] Failed to backup {}: {}", configFile.getFileName(), e.getMessage());
        }
    }
    /**
     * 检查必需字段是否存在，缺失则记录日志并返回 true（调用方应立即回写）。
     */
    private static boolean checkFieldExists(JsonObject root, String field, String configFile, Object defaultValue) {
        // Only reports absence: the caller computes the default itself when it reads the field,
        // and defaultValue is used solely in the log text.
        if (!root.has(field)) {
            logMigration(configFile + ": 缺少字段 '" + field + "'，已使用默认值 " + defaultValue + " 并回写");
            return true;
        }
        return false;
    }
    /**
     * 检查 _schema_version 字段，缺失则视为 v1 并标记需要回写升级。
     * 返回 true 表示需要回写安全版本号。
     */
    private static boolean checkSchemaVersion(JsonObject root, String configFile) {
        // A missing version counts as version 1 and forces a rewrite. The savers stamp
        // CONFIG_SCHEMA_VERSION, so after that one save the file no longer triggers this check.
        if (!root.has("_schema_version")) {
            logMigration(configFile + ": 缺少 _schema_version，视为 v1，迁移到 v4");
            return true;
        }
        // A non-numeric value makes getAsInt throw, and the caller's catch turns that into a
        // failed config.
        int fileVersion = root.get("_schema_version").getAsInt();
        // Older versions request a rewrite, while equal or newer ones leave the file alone. For
        // example, 3 triggers a migration and 5 does not.
        if (fileVersion < CONFIG_SCHEMA_VERSION) {
            logMigration(configFile + ": _schema_version v" + fileVersion + " → v4");
            return true;
        }
        return false;
    }
    // ===== per-modid 文件夹配置 =====
    /**
     * 列出文件夹下所有 <modid>.json（不含 _meta.json），按文件名排序。
     * @param dir 文件夹根路径
     */
    private static List<Path> listModidJsonFiles(Path dir) {
        // A missing path or a plain file yields an empty list, which readFolderConfig and
        // migrateLegacyFileToFolder treat as a folder with no content.
        List<Path> files = new ArrayList<>();
        if (!Files.exists(dir) || !Files.isDirectory(dir)) return files;
        try (Stream<Path> stream = Files.list(dir)) {
            stream.forEach(p -> {
                String name = p.getFileName().toString();
                // _meta.json is excluded because it holds settings, not entries.
                if (name.endsWith(".json") && !name.equals("_meta.json")) files.add(p);
            });
        } catch (IOException e) {
            // A listing error is logged, and whatever files were gathered before it are still
            // sorted and returned.
            DamageOverhaulMod.LOGGER.warn("[FolderConfig] 列出 {} 失败: {}", dir, e.getMessage());
        }
        // Sorting by file name fixes the read order, which decides which duplicate key wins in
        // readFolderConfig.
        files.sort(Comparator.comparing(p -> p.getFileName().toString()));
        return files;
    }

    /** 将 items JsonObject 按 modid 分组，返回 SortedMap<modid, JsonObject>。 */
    private static SortedMap<String, JsonObject> groupItemsByNamespace(JsonObject items) {
        // The TreeMap keeps namespaces sorted, so both migration and writing produce files in a
        // stable order.
        SortedMap<String, JsonObject> grouped = new TreeMap<>();
        for (Map.Entry<String, JsonElement> e : items.entrySet()) {
            String key = e.getKey();
            String namespace = "default";
            // For example, "minecraft:iron_sword" groups under "minecraft". A key with no colon,
            // or one that starts with a colon, goes to the "default" group.
            int idx = key.indexOf(':');
            if (idx > 0) namespace = key.substring(0, idx);
            // Each group is a new JsonObject that holds the original keys and values unchanged.
            grouped.computeIfAbsent(namespace, k -> new JsonObject()).add(key, e.getValue());
        }
        return grouped;
    }

    /**
     * 将旧单文件格式迁移到文件夹格式：
     * 文件夹内写 _meta.json + 每个 modid 一个 <modid>.json，旧文件改名 .bak。
     *
     * @return true 如果执行了迁移
     */
    private static boolean migrateLegacyFileToFolder(Path legacyFile, Path dir, String configName, String itemsKey) {
        // Returns false when there is no legacy file. Callers ignore the result and read the
        // folder either way.
        if (!Files.exists(legacyFile)) return false;
        // Existing namespace files take precedence: the legacy file is left untouched and is never
        // merged in.
        if (!listModidJsonFiles(dir).isEmpty()) {
            DamageOverhaulMod.LOGGER.info("[FolderMigration] {} 文件夹已存在内容，跳过旧文件迁移: {}", configName, dir);
            return false;
        }
        try {
            if (!Files.exists(dir)) Files.createDirectories(dir);
            JsonObject root;
            try (Reader reader = new InputStreamReader(Files.newInputStream(legacyFile), StandardCharsets.UTF_8)) {
                // A parse error or a non-object root throws into the outer catch. Nothing is
                // renamed then, and the legacy file stays in place.
                root = JsonParser.parseReader(reader).getAsJsonObject();
            }
            // _meta.json: 所有非 itemsKey 的字段，_schema_version 提到顶部
            JsonObject meta = new JsonObject();
            JsonObject items = new JsonObject();
            for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                String k = e.getKey();
                // Only an object under itemsKey becomes the item set. A non-object value under
                // that key falls through to the else branch and is kept in meta.
                if (k.equals(itemsKey) && e.getValue().isJsonObject()) {
                    items = e.getValue().getAsJsonObject();
                } else if (!k.equals("_schema_version")) {
                    meta.add(k, e.getValue());
                }
            }
            JsonObject metaRoot = new JsonObject();
            // Stamping the current version up front keeps the freshly migrated folder from being
            // flagged as outdated on its first read.
            metaRoot.addProperty("_schema_version", CONFIG_SCHEMA_VERSION);
            for (Map.Entry<String, JsonElement> e : meta.entrySet()) metaRoot.add(e.getKey(), e.getValue());
            // 写 _meta.json
            Path metaPath = dir.resolve("_meta.json");
            try (Writer w = new OutputStreamWriter(Files.newOutputStream(metaPath), StandardCharsets.UTF_8)) {
                GSON.toJson(metaRoot, w);
            }
            // 写 per-modid 文件
            SortedMap<String, JsonObject> grouped = groupItemsByNamespace(items);
            for (Map.Entry<String, JsonObject> e : grouped.entrySet()) {
                JsonObject fileRoot = new JsonObject();
                fileRoot.addProperty("_schema_version", CONFIG_SCHEMA_VERSION);
                fileRoot.add(itemsKey, e.getValue());
                // One file per namespace; for example, items keyed minecraft:... go to
                // minecraft.json and keys without a namespace go to default.json.
                Path p = dir.resolve(e.getKey() + ".json");
                try (Writer w = new OutputStreamWriter(Files.newOutputStream(p), StandardCharsets.UTF_8)) {
                    GSON.toJson(fileRoot, w);
                }
            }
            // 旧文件改名 .bak
            Path bakPath = legacyFile.resolveSibling(legacyFile.getFileName().toString() + ".bak");
            // The rename comes after all writes, so the .bak file appears only once the folder has
            // been written. REPLACE_EXISTING overwrites an older .bak of the same name.
            Files.move(legacyFile, bakPath, StandardCopyOption.REPLACE_EXISTING);
            logMigration(configName + ": 旧单文件已迁移到文件夹结构（_meta.json + " + grouped.size() + " 个 per-modid 文件），旧文件改名 .bak");
            return true;
        } catch (Exception e) {
            // Errors are logged with the stack trace, and the load continues from whatever the
            // folder holds.
            DamageOverhaulMod.LOGGER.error("[FolderMigration] 迁移 {} 失败", configName, e);
            return false;
        }
    }

    /**
     * 读取文件夹下所有 per-modid 文件 + _meta.json 合并为单 JsonObject。
     * 同名 key 取第一个出现的，并记录迁移日志。
     * @param dir 配置文件夹
     * @param itemsKey 条目所在的 key
     * @param configName 日志前缀
     * @return [meta, items]；若文件夹不存在或无文件，返回空结构
     * @throws IllegalStateException 任一文件读取失败（调用方记录错误，不回写，缓存保持原值）
     */
    private static JsonObject[] readFolderConfig(Path dir, String itemsKey, String configName) {
        // Both results start empty, so a missing folder reads as no meta and no items, which the
        // loaders treat as first creation.
        JsonObject meta = new JsonObject();
        JsonObject items = new JsonObject();
        if (!Files.exists(dir) || !Files.isDirectory(dir)) return new JsonObject[]{ meta, items };
        // 读 _meta.json
        Path metaPath = dir.resolve("_meta.json");
        if (Files.exists(metaPath)) {
            try (Reader r = new InputStreamReader(Files.newInputStream(metaPath), StandardCharsets.UTF_8)) {
                meta = JsonParser.parseReader(r).getAsJsonObject();
            } catch (Exception e) {
                // Any read or parse failure aborts with IllegalStateException. The loaders catch
                // it before clearing their cache, so the previously cached values survive.
                throw new IllegalStateException("[FolderConfig] 读取 " + metaPath + " 失败: " + e.getMessage(), e);
            }
        }
        // 遍历所有 <modid>.json
        for (Path p : listModidJsonFiles(dir)) {
            try (Reader r = new InputStreamReader(Files.newInputStream(p), StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(r).getAsJsonObject();
                // A file without an object under itemsKey contributes nothing and is not reported.
                if (root.has(itemsKey) && root.get(itemsKey).isJsonObject()) {
                    for (Map.Entry<String, JsonElement> e : root.getAsJsonObject(itemsKey).entrySet()) {
                        // The first occurrence wins, in file-name order. If a.json and
                        // minecraft.json both define minecraft:stick, the entry from a.json is
                        // kept and the one from minecraft.json is logged.
                        if (!items.has(e.getKey())) {
                            items.add(e.getKey(), e.getValue());
                        } else {
                            logMigration(configName + ": " + p.getFileName() + " 中 '" + e.getKey() + "' 重复，保留第一条");
                        }
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("[FolderConfig] 读取 " + p + " 失败: " + e.getMessage(), e);
            }
        }
        return new JsonObject[]{ meta, items };
    }

    /**
     * 把 meta + items 写回文件夹：先写 _meta.json，再清空现有 modid 文件，最后每 modid 写一个。
     */
    private static void writeFolderConfig(Path dir, JsonObject meta, JsonObject items, String itemsKey, String configName) {
        try {
            if (!Files.exists(dir)) Files.createDirectories(dir);
            // 写 _meta.json
            Path metaPath = dir.resolve("_meta.json");
            // meta is written exactly as given, so callers must put _schema_version and every
            // setting into it themselves.
            try (Writer w = new OutputStreamWriter(Files.newOutputStream(metaPath), StandardCharsets.UTF_8)) {
                GSON.toJson(meta, w);
            }
            // 删除旧 modid 文件
            for (Path p : listModidJsonFiles(dir)) {
                // Delete errors are ignored. A file that could not be removed but is rewritten
                // below is simply overwritten.
                try { Files.deleteIfExists(p); } catch (Exception ignored) {}
            }
            // 写新的
            SortedMap<String, JsonObject> grouped = groupItemsByNamespace(items);
            for (Map.Entry<String, JsonObject> e : grouped.entrySet()) {
                JsonObject fileRoot = new JsonObject();
                // Each namespace file carries its own version stamp next to the entries.
                fileRoot.addProperty("_schema_version", CONFIG_SCHEMA_VERSION);
                fileRoot.add(itemsKey, e.getValue());
                Path p = dir.resolve(e.getKey() + ".json");
                try (Writer w = new OutputStreamWriter(Files.newOutputStream(p), StandardCharsets.UTF_8)) {
                    GSON.toJson(fileRoot, w);
                }
            }
        } catch (Exception e) {
            // Write failures are only logged; nothing is added to FAILED_CONFIGS, so later runtime
            // saves still try to write.
            DamageOverhaulMod.LOGGER.error("[FolderConfig] 写入 {} 失败: {}", configName, e.getMessage());
        }
    }

    private static void putDefaultResistance(String entityPath, String damageType, float value) {
        DEFAULT_ENTITY_RESISTANCES.computeIfAbsent(entityPath, k -> new HashMap<>())
                .put(damageType, value);
    }

    /**
     * Keyed by entity path only, so an entry such as "spider" applies to an entity with that path
     * in any namespace.
     */
    private static void putDefaultUnarmed(String entityPath, String damageType, float value) {
        DEFAULT_UNARMED_DISTRIBUTIONS.computeIfAbsent(entityPath, k -> new HashMap<>())
                .put(damageType, value);
    }

    // ===== 服务器事件回调 =====
    /**
     * 服务器启动时触发，获取世界引用用于扫描。
     */
    public static void onServerStarting(ServerStartingEvent event) {
        // scanLevel must be set before loadAllConfigs runs, because the projectile, curios,
        // scaling, guard break and toughness scans skip themselves while it is null. The registry
        // sync runs after loading so that it works from the rules read from disk.
        scanLevel = event.getServer().m_129783_();
        // 加载所有配置
        loadAllConfigs();
        // 与注册表同步伤害类型映射
        syncDamageTypeMappingsWithRegistry(event.getServer());
    }

    // ===== /damageoverhaul 命令 =====
    /**
     * 注册 /damageoverhaul 的 reload、migrate、status、migrations 子命令。
     * status：显示当前加载状态摘要。
     * migrations：显示上次加载执行的自动迁移。
     */
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // reload 与 migrate 共用执行方法，migrate 传 true。
        dispatcher.register(Commands.m_82127_("damageoverhaul")
                .requires(src -> src.m_6761_(2)) // 需要 OP 等级 2
                .then(Commands.m_82127_("reload")
                        .executes(ctx -> {
                            // reload and migrate run the same work. The flag only changes the
                            // reply text and adds the up-to-date message when nothing migrated.
                            return executeReload(ctx, false);
                        }))
                .then(Commands.m_82127_("migrate")
                        .executes(ctx -> {
                            return executeReload(ctx, true);
                        }))
                .then(Commands.m_82127_("status")
                        .executes(ctx -> {
                            // 生成详细状态文本
                            int projTotal = PROJECTILE_CACHE.size();
                            // Override entries list the source they actually use, the opposite of
                            // rangedDamageSource, matching getRangedDamageSourceForProjectile.
                            int projFollow = 0, projOverride = 0;
                            StringBuilder overrideList = new StringBuilder();
                            for (Map.Entry<ResourceLocation, ProjectileConfig> e : PROJECTILE_CACHE.entrySet()) {
                                if (e.getValue().followDefault) {
                                    projFollow++;
                                } else {
                                    projOverride++;
                                    // For example, with a global source of "projectile", an entry
                                    // with followDefault false is listed as using weapon.
                                    String actual = "weapon".equals(rangedDamageSource) ? "projectile" : "weapon";
                                    overrideList.append("\n    - ").append(e.getKey()).append(" (拒绝默认→").append(actual).append(")");
                                }
                            }
                            // The per-entry list is appended only when at least one projectile
                            // rejects the default.
                            String projSummary = projTotal + " 个射弹 (遵循默认: " + projFollow + ", 拒绝默认: " + projOverride + ")" + (projOverride > 0 ? overrideList : "");
                            // 射弹替换摘要
                            int replaceCount = 0;
                            StringBuilder replaceList = new StringBuilder();
                            for (Map.Entry<ResourceLocation, ProjectileItemMapping> e : PROJ_ITEM_MAP.entrySet()) {
                                if (e.getValue().replaceEntity) {
                                    replaceCount++;
                                    replaceList.append("\n    - ").append(e.getKey()).append(" → ").append(e.getValue().entityId);
                                }
                            }
                            // Counts only the mappings with replaceEntity set, and states whether
                            // dangerous replacement is allowed.
                            String replaceSummary = (allowDangerousReplace ? "允许" : "禁止") + " (映射: " + PROJ_ITEM_MAP.size() + ", 替换实体: " + replaceCount + ")" + (replaceCount > 0 ? replaceList : "");
                            // 已注册附魔数量
                            int protectCount = ModEnchantments.PROTECTION_ENCHANTMENTS.size();
                            // The enchantment counts come from the ModEnchantments lists; the text
                            // pairs them with maxEnchantLevel.
                            int strikeCount = ModEnchantments.STRIKE_ENCHANTMENTS.size();
                            int projStrikeCount = ModEnchantments.PROJECTILE_STRIKE_ENCHANTMENTS.size();
                            ctx.getSource().m_288197_(
                                    () -> Component.m_237113_("[DamageOverhaul] 状态:\n"
                                                    + "  伤害类型 (" + damageTypes.size() + "): " + damageTypes + "\n"
                                                    + "  已注册附魔: 抗性x" + protectCount + ", 武器打击x" + strikeCount + ", 射弹打击x" + projStrikeCount + " (等级上限: " + maxEnchantLevel + ")\n"
                                                    + "  药水效果: " + (mobEffectsEnabled ? "启用" : "禁用") + " (" + MOB_EFFECT_CACHE.size() + " 类型 x 4效果: 抗性±/伤害±)\n"
                                                    + "  装备补正: 武器=" + (weaponScalingEnabled ? "启用" : "禁用") + " (" + WEAPON_SCALING_CACHE.size() + " 件), 盔甲=" + (armorScalingEnabled ? "启用" : "禁用") + " (" + ARMOR_SCALING_CACHE.size() + " 件), 能力列=" + scalingAttributes.size() + ", more_attributes=" + (MoreAttributesBridge.isPresent() ? "已装载(外部源)" : "未装载") + ", 内部属性=" + (MoreAttributesBridge.isPresent() ? "休眠" : (internalAttributesEnabled ? "启用(" + INTERNAL_ATTRIBUTES.size() + "能力)" : "禁用")) + "\n"
                                                    + "  弹开机制: " + (deflectionEnabled ? "启用" : "禁用") + " (X=" + deflectionX + ", Z=" + deflectionZ + ")\n"
                                                    + "  弹开影响类型: " + deflectionAffectedTypes + "\n"
                                                    + "  远程伤害全局默认来源: " + rangedDamageSource + " (weapon=武器分布, projectile=射弹分布)\n"
                                                    + "  射弹配置: " + projSummary + "\n"
                                                    + "  射弹替换: " + replaceSummary + "\n"
                                                    + "  魔力修复: " + (manaRepairEnabled ? "启用" : "禁用") + " (静态: " + (staticRepairEnabled ? "开" : "关") + ", 间隔: " + staticRepairInterval + "t, 每次: " + staticRepairPerTick + "点)\n"
                                                    + "  自家饰品: " + CHARM_CACHE.size() + " 个\n"
                                                    + "  第三方饰品加成: " + (externalCharmsEnabled ? "启用" : "禁用") + " (条目: " + EXTERNAL_CHARM_CACHE.size() + ", 启动扫描: " + (externalCharmsAutoScan ? "开" : "关") + ", 装备时补扫: 开)\n"
                                                    + "  配置架构版本: v4\n"
                                                    + "  调试日志: " + (debugLoggingEnabled ? "开启（排查配置时使用，会刷屏）" : "关闭")),
                                    false);
                            // The value 1 is the command's success result.
                            return 1;
                        }))
                .then(Commands.m_82127_("migrations")
                        .executes(ctx -> {
                            // MIGRATION_LOG holds the entries of the last load plus anything
                            // appended since, because the registry sync and the learning methods
                            // (learnExternalCharms, addLearnedBlock, addLearnedWeapon) also log to
                            // it.
                            if (MIGRATION_LOG.isEmpty()) {
                                ctx.getSource().m_288197_(
                                        () -> Component.m_237113_("[DamageOverhaul] 上次加载未执行任何自动迁移。"),
                                        false);
                            } else {
                                StringBuilder sb = new StringBuilder();
                                sb.append("[DamageOverhaul] 上次加载执行了 ").append(MIGRATION_LOG.size()).append(" 项自动迁移:\n");
                                // Entries are numbered from 1 for display.
                                for (int i = 0; i < MIGRATION_LOG.size(); i++) {
                                    sb.append("  ").append(i + 1).append(". ").append(MIGRATION_LOG.get(i)).append("\n");
                                }
                                // The backup folder line is shown only when a timestamp exists. It
                                // names where backups of that load went, if any were made.
                                if (!migrationTimestamp.isEmpty()) {
                                    sb.append("备份目录: config/damageoverhaul/backups/").append(migrationTimestamp).append("/");
                                }
                                ctx.getSource().m_288197_(() -> Component.m_237113_(sb.toString()), false);
                            }
                            return 1;
                        })));
    }


    /**
     * Call order matters. Damage types come first because the other loaders filter and pad by
     * them. Weapons load before scaling and guard break, whose scans consult WEAPON_CACHE. The
     * ranged config loads before the projectile item map, whose auto-scan reads PROJECTILE_CACHE.
     */
    public static void loadAllConfigs() {
        resetMigrationLog();  // 每次加载开始时重置迁移日志
        loadOrCreateDamageTypes();
        // 伤害类型读取失败：其余配置不按默认类型读取和改写
        if (FAILED_CONFIGS.contains(DAMAGE_TYPES_FILE)) return;
        // Reached only when damage_types.json loaded; otherwise every other cache keeps its
        // previous contents.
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
        // Scaling reads MoreAttributesBridge for its ability columns. The internal attribute
        // config is loaded just before it.
        loadOrCreateScalingConfigs();
        loadOrCreateWeaponGuardBreakConfig();
        loadOrCreateArmorToughnessConfig();
        loadOrCreatePlayerConfig();
        loadOrCreateImpactEffectsConfig();
        // The summary names the backup folder of this load even when no file actually needed a
        // backup.
        if (hasMigrationOccurred()) {
            DamageOverhaulMod.LOGGER.info("[ConfigMigration] 本次加载共执行 {} 项自动迁移。备份目录: {}",
                MIGRATION_LOG.size(), BACKUP_DIR.resolve(migrationTimestamp));
        }
    }

    // ==================== 重载命令实现 ====================
    private static int executeReload(CommandContext<CommandSourceStack> ctx, boolean isMigrate) {
        // Any exception that escapes the reload is reported to the sender and logged, and the
        // command returns 0.
        try {
            // 重新加载所有 JSON 配置
            loadAllConfigs();
            // 与注册表同步伤害类型映射，返回新增数量
            int autoAdded = syncDamageTypeMappingsWithRegistry(ctx.getSource().m_81377_());
            // 向所有在线玩家同步新配置
            for (ServerPlayer player : ctx.getSource().m_81377_().m_6846_().m_11314_()) {
                // Each online player is sent the configuration after loading and the registry sync
                // have both finished.
                ModMessages.sendConfigToPlayer(player);
            }

            StringBuilder sb = new StringBuilder();
            if (isMigrate) {
                sb.append("[DamageOverhaul] 配置迁移检查完成。");
            } else {
                sb.append("[DamageOverhaul] 配置已热重载并自动同步。");
            }
            // The summary counts are read from the caches after the reload, including the number
            // of mappings the registry scan just added.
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
                // Shown only when the log has entries; the same text appears for reload and
                // migrate.
                sb.append("\n§e[迁移] 本次共执行 ").append(MIGRATION_LOG.size()).append(" 项自动修改，原配置已备份到 config/damageoverhaul/backups/")
                  .append(migrationTimestamp).append("/");
                sb.append("\n§e[迁移] 输入 /damageoverhaul migrations 查看详细迁移日志。");
            } else if (isMigrate) {
                // A migrate run with no log entries reports that every file is current.
                sb.append("\n§a所有配置文件均为最新版本，无需迁移。");
            }

            // The reply is sent before the failure check, so the summary appears even when some
            // files failed.
            ctx.getSource().m_288197_(() -> Component.m_237113_(sb.toString()), true);
            // Any failed file makes the command return 0 and names the failed paths relative to
            // the config folder.
            if (!FAILED_CONFIGS.isEmpty()) {
                ctx.getSource().m_81352_(Component.m_237113_("[DamageOverhaul] 以下配置读取失败，原文件未改写（详见日志）: "
                        + FAILED_CONFIGS.stream().map(p -> CONFIG_PATH.relativize(p).toString()).toList()));
                return 0;
            }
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
            // The config folder is created here because this loader runs first.
            if (!Files.exists(CONFIG_PATH)) Files.createDirectories(CONFIG_PATH);

            // When the file is missing, the defaults are put in memory and written at once, with
            // no backup since there is nothing to back up.
            if (!Files.exists(DAMAGE_TYPES_FILE)) {
                damageTypes = new ArrayList<>(DEFAULT_DAMAGE_TYPES);
                maxEnchantLevel = DEFAULT_MAX_ENCHANT_LEVEL;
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
                    // Clamped to at least 1; for example, 0 or -5 in the file become 1.
                    maxEnchantLevel = Math.max(1, root.get("max_enchant_level").getAsInt());
                } else {
                    // 缺少字段，补写默认值
                    maxEnchantLevel = DEFAULT_MAX_ENCHANT_LEVEL;
                    logMigration("damage_types.json: 缺少 max_enchant_level 字段，已补写默认值 255（附魔等级上限解耦，允许超高级附魔按线性公式生效）");
                    needUpdate = true;
                }

                // The list is refilled in place on each load, so a reload drops types removed from
                // the file.
                damageTypes.clear();
                if (root.has("damage_types") && root.get("damage_types").isJsonArray()) {
                    for (JsonElement e : root.getAsJsonArray("damage_types")) {
                        // getAsString throws on a non-primitive element, which fails the whole
                        // file.
                        String name = e.getAsString();
                        // Empty names and repeats are skipped; for example, ["fire", "", "fire",
                        // "dark"] yields [fire, dark].
                        if (!name.isEmpty() && !damageTypes.contains(name)) damageTypes.add(name);
                    }
                }

                // 兜底: 列表为空 → 写入默认值
                if (damageTypes.isEmpty()) {
                    damageTypes = new ArrayList<>(DEFAULT_DAMAGE_TYPES);
                    logMigration("damage_types.json: 伤害类型列表为空，已重置为默认值");
                    needUpdate = true;
                }

                // One backup of the original is taken before the rewrite.
                if (needUpdate) {
                    backupBeforeSave(DAMAGE_TYPES_FILE, "damage types migration");
                    saveDamageTypes();
                }
            }

            DamageOverhaulMod.LOGGER.info("Loaded damage types: {}", damageTypes);
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.error("Failed to load damage types config", e);
            // Marking this file failed makes loadAllConfigs stop and loadedFine report false for
            // every config.
            FAILED_CONFIGS.add(DAMAGE_TYPES_FILE);
            // The defaults are placed in memory, but the file itself is not rewritten.
            damageTypes = new ArrayList<>(DEFAULT_DAMAGE_TYPES);
        }
    }

    /**
     * Writes _schema_version, an explanatory comment key, max_enchant_level and the list. Write
     * errors are only logged and do not mark the file failed.
     */
    private static void saveDamageTypes() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", CONFIG_SCHEMA_VERSION);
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
                // When the file is missing, the inference rules and mappings come from code
                // defaults and are written at once.
                applyDefaultAutoInferRules();
                generateDefaultMappings();
                DamageOverhaulMod.LOGGER.info("Generated default damage type mappings: {}", MAPPINGS_FILE);
                return;
            }

            try (Reader reader = new InputStreamReader(Files.newInputStream(MAPPINGS_FILE), StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                // Null when the key is absent, which the mapping loop handles. A non-object value
                // there throws and fails the file.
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
                // An object replaces the default rules completely and keeps the file's key order,
                // which sets the rule priority.
                if (root.has("auto_infer_rules") && root.get("auto_infer_rules").isJsonObject()) {
                    // 对象格式: 从配置文件加载
                    AUTO_INFER_RULES.clear();
                    JsonObject rules = root.getAsJsonObject("auto_infer_rules");
                    for (Map.Entry<String, JsonElement> e : rules.entrySet()) {
                        // Rule values must be strings; other element types make getAsString throw
                        // and fail the file.
                        AUTO_INFER_RULES.put(e.getKey(), e.getValue().getAsString());
                    }
                } else {
                    // 非对象格式或缺失 → 写入代码默认值
                    needUpdate = true;
                }

                // ---- 加载伤害类型映射：String vs 分布对象 ----
                DAMAGE_TYPE_MAPPINGS.clear();
                // The map was cleared just above, so keys removed from the file vanish on reload.
                if (mappings != null) {
                    for (Map.Entry<String, JsonElement> entry : mappings.entrySet()) {
                        String key = entry.getKey();
                        JsonElement val = entry.getValue();
                        Map<String, Float> dist = new LinkedHashMap<>();

                        // A string value is shorthand for one target at ratio 1.0; for example,
                        // "minecraft:lava": "fire" becomes {fire=1.0}.
                        if (val.isJsonPrimitive()) {
                            // String（单一 1.0 映射的保存格式）→ {typeName: 1.0}
                            String typeName = val.getAsString();
                            // A target not in damageTypes drops the whole key and forces a rewrite
                            // that leaves it out.
                            if (!damageTypes.contains(typeName)) {
                                DamageOverhaulMod.LOGGER.warn("Mapping '{}' -> '{}': target type not in damage_types, skipped.", key, typeName);
                                logMigration("damage_type_mappings.json: 映射 " + key + " -> " + typeName + " 的目标伤害类型不存在，已跳过");
                                needUpdate = true;
                                continue;
                            }
                            dist.put(typeName, 1.0f);
                        } else if (val.isJsonObject()) {
                            // 新版 object → 遍历所有子类型
                            JsonObject obj = val.getAsJsonObject();
                            for (Map.Entry<String, JsonElement> distEntry : obj.entrySet()) {
                                String typeName = distEntry.getKey();
                                // A non-numeric ratio throws and fails the file.
                                float ratio = distEntry.getValue().getAsFloat();
                                // Unknown sub-types are dropped one at a time; the rest of the
                                // split stays.
                                if (!damageTypes.contains(typeName)) {
                                    DamageOverhaulMod.LOGGER.warn("Mapping '{}' sub-type '{}': not in damage_types, skipped.", key, typeName);
                                    logMigration("damage_type_mappings.json: 映射 " + key + " 的子类型 " + typeName + " 不存在，已跳过");
                                    needUpdate = true;
                                    continue;
                                }
                                // Zero or negative ratios are dropped without forcing a rewrite on
                                // their own; for example, {fire:0.5, blunt:0} keeps only fire.
                                if (ratio <= 0) continue; // 比例 ≤ 0 跳过
                                dist.put(typeName, ratio);
                            }
                        }

                        // A key whose targets were all dropped is not stored at all.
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

                // Only needUpdate triggers a save, after one backup of the original file.
                if (needUpdate) {
                    backupBeforeSave(MAPPINGS_FILE, "mappings migration");
                    saveMappingsConfig();
                }
                DamageOverhaulMod.LOGGER.info("Loaded {} damage type mappings.", DAMAGE_TYPE_MAPPINGS.size());
            }
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.error("Failed to load damage type mappings", e);
            FAILED_CONFIGS.add(MAPPINGS_FILE);
        }
    }

    // ==================== 默认伤害类型映射 ====================

    private static void applyDefaultAutoInferRules() {
        // Resets both the rule table and the enabled flag. Tag rules are listed before "*", and
        // their order sets the match priority.
        AUTO_INFER_RULES.clear();
        AUTO_INFER_RULES.put("#minecraft:is_fire", "fire");
        AUTO_INFER_RULES.put("#minecraft:is_lightning", "lightning");
        AUTO_INFER_RULES.put("#minecraft:is_explosion", "blunt");
        AUTO_INFER_RULES.put("#minecraft:is_fall", "blunt");
        AUTO_INFER_RULES.put("#minecraft:is_drowning", "blunt");
        AUTO_INFER_RULES.put("#minecraft:is_freezing", "magic");
        AUTO_INFER_RULES.put("#minecraft:is_projectile", "piercing");
        // The fallback for damage types that match no tag rule.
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
        // Expects alternating name/number pairs; for example, mixedDist("fire", 0.5f, "magic",
        // 0.5) gives {fire=0.5, magic=0.5}. Number accepts any numeric boxing, and an odd argument
        // count throws when the missing value is read.
        for (int i = 0; i < pairs.length; i += 2) {
            m.put((String) pairs[i], ((Number) pairs[i + 1]).floatValue());
        }
        return m;
    }

    // 默认伤害类型映射
    private static Map<String, Map<String, Float>> getDefaultMappings() {
        // Tag keys start with "#" and the rest are exact source ids. getMappedDamageDistribution
        // checks exact ids before any tag, so a tag entry never overrides an exact one.
        Map<String, Map<String, Float>> m = new LinkedHashMap<>();
        // 伤害类型标签
        m.put("#minecraft:is_fire", singleDist("fire"));
        m.put("#minecraft:is_lightning", singleDist("lightning"));
        m.put("#minecraft:is_drowning", singleDist("blunt"));
        m.put("#minecraft:is_freezing", singleDist("magic"));
        m.put("#minecraft:is_fall", singleDist("blunt"));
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

    /**
     * Targets outside damageTypes are filtered out, and a key left with no target is skipped; for
     * example, without "dark" the wither mappings disappear.
     */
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

    // ======== 映射配置 damage_type_mappings.json ========
    private static void saveMappingsConfig() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", CONFIG_SCHEMA_VERSION);
        root.addProperty("auto_infer_enabled", autoInferEnabled);
        JsonObject rules = new JsonObject();
        for (Map.Entry<String, String> e : AUTO_INFER_RULES.entrySet()) {
            rules.addProperty(e.getKey(), e.getValue());
        }
        root.add("auto_infer_rules", rules);
        JsonObject map = new JsonObject();
        for (Map.Entry<String, Map<String, Float>> e : DAMAGE_TYPE_MAPPINGS.entrySet()) {
            Map<String, Float> dist = e.getValue();
            // A single-target map whose ratio is exactly 1.0 is written as a plain string; for
            // example, {fire=1.0} becomes "fire". Any other single ratio, such as {fire=0.5},
            // stays an object.
            if (dist.size() == 1) {
                // 单一映射：比例为 1.0 时直接写成字符串
                Map.Entry<String, Float> single = dist.entrySet().iterator().next();
                // Exact float equality works here because 1.0f read from either the string or the
                // object form compares equal.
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
        // Returns the type with the largest ratio, or null when no mapping applies.
        Map<String, Float> dist = getMappedDamageDistribution(source);
        if (dist == null || dist.isEmpty()) return null;
        String dominant = null;
        float maxRatio = -1f;
        for (Map.Entry<String, Float> e : dist.entrySet()) {
            // Strict > keeps the first of equal ratios; for example, {void=0.5, plasma=0.5} yields
            // void.
            if (e.getValue() > maxRatio) {
                maxRatio = e.getValue();
                dominant = e.getKey();
            }
        }
        return dominant;
    }

    /** 返回完整映射分布（精确匹配 → 标签匹配 → null） */
    public static Map<String, Float> getMappedDamageDistribution(DamageSource source) {
        // Resolves the source's type id through the Optional chain. It is null when that Optional
        // is empty, and then only tag keys can match.
        ResourceLocation typeId = source.m_269150_()
                .m_203543_().map(k -> k.m_135782_()).orElse(null);
        if (typeId != null) {
            // An exact id match wins over every tag entry.
            Map<String, Float> mapped = DAMAGE_TYPE_MAPPINGS.get(typeId.toString());
            if (mapped != null) return mapped;
        }
        // 标签匹配：以 # 前缀的 key 视为伤害类型标签
        for (Map.Entry<String, Map<String, Float>> entry : DAMAGE_TYPE_MAPPINGS.entrySet()) {
            String key = entry.getKey();
            if (!key.startsWith("#")) continue;
            // Splits the key into namespace and path; for example, "#minecraft:is_fire" gives
            // [minecraft, is_fire]. "#is_fire" has no colon, yields one part and is skipped.
            String[] parts = key.substring(1).split(":", 2);
            if (parts.length != 2) continue;
            // A TagKey is built on each lookup for each tag key.
            TagKey<DamageType> tag =
                    TagKey.m_203882_(Registries.f_268580_, new ResourceLocation(parts[0], parts[1]));
            if (source.m_269533_(tag)) return entry.getValue();
        }
        // Null means neither an exact id nor any tag matched.
        return null;
    }

    /** 供调试使用 */
    public static Map<String, Map<String, Float>> getDamageTypeMappings() {
        // Returns the live map, so callers see later reload changes and can also modify it.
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
        // Works on the mappings and rules already loaded, so it must run after loadAllConfigs. It
        // returns how many keys it added.
        int added = 0;
        try {
            // With inference disabled, the scan is skipped entirely and 0 is reported.
            if (!autoInferEnabled) return 0;

            var registry = server.m_206579_().m_175515_(Registries.f_268580_);

            // 预解析规则标签，避免重复构建
            List<Map.Entry<TagKey<DamageType>, String>> tagRules = new ArrayList<>();
            String fallbackType = null;

            // The rules are parsed once per call: "*" sets the fallback, each "#ns:path" key
            // becomes a TagKey in rule order, and malformed keys or keys of any other form are
            // ignored.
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

            // Every damage type holder in the server's registry is visited.
            for (var holder : registry.m_203611_().toList()) {
                ResourceLocation typeId = holder.m_203543_()
                        .map(k -> k.m_135782_()).orElse(null);
                if (typeId == null) continue;

                // Existing keys, including hand-edited ones, are never touched.
                String key = typeId.toString();
                // 已有映射，跳过
                if (DAMAGE_TYPE_MAPPINGS.containsKey(key)) continue;

                // 按优先级推断目标类型
                String inferred = null;
                // The first matching tag rule wins; for example, with the defaults a type tagged
                // both is_fire and is_projectile gets fire.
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
                    // Only targets present in damageTypes are used. If blunt were removed, for
                    // example, untagged new types would stay unmapped instead of falling back.
                    Map<String, Float> dist = new LinkedHashMap<>();
                    dist.put(inferred, 1.0f);
                    DAMAGE_TYPE_MAPPINGS.put(key, dist);
                    logMigration("damage_type_mappings.json: 自动扫描新增 " + key + " → " + inferred
                            + (holder.m_203616_().findAny().isPresent() ? " (标签推断)" : " (无标签，兜底)"));
                    // Counts only newly written keys, which is also the command's reported
                    // auto-add number.
                    added++;
                }
            }

            if (added > 0) {
                // The file is rewritten only when its last read succeeded, and it is backed up
                // first; the additions stay in memory either way.
                if (loadedFine(MAPPINGS_FILE)) { // 上次读取失败时不回写
                    backupBeforeSave(MAPPINGS_FILE, "auto scan damage types");
                    saveMappingsConfig();
                }
                DamageOverhaulMod.LOGGER.info("[AutoInfer] 扫描注册表共 {} 个伤害类型，新增 {} 条自动映射",
                        registry.m_13562_(), added);
            } else {
                DamageOverhaulMod.LOGGER.info("[AutoInfer] 扫描注册表共 {} 个伤害类型，无缺失映射", registry.m_13562_());
            }
        } catch (Exception e) {
            // An exception ends the scan, but the keys added before it remain in memory and are
            // still counted in the return value.
            DamageOverhaulMod.LOGGER.error("[AutoInfer] 自动扫描伤害类型注册表失败", e);
        }
        return added;
    }


    // ======== 实体抗性配置 entity_resistances.json ========
    private static void loadOrCreateResistanceConfig() {
        // The legacy file is migrated first so that its entries are read from the folder below.
        try {
            // 一次性迁移：旧版单文件 → 新版文件夹
            migrateLegacyFileToFolder(ENTITY_RESISTANCES_LEGACY, ENTITY_RESISTANCES_DIR,
                    "entity_resistances", "entity_resistances");

            // 读取文件夹中的配置
            JsonObject[] result = readFolderConfig(ENTITY_RESISTANCES_DIR,
                    "entity_resistances", "entity_resistances");
            // meta holds _meta.json; the entries are merged from every namespace file.
            JsonObject meta = result[0];
            JsonObject entities = result[1];

            // The cache is cleared only after a successful read, so a read failure leaves the
            // previous entries in place.
            RESISTANCE_CACHE.clear();
            boolean needUpdate = false;
            // Both parts empty means a new or empty folder, which is filled from the registry
            // instead of being read.
            boolean firstCreate = meta.size() == 0 && entities.size() == 0;

            if (firstCreate) {
                generateDefaultResistanceConfig();
                DamageOverhaulMod.LOGGER.info("Generated default resistance config folder: {}", ENTITY_RESISTANCES_DIR);
                return;
            }

            // 检查 schema 版本
            if (checkSchemaVersion(meta, "entity_resistances")) {
                // Only the version in _meta.json is checked; the namespace files get a fresh stamp
                // on any save.
                needUpdate = true;
            }

            // 加载已有记录
            if (entities != null) {
                for (Map.Entry<String, JsonElement> entry : entities.entrySet()) {
                    // An invalid id throws and fails the whole folder load.
                    ResourceLocation id = new ResourceLocation(entry.getKey());
                    JsonObject data = entry.getValue().getAsJsonObject();

                    String displayName = data.has("display_name")
                            ? data.get("display_name").getAsString() : id.m_135815_();
                    String translationKey = data.has("translation_key")
                            ? data.get("translation_key").getAsString() : "";

                    // A missing modifiers object reads as empty, so every type gets 0 below and
                    // the entry is marked for rewrite.
                    JsonObject modifiers = data.getAsJsonObject("modifiers");
                    if (modifiers == null) modifiers = new JsonObject();

                    // 清理已删除的类型
                    Set<String> toRemove = new HashSet<>();
                    for (String key : modifiers.keySet()) {
                        if (!damageTypes.contains(key)) toRemove.add(key);
                    }
                    // Extra keys are only logged here. They are dropped because the map below is
                    // built from damageTypes alone.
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

                    // Built from damageTypes only; for example, with [fire, dark] and a file
                    // holding {fire:0.3, void:1}, the result is {fire=0.3, dark=0}.
                    Map<String, Float> modifierMap = new HashMap<>();
                    for (String type : damageTypes) {
                        modifierMap.put(type, modifiers.has(type) ? modifiers.get(type).getAsFloat() : 0.0f);
                    }

                    EntityResistance er = new EntityResistance();
                    er.displayName = displayName;
                    er.translationKey = translationKey;
                    er.modifiers = modifierMap;
                    // Defaults to 0 when base_toughness is absent.
                    er.baseToughness = data.has("base_toughness") ? data.get("base_toughness").getAsFloat() : 0.0f;
                    // 免疫列表按字符串列表解析，重映射按 map 解析
                    er.immuneImpactEffects = readStringList(data, "immune_impact_effects");
                    // Both fields tolerate bad shapes: non-array or non-object values read as
                    // empty, and non-primitive elements are skipped.
                    er.impactEffectRemap = readStringMap(data, "impact_effect_remap");

                    // 旧版 base_impact_resistance 字段已不再使用，存在时重新写出配置
                    if (data.has("base_impact_resistance")) {
                        logMigration("entity_resistances: 实体 " + id + " 移除旧版 base_impact_resistance 字段（已改为 immune_impact_effects + impact_effect_remap）");
                        needUpdate = true;
                    }
                    // 补全新字段的默认值
                    if (!data.has("base_toughness")) needUpdate = true;
                    // Missing newer fields force a rewrite, so the saved entry shows them with
                    // their defaults.
                    if (!data.has("immune_impact_effects")) needUpdate = true;
                    if (!data.has("impact_effect_remap")) needUpdate = true;

                    RESISTANCE_CACHE.put(id, er);
                }
            }

            // 补充注册表中有而配置中缺失的实体
            for (EntityType<?> type : BuiltInRegistries.f_256780_) {
                // Registered entity types absent from the file are added, using
                // DEFAULT_ENTITY_RESISTANCES by path and 0 for anything not listed there.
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
            // Reports the merged count, including entities just added from the registry.
            DamageOverhaulMod.LOGGER.info("Loaded {} entity resistances.", RESISTANCE_CACHE.size());
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.error("Failed to load resistance config", e);
            // The folder path itself is recorded, which is what loadedFine and the reload reply
            // check.
            FAILED_CONFIGS.add(ENTITY_RESISTANCES_DIR);
        }
    }

    /**
     * Builds one entry per registered entity type and then writes the folder.
     */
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

    /**
     * Builds meta with only the version and writes every cached entity, with columns in
     * damageTypes order and 0 wherever a type is absent.
     */
    private static void saveResistanceConfig() {
        // 写入文件夹结构
        JsonObject meta = new JsonObject();
        meta.addProperty("_schema_version", CONFIG_SCHEMA_VERSION);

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
            JsonArray immune = new JsonArray();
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

            // Cleared only after the read succeeds, as in the resistance loader.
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
                // Read from _meta.json and kept there by saveWeaponConfig.
                autoLearnRangedWeapons = meta.get("auto_learn_ranged_weapons").getAsBoolean();
            } else {
                autoLearnRangedWeapons = true;
                needUpdate = true;
            }

            // 加载已有记录
            if (weapons != null) {
                for (Map.Entry<String, JsonElement> entry : weapons.entrySet()) {
                    // An invalid id throws and fails the folder load.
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

                    // The distribution is restricted to damageTypes, with missing types stored as
                    // 0.
                    Map<String, Float> distMap = new HashMap<>();
                    for (String type : damageTypes) {
                        distMap.put(type, dist.has(type) ? dist.get(type).getAsFloat() : 0.0f);
                    }

                    // Only the name and distribution are read here; guardBreak and impactEffect
                    // stay at their defaults for weapon entries.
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

                // Items with no default distribution are not added, such as items outside the tool
                // classes that have no attack damage.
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
            FAILED_CONFIGS.add(WEAPON_DISTRIBUTIONS_DIR);
        }
    }

    /**
     * Fills WEAPON_CACHE from the registry with one entry per item that
     * getDefaultWeaponDistribution accepts, then writes the folder.
     */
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

    // ==================== 武器配置 ====================

    private static void saveWeaponConfig() {
        // auto_learn_ranged_weapons is kept in meta so that it survives rewrites.
        JsonObject meta = new JsonObject();
        meta.addProperty("_schema_version", CONFIG_SCHEMA_VERSION);
        meta.addProperty("auto_learn_ranged_weapons", autoLearnRangedWeapons);

        JsonObject weaponMap = new JsonObject();
        for (Map.Entry<ResourceLocation, WeaponDistribution> entry : WEAPON_CACHE.entrySet()) {
            ResourceLocation id = entry.getKey();
            WeaponDistribution wd = entry.getValue();
            JsonObject weaponData = new JsonObject();
            weaponData.addProperty("display_name", wd.displayName);
            JsonObject dist = new JsonObject();
            for (String type : damageTypes) {
                dist.addProperty(type, wd.damageDistribution.getOrDefault(type, 0f));
            }
            weaponData.add("damage_distribution", dist);
            weaponMap.add(id.toString(), weaponData);
        }
        writeFolderConfig(WEAPON_DISTRIBUTIONS_DIR, meta, weaponMap, "weapon_distributions", "weapon_distributions");
    }

    // ==================== 方块配置 ====================

    private static void loadOrCreateBlockDistConfig() {
        try {
            // When the file is missing, the current cache and autoLearnBlockDamage are written as
            // they are, which on a first run is an empty table with learning on.
            if (!Files.exists(BLOCK_DIST_FILE)) {
                saveBlockDistConfig();
                DamageOverhaulMod.LOGGER.info("Generated default block distribution config: {}", BLOCK_DIST_FILE);
                return;
            }
            try (Reader reader = new InputStreamReader(Files.newInputStream(BLOCK_DIST_FILE), StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();

                BLOCK_DIST_CACHE.clear();
                boolean needUpdate = false;

                // 版本检查
                if (checkSchemaVersion(root, "block_distributions.json")) needUpdate = true;

                if (root.has("auto_learn_block_damage")) {
                    autoLearnBlockDamage = root.get("auto_learn_block_damage").getAsBoolean();
                } else {
                    autoLearnBlockDamage = true;
                    needUpdate = true;
                }

                if (root.has("block_distributions") && root.get("block_distributions").isJsonObject()) {
                    JsonObject blocks = root.getAsJsonObject("block_distributions");
                    for (Map.Entry<String, JsonElement> entry : blocks.entrySet()) {
                        // Each entry is parsed on its own. A bad id or shape is skipped without
                        // logging and disappears at the next save.
                        try {
                            ResourceLocation blockId = new ResourceLocation(entry.getKey());
                            JsonObject data = entry.getValue().getAsJsonObject();
                            BlockDistEntry bd = new BlockDistEntry();
                            // An absent use_default means true; only an explicit false switches
                            // the block to its custom split.
                            bd.useDefault = !data.has("use_default") || data.get("use_default").getAsBoolean();
                            if (data.has("damage_distribution") && data.get("damage_distribution").isJsonObject()) {
                                JsonObject dist = data.getAsJsonObject("damage_distribution");
                                // Padded to every damage type, with missing types stored as 0.
                                for (String type : damageTypes) {
                                    bd.damageDistribution.put(type, dist.has(type) ? dist.get(type).getAsFloat() : 0f);
                                }
                            } else {
                                for (String type : damageTypes) bd.damageDistribution.put(type, 0f);
                            }
                            BLOCK_DIST_CACHE.put(blockId, bd);
                        } catch (Exception ignored) {}
                    }
                }
                if (needUpdate) {
                    backupBeforeSave(BLOCK_DIST_FILE, "block distribution migration");
                    saveBlockDistConfig();
                }
                DamageOverhaulMod.LOGGER.info("Loaded {} block distributions.", BLOCK_DIST_CACHE.size());
            }
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.error("Failed to load block distribution config", e);
            FAILED_CONFIGS.add(BLOCK_DIST_FILE);
        }
    }

    /**
     * Each block entry is written with use_default and a full per-type distribution.
     */
    private static void saveBlockDistConfig() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", CONFIG_SCHEMA_VERSION);
        root.addProperty("auto_learn_block_damage", autoLearnBlockDamage);
        JsonObject blocks = new JsonObject();
        for (Map.Entry<ResourceLocation, BlockDistEntry> entry : BLOCK_DIST_CACHE.entrySet()) {
            JsonObject data = new JsonObject();
            data.addProperty("use_default", entry.getValue().useDefault);
            JsonObject dist = new JsonObject();
            for (String type : damageTypes) {
                dist.addProperty(type, entry.getValue().damageDistribution.getOrDefault(type, 0f));
            }
            data.add("damage_distribution", dist);
            blocks.add(entry.getKey().toString(), data);
        }
        root.add("block_distributions", blocks);
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(BLOCK_DIST_FILE), StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        } catch (IOException e) {
            DamageOverhaulMod.LOGGER.error("Failed to save block distribution config", e);
        }
    }

    /**
     * 自动学习并注册一个方块。
     * use_default=true 表示该方块"走源性默认分配"；玩家把它改为 false 并在
     * damage_distribution 中填写配比，即可让它接管默认映射。
     */
    public static boolean addLearnedBlock(ResourceLocation blockId) {
        // Returns false for null and for already known blocks, so each block is learned only once
        // per cache.
        if (blockId == null || BLOCK_DIST_CACHE.containsKey(blockId)) return false;
        BlockDistEntry bd = new BlockDistEntry();
        bd.useDefault = true;
        // An all-zero split; with useDefault true it has no effect until someone edits it.
        for (String type : damageTypes) bd.damageDistribution.put(type, 0f);
        BLOCK_DIST_CACHE.put(blockId, bd);

        // 记录迁移日志并立即保存到磁盘（上次读取失败时不回写）
        logMigration("block_distributions.json: 自动学习方块源性伤害方块 " + blockId
                + "（use_default=true；改为 false 并填写 damage_distribution 即可接管）");
        // Skipped when the file failed to read, so runtime learning never overwrites a file that
        // could not be parsed; the entry still lives in memory.
        if (loadedFine(BLOCK_DIST_FILE)) {
            backupBeforeSave(BLOCK_DIST_FILE, "auto learn block damage");
            saveBlockDistConfig();
        }
        DamageOverhaulMod.LOGGER.info("[BlockDist] 自动学习方块源性伤害方块: {}（use_default=true）", blockId);
        return true;
    }

    public static BlockDistEntry getBlockDistEntry(ResourceLocation blockId) {
        // Returns null for unknown blocks.
        return BLOCK_DIST_CACHE.getOrDefault(blockId, null);
    }

    public static boolean isAutoLearnBlockDamage() { return autoLearnBlockDamage; }

    // ==================== 武器默认值 ====================

    private static Map<String, Float> getDefaultWeaponDistribution(Item item) {
        // Returns null for unregistered items.
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(item);
        if (id == null) return null;

        // Tools and weapons are recognised by class. Any other item counts only if its main-hand
        // attack damage is positive.
        boolean isTraditionalWeapon = item instanceof SwordItem || item instanceof AxeItem
                || item instanceof BowItem || item instanceof CrossbowItem
                || item instanceof TridentItem || item instanceof PickaxeItem
                || item instanceof ShovelItem || item instanceof HoeItem;

        if (!isTraditionalWeapon) {
            // For example, a non-tool item with attack damage 4 gets blunt 1.0, while one with no
            // attack damage returns null.
            float attackDamage = getItemAttackDamage(item);
            if (attackDamage <= 0) return null;
            Map<String, Float> dist = new HashMap<>();
            dist.put("blunt", 1.0f);
            return dist;
        }

        boolean isVanilla = "minecraft".equals(id.m_135827_());
        // Tool-class items from other namespaces get blunt 1.0, whatever their class.
        if (!isVanilla) {
            Map<String, Float> dist = new HashMap<>();
            dist.put("blunt", 1.0f);
            return dist;
        }

        // Vanilla items split by class; for example, a sword gives slashing 0.7 and piercing 0.3.
        // Names not in damageTypes are dropped by the callers, which pad only over damageTypes.
        Map<String, Float> dist = new HashMap<>();
        if (item instanceof SwordItem) {
            dist.put("slashing", 0.7f);
            dist.put("piercing", 0.3f);
        } else if (item instanceof AxeItem) {
            dist.put("blunt", 1.0f);
        } else if (item instanceof BowItem || item instanceof CrossbowItem) {
            dist.put("piercing", 1.0f);
        } else if (item instanceof TridentItem) {
            dist.put("piercing", 1.0f);
        } else if (item instanceof PickaxeItem) {
            dist.put("piercing", 0.5f);
            dist.put("blunt", 0.5f);
        } else if (item instanceof ShovelItem) {
            dist.put("blunt", 1.0f);
        } else if (item instanceof HoeItem) {
            dist.put("slashing", 1.0f);
        }
        return dist;
    }

    /**
     * Sums the amounts of every Attributes.f_22281_ modifier that a fresh one-item stack gives in
     * the main hand, whatever their operation. The result is 0 when there are none.
     */
    private static float getItemAttackDamage(Item item) {
        ItemStack stack = new ItemStack(item);
        Multimap<Attribute, AttributeModifier> mods = stack.m_41638_(EquipmentSlot.MAINHAND);
        float damage = 0;
        for (AttributeModifier mod : mods.get(Attributes.f_22281_)) {
            damage += (float) mod.m_22218_();
        }
        return damage;
    }

    // ==================== 空手攻击配置 ====================

    private static void loadOrCreateUnarmedConfig() {
        try {
            // When the file is missing, defaults are generated and written, and the code then
            // reads that file back below instead of returning.
            if (!Files.exists(UNARMED_FILE)) {
                generateDefaultUnarmedConfig();
                DamageOverhaulMod.LOGGER.info("Generated default unarmed config: {}", UNARMED_FILE);
            }
            try (Reader reader = new InputStreamReader(Files.newInputStream(UNARMED_FILE), StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                // Null when the key is absent; then only registry entities are added.
                JsonObject unarmed = root.getAsJsonObject("unarmed_distributions");
                UNARMED_CACHE.clear();
                boolean needUpdate = false;

                if (checkSchemaVersion(root, "unarmed_distributions.json")) needUpdate = true;

                if (unarmed != null) {
                    for (Map.Entry<String, JsonElement> entry : unarmed.entrySet()) {
                        ResourceLocation id = new ResourceLocation(entry.getKey());
                        JsonObject data = entry.getValue().getAsJsonObject();
                        String displayName = data.has("display_name") ? data.get("display_name").getAsString() : id.m_135815_();
                        JsonObject dist = data.getAsJsonObject("damage_distribution");
                        // A missing distribution object is created inside the parsed JSON so the
                        // padding below can fill it.
                        if (dist == null) { dist = new JsonObject(); data.add("damage_distribution", dist); }

                        Set<String> toRemove = new HashSet<>();
                        for (String key : dist.keySet()) { if (!damageTypes.contains(key)) toRemove.add(key); }
                        for (String key : toRemove) {
                            // Unknown types are removed from the JSON object and logged.
                            dist.remove(key); needUpdate = true;
                            logMigration("unarmed_distributions.json: 实体 " + id + " 移除已删除的伤害类型 '" + key + "'");
                        }
                        for (String type : damageTypes) {
                            // Missing types are added as 0 to the JSON object, which guarantees
                            // that dist.get(type) below is non-null.
                            if (!dist.has(type)) { dist.addProperty(type, 0f); needUpdate = true; }
                        }

                        Map<String, Float> distMap = new HashMap<>();
                        for (String type : damageTypes) distMap.put(type, dist.get(type).getAsFloat());
                        WeaponDistribution wd = new WeaponDistribution();
                        wd.displayName = displayName;
                        wd.damageDistribution = distMap;
                        // Defaults to 0 when guard_break is absent.
                        wd.guardBreak = data.has("guard_break") ? data.get("guard_break").getAsFloat() : 0f;
                        // Null when impact_effect is absent or is JSON null.
                        wd.impactEffect = data.has("impact_effect") && !data.get("impact_effect").isJsonNull()
                                ? data.get("impact_effect").getAsString() : null;
                        if (!data.has("guard_break")) needUpdate = true;
                        if (!data.has("impact_effect")) needUpdate = true;
                        UNARMED_CACHE.put(id, wd);
                    }
                }

                // 补全新实体
                for (EntityType<?> type : BuiltInRegistries.f_256780_) {
                    ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(type);
                    if (id == null || UNARMED_CACHE.containsKey(id)) continue;
                    // Uses the same defaults as first creation: listed values by entity path, and
                    // blunt 1.0 for entities that are not listed.
                    Map<String, Float> defaults = DEFAULT_UNARMED_DISTRIBUTIONS.get(id.m_135815_());
                    Map<String, Float> distMap = new HashMap<>();
                    for (String dmg : damageTypes) {
                        // For entities not listed, the split is blunt 1.0 and 0 elsewhere;
                        // guardBreak stays 0 and impactEffect stays null.
                        distMap.put(dmg, defaults != null ? defaults.getOrDefault(dmg, "blunt".equals(dmg) ? 1f : 0f) : ("blunt".equals(dmg) ? 1f : 0f));
                    }
                    WeaponDistribution wd = new WeaponDistribution();
                    wd.displayName = id.m_135815_();
                    wd.damageDistribution = distMap;
                    UNARMED_CACHE.put(id, wd);
                    logMigration("unarmed_distributions.json: 新增实体 " + id);
                    needUpdate = true;
                }

                if (needUpdate) {
                    backupBeforeSave(UNARMED_FILE, "unarmed config migration");
                    saveUnarmedConfig();
                    DamageOverhaulMod.LOGGER.info("Unarmed config synced.");
                }
                DamageOverhaulMod.LOGGER.info("Loaded {} unarmed distributions.", UNARMED_CACHE.size());
            }
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.error("Failed to load unarmed config", e);
            FAILED_CONFIGS.add(UNARMED_FILE);
        }
    }

    /**
     * Creates an entry for every registered entity type and saves.
     */
    private static void generateDefaultUnarmedConfig() {
        for (EntityType<?> type : BuiltInRegistries.f_256780_) {
            ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(type);
            if (id == null) continue;
            Map<String, Float> defaults = DEFAULT_UNARMED_DISTRIBUTIONS.get(id.m_135815_());
            Map<String, Float> distMap = new HashMap<>();
            for (String dmg : damageTypes) {
                distMap.put(dmg, defaults != null ? defaults.getOrDefault(dmg, "blunt".equals(dmg) ? 1f : 0f) : ("blunt".equals(dmg) ? 1f : 0f));
            }
            WeaponDistribution wd = new WeaponDistribution();
            wd.displayName = id.m_135815_();
            wd.damageDistribution = distMap;
            UNARMED_CACHE.put(id, wd);
        }
        saveUnarmedConfig();
    }

    /**
     * guard_break is always written, while impact_effect is written only when it is set.
     */
    private static void saveUnarmedConfig() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", CONFIG_SCHEMA_VERSION);
        JsonObject unarmedMap = new JsonObject();
        for (Map.Entry<ResourceLocation, WeaponDistribution> entry : UNARMED_CACHE.entrySet()) {
            ResourceLocation id = entry.getKey();
            WeaponDistribution wd = entry.getValue();
            JsonObject data = new JsonObject();
            data.addProperty("display_name", wd.displayName);
            JsonObject dist = new JsonObject();
            for (String type : damageTypes) {
                dist.addProperty(type, wd.damageDistribution.getOrDefault(type, 0f));
            }
            data.add("damage_distribution", dist);
            data.addProperty("guard_break", wd.guardBreak);
            if (wd.impactEffect != null) data.addProperty("impact_effect", wd.impactEffect);
            unarmedMap.add(id.toString(), data);
        }
        root.add("unarmed_distributions", unarmedMap);
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(UNARMED_FILE), StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        } catch (IOException e) {
            DamageOverhaulMod.LOGGER.error("Failed to save unarmed config", e);
        }
    }

    // ==================== 护甲配置 ====================

    private static void loadOrCreateArmorConfig() {
        try {
            // When the file is missing, defaults are generated and saved, and the file is then
            // read back like an existing one.
            if (!Files.exists(ARMOR_FILE)) {
                generateDefaultArmorConfig();
                DamageOverhaulMod.LOGGER.info("Generated default armor config: {}", ARMOR_FILE);
            }
            try (Reader reader = new InputStreamReader(Files.newInputStream(ARMOR_FILE), StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                JsonObject armors = root.getAsJsonObject("armor_resistances");
                ARMOR_CACHE.clear();
                boolean needUpdate = false;

                if (checkSchemaVersion(root, "armor_resistances.json")) needUpdate = true;

                if (armors != null) {
                    for (Map.Entry<String, JsonElement> entry : armors.entrySet()) {
                        ResourceLocation id = new ResourceLocation(entry.getKey());
                        JsonObject data = entry.getValue().getAsJsonObject();
                        String displayName = data.has("display_name") ? data.get("display_name").getAsString() : id.m_135815_();
                        JsonObject res = data.getAsJsonObject("resistances");
                        if (res == null) { res = new JsonObject(); data.add("resistances", res); }

                        Set<String> toRemove = new HashSet<>();
                        for (String key : res.keySet()) { if (!damageTypes.contains(key)) toRemove.add(key); }
                        for (String key : toRemove) {
                            res.remove(key); needUpdate = true;
                            logMigration("armor_resistances.json: 护甲 " + id + " 移除已删除的伤害类型 '" + key + "'");
                        }
                        for (String type : damageTypes) {
                            if (!res.has(type)) { res.addProperty(type, 0f); needUpdate = true; }
                        }

                        Map<String, Float> resMap = new HashMap<>();
                        // Non-null because of the padding just above.
                        for (String type : damageTypes) resMap.put(type, res.get(type).getAsFloat());
                        ArmorResistance ar = new ArmorResistance();
                        ar.displayName = displayName;
                        ar.resistances = resMap;
                        ARMOR_CACHE.put(id, ar);
                    }
                }

                // 补全新护甲
                for (Item item : BuiltInRegistries.f_257033_) {
                    ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(item);
                    // Only ArmorItem instances that are not cached yet are considered.
                    if (id == null || !(item instanceof ArmorItem) || ARMOR_CACHE.containsKey(id)) continue;
                    Map<String, Float> defaultRes = getDefaultArmorResistance(item, id);
                    if (defaultRes == null) continue;
                    Map<String, Float> resMap = new HashMap<>();
                    for (String type : damageTypes) resMap.put(type, defaultRes.getOrDefault(type, 0f));
                    ArmorResistance ar = new ArmorResistance();
                    ar.displayName = id.m_135815_();
                    ar.resistances = resMap;
                    ARMOR_CACHE.put(id, ar);
                    logMigration("armor_resistances.json: 新增护甲 " + id);
                    needUpdate = true;
                }

                if (needUpdate) {
                    backupBeforeSave(ARMOR_FILE, "armor config migration");
                    saveArmorConfig();
                    DamageOverhaulMod.LOGGER.info("Armor config synced.");
                }
                DamageOverhaulMod.LOGGER.info("Loaded {} armor resistances.", ARMOR_CACHE.size());
            }
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.error("Failed to load armor config", e);
            FAILED_CONFIGS.add(ARMOR_FILE);
        }
    }

    /**
     * Adds one entry per registered ArmorItem that has a default resistance set.
     */
    private static void generateDefaultArmorConfig() {
        for (Item item : BuiltInRegistries.f_257033_) {
            ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(item);
            if (id == null || !(item instanceof ArmorItem)) continue;
            Map<String, Float> defaultRes = getDefaultArmorResistance(item, id);
            if (defaultRes == null) continue;
            Map<String, Float> resMap = new HashMap<>();
            for (String type : damageTypes) resMap.put(type, defaultRes.getOrDefault(type, 0f));
            ArmorResistance ar = new ArmorResistance();
            ar.displayName = id.m_135815_();
            ar.resistances = resMap;
            ARMOR_CACHE.put(id, ar);
        }
        saveArmorConfig();
    }

    private static void saveArmorConfig() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", CONFIG_SCHEMA_VERSION);
        JsonObject armorMap = new JsonObject();
        for (Map.Entry<ResourceLocation, ArmorResistance> entry : ARMOR_CACHE.entrySet()) {
            ResourceLocation id = entry.getKey();
            ArmorResistance ar = entry.getValue();
            JsonObject armorData = new JsonObject();
            armorData.addProperty("display_name", ar.displayName);
            JsonObject res = new JsonObject();
            for (String type : damageTypes) {
                res.addProperty(type, ar.resistances.getOrDefault(type, 0.0f));
            }
            armorData.add("resistances", res);
            armorMap.add(id.toString(), armorData);
        }
        root.add("armor_resistances", armorMap);
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(ARMOR_FILE), StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        } catch (IOException e) {
            DamageOverhaulMod.LOGGER.error("Failed to save armor config", e);
        }
    }

    private static Map<String, Float> getDefaultArmorResistance(Item item, ResourceLocation id) {
        // Non-armor items yield null and are skipped by the callers.
        if (!(item instanceof ArmorItem armor)) return null;
        boolean isVanilla = "minecraft".equals(id.m_135827_());
        // Non-vanilla armor gets 10 for every current damage type.
        if (!isVanilla) {
            Map<String, Float> res = new HashMap<>();
            for (String type : damageTypes) res.put(type, 10.0f);
            return res;
        }
        ArmorMaterial material = armor.m_40401_();
        // The slot read from the armor picks the multiplier: head and feet 0.4, legs 0.8, chest
        // 1.0, and any other slot 0.
        EquipmentSlot slot = armor.m_266204_().m_266308_();
        float slotMultiplier = switch (slot) {
            case HEAD -> 0.4f;
            case CHEST -> 1.0f;
            case LEGS -> 0.8f;
            case FEET -> 0.4f;
            default -> 0.0f;
        };
        Map<String, Float> res = new HashMap<>();
        // Vanilla materials get physical values scaled by slot. For example, an iron chestplate
        // gives 8 slashing and piercing and 6.4 blunt, and a diamond helmet gives 4, 3.2 and magic
        // 0.8.
        if (material instanceof ArmorMaterials vanillaMat) {
            float physicalBase = switch (vanillaMat) {
                case LEATHER -> 5.0f;
                case CHAIN -> 7.0f;
                case IRON -> 8.0f;
                case GOLD -> 6.0f;
                case DIAMOND -> 10.0f;
                case NETHERITE -> 12.0f;
                case TURTLE -> 6.0f;
                default -> 4.0f;
            };
            float physVal = physicalBase * slotMultiplier;
            res.put("slashing", physVal);
            res.put("blunt", physVal * 0.8f);
            res.put("piercing", physVal);
            // Some materials add elemental values by slot; for example, netherite leggings add
            // fire 3.2 and magic 1.6. Keys outside damageTypes are ignored by the callers.
            switch (vanillaMat) {
                case GOLD -> res.put("magic", 6.0f * slotMultiplier);
                case DIAMOND -> res.put("magic", 2.0f * slotMultiplier);
                case NETHERITE -> {
                    res.put("fire", 4.0f * slotMultiplier);
                    res.put("magic", 2.0f * slotMultiplier);
                }
                case LEATHER -> res.put("fire", 5.0f * slotMultiplier);
                case TURTLE -> res.put("fire", 3.0f * slotMultiplier);
                default -> {}
            }
        } else {
            // A material that is not an ArmorMaterials constant gets 10 per damage type, like
            // non-vanilla armor.
            for (String type : damageTypes) res.put(type, 10.0f);
        }
        return res;
    }

    private static void loadOrCreateRangedConfig() {
        try {
            migrateLegacyFileToFolder(RANGED_CONFIG_LEGACY, RANGED_CONFIG_DIR,
                    "ranged_config", "projectile_distributions");
            JsonObject[] result = readFolderConfig(RANGED_CONFIG_DIR, "projectile_distributions", "ranged_config");
            JsonObject meta = result[0];
            JsonObject projectiles = result[1];

            boolean needUpdate = false;
            // Both parts empty means a new or empty folder, which is built from defaults and the
            // registry.
            boolean firstCreate = (meta.size() == 0) && (projectiles.size() == 0);

            if (firstCreate) {
                rangedDamageSource = "projectile";
                generateDefaultProjectileConfig();
                DamageOverhaulMod.LOGGER.info("Generated default ranged config folder: {}", RANGED_CONFIG_DIR);
                return;
            }

            if (checkSchemaVersion(meta, "ranged_config")) needUpdate = true;

            if (!meta.has("ranged_damage_source")) {
                logMigration("ranged_config: 缺少字段 'ranged_damage_source'，已使用默认值 projectile 并回写");
                needUpdate = true;
            }
            rangedDamageSource = meta.has("ranged_damage_source") ? meta.get("ranged_damage_source").getAsString() : "projectile";
            // Only the exact strings "weapon" and "projectile" are accepted; for example, "Weapon"
            // is reset to projectile and logged.
            if (!"weapon".equals(rangedDamageSource) && !"projectile".equals(rangedDamageSource)) {
                rangedDamageSource = "projectile";
                logMigration("ranged_config: ranged_damage_source 值无效，已重置为 'projectile'");
                needUpdate = true;
            }

            // Cleared only after the folder read and the source checks have passed.
            PROJECTILE_CACHE.clear();
            if (projectiles != null) {
                for (Map.Entry<String, JsonElement> entry : projectiles.entrySet()) {
                    ResourceLocation id = new ResourceLocation(entry.getKey());
                    JsonObject projObj = entry.getValue().getAsJsonObject();
                    if (projObj == null) {
                        projObj = new JsonObject();
                        needUpdate = true;
                    }

                    // Computed for each entry; used when follow_default is absent and in the
                    // migration log text.
                    boolean computedDefault = defaultFollowDefaultFor(id);
                    boolean followDefault = computedDefault;
                    if (projObj.has("follow_default")) {
                        followDefault = projObj.get("follow_default").getAsBoolean();
                    } else {
                        logMigration("ranged_config: 射弹 " + id + " 缺少 follow_default 字段，已按规则设为 " + computedDefault +
                                " (" + (computedDefault ? "遵循全局默认" : "拒绝默认=武器来源：两用物品") + ")");
                        needUpdate = true;
                    }

                    JsonObject dist = projObj.has("damage_distribution") ? projObj.getAsJsonObject("damage_distribution") : null;
                    if (dist == null) {
                        // Older files kept the damage types directly on the projectile object
                        boolean hasOldFormat = false;
                        // Legacy entries kept the type keys on the projectile object itself. A
                        // single matching key is enough to read the whole object as the
                        // distribution.
                        for (String type : damageTypes) {
                            if (projObj.has(type)) { hasOldFormat = true; break; }
                        }
                        if (hasOldFormat) {
                            dist = projObj;
                            logMigration("ranged_config: 射弹 " + id + " 为旧格式，已迁移为新格式 (follow_default=" +
                                    computedDefault + ", " + (computedDefault ? "遵循全局默认" : "两用物品=武器来源") + ")");
                            needUpdate = true;
                        } else {
                            // With no distribution in either form, all types become 0 and the
                            // entry is rewritten in the new layout.
                            dist = new JsonObject();
                            needUpdate = true;
                        }
                    }

                    Set<String> toRemove = new HashSet<>();
                    for (String key : dist.keySet()) {
                        if (!damageTypes.contains(key)) toRemove.add(key);
                    }
                    for (String key : toRemove) {
                        logMigration("ranged_config: 射弹 " + id + " 移除已删除的伤害类型 '" + key + "'");
                        needUpdate = true;
                    }

                    for (String type : damageTypes) {
                        if (!dist.has(type)) needUpdate = true;
                    }

                    // Built from damageTypes alone, so unknown keys are dropped here.
                    Map<String, Float> distMap = new HashMap<>();
                    for (String type : damageTypes) {
                        distMap.put(type, dist.has(type) ? dist.get(type).getAsFloat() : 0.0F);
                    }
                    PROJECTILE_CACHE.put(id, new ProjectileConfig(followDefault, distMap));
                }
            }

            // Built-in projectiles removed from the file are added back with their default split.
            for (Map.Entry<String, Map<String, Float>> e : getDefaultProjectileDistributions().entrySet()) {
                ResourceLocation id = new ResourceLocation(e.getKey());
                if (!PROJECTILE_CACHE.containsKey(id)) {
                    Map<String, Float> distMap = new HashMap<>();
                    for (String type : damageTypes) {
                        distMap.put(type, e.getValue().getOrDefault(type, 0.0F));
                    }
                    boolean followDefault = defaultFollowDefaultFor(id);
                    PROJECTILE_CACHE.put(id, new ProjectileConfig(followDefault, distMap));
                    logMigration("ranged_config: 新增默认射弹 " + id + " (follow_default=" + followDefault +
                            ", " + (followDefault ? "遵循全局默认" : "两用物品→武器来源") + ")");
                    needUpdate = true;
                }
            }

            // Registry scanning runs only once scanLevel is set; any additions force a save.
            if (scanRegistryForProjectiles()) needUpdate = true;

            if (needUpdate) {
                saveRangedConfig();
                DamageOverhaulMod.LOGGER.info("Ranged config migrated and saved.");
            }
            DamageOverhaulMod.LOGGER.info("Loaded ranged config: source={}, {} projectiles.", rangedDamageSource, PROJECTILE_CACHE.size());
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.error("Failed to load ranged config", e);
            FAILED_CONFIGS.add(RANGED_CONFIG_DIR);
        }
    }

    /**
     * Probes each registered entity type that is neither cached nor already known to fail, by
     * instantiating it in scanLevel.
     */
    private static boolean scanRegistryForProjectiles() {
        if (scanLevel == null) {
            DamageOverhaulMod.LOGGER.warn("[ConfigMigration] scanLevel 为 null，跳过射弹自动扫描（将在服务器启动后执行）");
            return false;
        }
        boolean added = false;
        for (EntityType<?> type : BuiltInRegistries.f_256780_) {
            ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(type);
            if (id != null && !PROJECTILE_CACHE.containsKey(id) && !FAILED_SCAN_IDS.contains(id)) {
                try {
                    // Creation can return null. That type is then skipped without being
                    // remembered, so it is probed again on the next scan.
                    Entity entity = type.m_20615_(scanLevel);
                    // Only Projectile instances are added. Other types are not remembered, so they
                    // are probed again on each later scan.
                    if (entity instanceof Projectile) {
                        Map<String, Float> defaultDist = getDefaultProjectileDistributionForEntity(entity);
                        Map<String, Float> distMap = new HashMap<>();
                        for (String dmg : damageTypes) {
                            distMap.put(dmg, defaultDist.getOrDefault(dmg, 0.0F));
                        }
                        boolean followDefault = defaultFollowDefaultFor(id);
                        PROJECTILE_CACHE.put(id, new ProjectileConfig(followDefault, distMap));
                        logMigration("ranged_config: 自动发现射弹 " + id + " (follow_default=" + followDefault +
                                ", " + (followDefault ? "遵循默认" : "两用→武器") + ", 默认分布: " + defaultDist + ")");
                        added = true;
                    }
                    // Called on every non-null probe, projectile or not, once it has been
                    // inspected.
                    if (entity != null) entity.m_146870_();
                } catch (Throwable t) {
                    // Throwable is caught so that one failing constructor does not abort the scan;
                    // the id is then skipped for the rest of the run.
                    FAILED_SCAN_IDS.add(id);
                    DamageOverhaulMod.LOGGER.warn("[ConfigMigration] 无法检测实体 {} 是否为射弹，本次启动跳过: {}: {}",
                            id, t.getClass().getName(), t.getMessage());
                }
            }
        }
        return added;
    }

    /**
     * Order matters: Fireball is tested first, then AbstractArrow, then ThrowableProjectile, with
     * piercing as the fallback for any other projectile.
     */
    private static Map<String, Float> getDefaultProjectileDistributionForEntity(Entity entity) {
        Map<String, Float> dist = new HashMap<>();
        if (entity instanceof Fireball) {
            dist.put("fire", 1.0f);
        } else if (entity instanceof AbstractArrow) {
            dist.put("piercing", 1.0f);
        } else if (entity instanceof ThrowableProjectile) {
            dist.put("blunt", 1.0f);
        } else {
            dist.put("piercing", 1.0f);
        }
        return dist;
    }

    /**
     * Default splits for built-in projectile ids. Types not in damageTypes are dropped during
     * padding; for example, without magic the dragon fireball keeps only fire 0.5.
     */
    private static Map<String, Map<String, Float>> getDefaultProjectileDistributions() {
        Map<String, Map<String, Float>> m = new LinkedHashMap<>();
        m.put("minecraft:arrow", Map.of("piercing", 1.0f));
        m.put("minecraft:spectral_arrow", Map.of("piercing", 1.0f));
        m.put("minecraft:trident", Map.of("piercing", 1.0f));
        m.put("minecraft:snowball", Map.of("blunt", 1.0f));
        m.put("minecraft:egg", Map.of("blunt", 1.0f));
        m.put("minecraft:llama_spit", Map.of("blunt", 1.0f));
        m.put("minecraft:fireball", Map.of("fire", 1.0f));
        m.put("minecraft:small_fireball", Map.of("fire", 1.0f));
        m.put("minecraft:dragon_fireball", Map.of("fire", 0.5f, "magic", 0.5f));
        m.put("minecraft:wither_skull", Map.of("dark", 1.0f));
        m.put("minecraft:shulker_bullet", Map.of("piercing", 1.0f));
        m.put("minecraft:eye_of_ender", Map.of("blunt", 1.0f));
        m.put("minecraft:experience_bottle", Map.of("blunt", 1.0f));
        m.put("minecraft:potion", Map.of("magic", 1.0f));
        return m;
    }

    /**
     * Builds the defaults, adds registry-scanned projectiles when scanLevel is set, and writes the
     * folder.
     */
    private static void generateDefaultProjectileConfig() {
        PROJECTILE_CACHE.clear();
        for (Map.Entry<String, Map<String, Float>> e : getDefaultProjectileDistributions().entrySet()) {
            ResourceLocation id = new ResourceLocation(e.getKey());
            Map<String, Float> distMap = new HashMap<>();
            for (String type : damageTypes) {
                distMap.put(type, e.getValue().getOrDefault(type, 0.0F));
            }
            boolean followDefault = defaultFollowDefaultFor(id);
            PROJECTILE_CACHE.put(id, new ProjectileConfig(followDefault, distMap));
        }
        scanRegistryForProjectiles();
        saveRangedConfig();
    }

    /**
     * meta carries the global source and two explanatory comment keys. Each projectile is written
     * with follow_default and a full distribution.
     */
    private static void saveRangedConfig() {
        JsonObject meta = new JsonObject();
        meta.addProperty("_schema_version", CONFIG_SCHEMA_VERSION);
        meta.addProperty("ranged_damage_source", rangedDamageSource);
        meta.addProperty("_comment_ranged_damage_source",
                "全局默认远程伤害来源：'weapon'=使用武器伤害分布, 'projectile'=使用射弹自身伤害分布");
        meta.addProperty("_comment_follow_default",
                "每个射弹的 follow_default=true 则遵循全局默认, false 则使用与全局相反的来源");
        JsonObject projMap = new JsonObject();
        for (Map.Entry<ResourceLocation, ProjectileConfig> entry : PROJECTILE_CACHE.entrySet()) {
            JsonObject projObj = new JsonObject();
            projObj.addProperty("follow_default", entry.getValue().followDefault);
            JsonObject dist = new JsonObject();
            for (String type : damageTypes) {
                dist.addProperty(type, entry.getValue().damageDistribution.getOrDefault(type, 0.0f));
            }
            projObj.add("damage_distribution", dist);
            projMap.add(entry.getKey().toString(), projObj);
        }
        writeFolderConfig(RANGED_CONFIG_DIR, meta, projMap, "projectile_distributions", "ranged_config");
    }

    private static boolean hasBuiltinTexture(String damageType) {
        return CHARM_WITH_TEXTURE.contains(damageType);
    }

    // ===== 旧版默认帧集合检测（用于迁移识别） =====
    private static boolean isLegacyDefaultFrames(List<String> frames) {
        // Matches only the exact four-frame list charm_base_0 to charm_base_3, in that order.
        if (frames.size() != 4) return false;
        return "charm_base_0".equals(frames.get(0))
            && "charm_base_1".equals(frames.get(1))
            && "charm_base_2".equals(frames.get(2))
            && "charm_base_3".equals(frames.get(3));
    }

    /**
     * For example, "fire" gives [fire_charm_0], while a type without a built-in texture, such as
     * "slashing", gives [charm_base_0]. The list is immutable, so callers replace it rather than
     * append to it.
     */
    private static List<String> defaultFramesFor(String damageType) {
        return Collections.singletonList(hasBuiltinTexture(damageType) ? damageType + "_charm_0" : "charm_base_0");
    }

    /** 生成单帧顺序 [0] */
    private static List<Integer> singleOrder() {
        // An immutable single-index order, [0].
        return Collections.singletonList(0);
    }

    /**
     * 为当前所有伤害类型生成默认宝石条目
     */
    private static void generateDefaultCharmEntries(JsonArray charmsArray) {
        // Appends one JSON charm object per current damage type, with bonus 0.15, resistance 0.1,
        // zero flat values and a single default frame.
        for (String type : damageTypes) {
            JsonObject c = new JsonObject();
            c.addProperty("id", type + "_charm");
            c.addProperty("display_name", type + " 宝石");
            c.addProperty("damage_type", type);
            JsonObject fx = new JsonObject();
            fx.addProperty("attack_damage_bonus", 0.15f);
            fx.addProperty("defense_resistance", 0.1f);
            fx.addProperty("attack_damage_flat", 0);
            fx.addProperty("defense_resistance_flat", 0);
            c.add("effects", fx);
            JsonObject tex = new JsonObject();
            JsonArray frames = new JsonArray();
            frames.add(defaultFramesFor(type).get(0));
            tex.add("frames", frames);
            JsonArray order = new JsonArray();
            order.add(0);
            tex.add("frame_order", order);
            tex.addProperty("frame_speed", charmDefaultFrameSpeed);
            c.add("texture", tex);
            charmsArray.add(c);
        }
    }

    // ===== 特殊机制 =====

    private static void loadOrCreateMechanicsConfig() {
        try {
            // When the file is missing, the defaults are restored in memory, including the three
            // physical types, and then written.
            if (!Files.exists(MECHANICS_FILE)) {
                deflectionEnabled = true;
                deflectionX = 1.0f / 6.0f;
                deflectionZ = 0.1f;
                debugLoggingEnabled = false;
                deflectionAffectedTypes.clear();
                deflectionAffectedTypes.add("slashing");
                deflectionAffectedTypes.add("blunt");
                deflectionAffectedTypes.add("piercing");
                saveMechanicsConfig();
                DamageOverhaulMod.LOGGER.info("Generated default deflection config: {}", MECHANICS_FILE);
                return;
            }
            try (Reader reader = new InputStreamReader(Files.newInputStream(MECHANICS_FILE), StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                boolean needUpdate = false;

                if (checkSchemaVersion(root, "special_mechanics.json")) needUpdate = true;
                // These checks only flag the rewrite; the actual fallback values come from the
                // reads below.
                if (checkFieldExists(root, "enabled", "special_mechanics.json", true)) needUpdate = true;
                if (checkFieldExists(root, "x_value", "special_mechanics.json", "1/6")) needUpdate = true;
                if (checkFieldExists(root, "z_value", "special_mechanics.json", 0.1f)) needUpdate = true;
                if (checkFieldExists(root, "affected_damage_types", "special_mechanics.json", "[]")) needUpdate = true;
                if (checkFieldExists(root, "enable_debug_logging", "special_mechanics.json", false)) needUpdate = true;

                deflectionEnabled = root.has("enabled") ? root.get("enabled").getAsBoolean() : true;
                deflectionX = root.has("x_value") ? root.get("x_value").getAsFloat() : 1.0f / 6.0f;
                deflectionZ = root.has("z_value") ? root.get("z_value").getAsFloat() : 0.1f;
                // An absent key means false.
                debugLoggingEnabled = root.has("enable_debug_logging") && root.get("enable_debug_logging").getAsBoolean();

                deflectionAffectedTypes.clear();
                // A non-array value makes getAsJsonArray throw, which fails the file.
                if (root.has("affected_damage_types")) {
                    for (JsonElement e : root.getAsJsonArray("affected_damage_types")) {
                        String type = e.getAsString();
                        // Unknown types are dropped and logged.
                        if (damageTypes.contains(type)) {
                            deflectionAffectedTypes.add(type);
                        } else {
                            logMigration("special_mechanics.json: affected_damage_types 移除已删除的伤害类型 '" + type + "'");
                            needUpdate = true;
                        }
                    }
                }
                // An empty list falls back to slashing, blunt and piercing, whether or not those
                // are current damage types.
                if (deflectionAffectedTypes.isEmpty()) {
                    deflectionAffectedTypes.add("slashing");
                    deflectionAffectedTypes.add("blunt");
                    deflectionAffectedTypes.add("piercing");
                    logMigration("special_mechanics.json: affected_damage_types 为空，已重置为默认值");
                    needUpdate = true;
                }

                if (needUpdate) {
                    backupBeforeSave(MECHANICS_FILE, "mechanics config migration");
                    saveMechanicsConfig();
                    DamageOverhaulMod.LOGGER.info("Mechanics config migrated and saved.");
                }

                DamageOverhaulMod.LOGGER.info("Loaded deflection config: enabled={}, X={}, Z={}, types={}",
                        deflectionEnabled, deflectionX, deflectionZ, deflectionAffectedTypes);
            }
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.error("Failed to load deflection config", e);
            FAILED_CONFIGS.add(MECHANICS_FILE);
        }
    }

    /**
     * The comment keys written here state the formula. For example, with X = 1/6 and Y = 1/3, the
     * rate is (1/6 ÷ 1/3) × 0.1 = 0.05.
     */
    private static void saveMechanicsConfig() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", CONFIG_SCHEMA_VERSION);
        root.addProperty("enabled", deflectionEnabled);
        root.addProperty("x_value", deflectionX);
        root.addProperty("z_value", deflectionZ);
        root.addProperty("_comment_x", "X: 阈值, 默认 1/6. Y=护甲值/伤害值, Y<X时弹开率为0");
        root.addProperty("_comment_z", "Z: 最大弹开率, 默认 0.1 (10%). Y=X时弹开率=Z, Y越大弹开率越低");
        root.addProperty("_comment_formula", "弹开率 = (X / Y) * Z, 弹开后该伤害类型完全免疫");
        root.addProperty("enable_debug_logging", debugLoggingEnabled);
        root.addProperty("_comment_debug", "开启后输出逐事件调试日志（[ProjectileVariant]/[Ranged]/[DamageCalc]/[Enchant]/[BlockDist]）。仅在排查配置时开启，会显著刷屏");
        JsonArray arr = new JsonArray();
        for (String type : deflectionAffectedTypes) {
            arr.add(type);
        }
        root.add("affected_damage_types", arr);

        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(MECHANICS_FILE), StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        } catch (IOException e) {
            DamageOverhaulMod.LOGGER.error("Failed to save deflection config", e);
        }
    }

    // ===== 魔力修复耐久 =====

    private static void loadOrCreateManaRepairConfig() {
        try {
            // When the file is missing, the switches are reset and every item with durability is
            // listed as disabled before writing.
            if (!Files.exists(MANA_REPAIR_FILE)) {
                manaRepairEnabled = false;
                defaultManaPerDurability = 60;
                MANA_REPAIR_CACHE.clear();
                generateDefaultManaRepairConfig();
                DamageOverhaulMod.LOGGER.info("Generated default mana repair config: {}", MANA_REPAIR_FILE);
                return;
            }
            try (Reader reader = new InputStreamReader(Files.newInputStream(MANA_REPAIR_FILE), StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                boolean needUpdate = false;

                if (checkSchemaVersion(root, "mana_repair_config.json")) needUpdate = true;
                if (checkFieldExists(root, "enabled", "mana_repair_config.json", false)) needUpdate = true;
                if (checkFieldExists(root, "default_mana_per_durability", "mana_repair_config.json", 60)) needUpdate = true;
                if (checkFieldExists(root, "static_repair_enabled", "mana_repair_config.json", true)) needUpdate = true;
                if (checkFieldExists(root, "static_repair_interval", "mana_repair_config.json", 40)) needUpdate = true;
                if (checkFieldExists(root, "static_repair_per_tick", "mana_repair_config.json", 1)) needUpdate = true;
                if (checkFieldExists(root, "items", "mana_repair_config.json", "{}")) needUpdate = true;

                manaRepairEnabled = root.has("enabled") ? root.get("enabled").getAsBoolean() : false;
                defaultManaPerDurability = root.has("default_mana_per_durability") ? root.get("default_mana_per_durability").getAsInt() : 60;
                staticRepairEnabled = root.has("static_repair_enabled") ? root.get("static_repair_enabled").getAsBoolean() : true;
                // Clamped to at least 1 tick; for example, 0 becomes 1.
                staticRepairInterval = root.has("static_repair_interval") ? Math.max(1, root.get("static_repair_interval").getAsInt()) : 40;
                // Not clamped; whatever integer the file holds is used.
                staticRepairPerTick = root.has("static_repair_per_tick") ? root.get("static_repair_per_tick").getAsInt() : 1;

                // Null when absent, which leaves the cache empty apart from the registry additions
                // below.
                JsonObject items = root.getAsJsonObject("items");
                MANA_REPAIR_CACHE.clear();
                if (items != null) {
                    for (Map.Entry<String, JsonElement> entry : items.entrySet()) {
                        JsonObject obj = entry.getValue().getAsJsonObject();
                        // The item switch defaults to false.
                        boolean enabled = obj.has("enabled") && obj.get("enabled").getAsBoolean();
                        int mana = obj.has("mana_per_durability") ? obj.get("mana_per_durability").getAsInt() : defaultManaPerDurability;
                        // An invalid item id throws and fails the whole file.
                        MANA_REPAIR_CACHE.put(new ResourceLocation(entry.getKey()), new ManaRepairEntry(enabled, mana));
                    }
                }

                // 自动检测新物品：将注册表中新有耐久的物品追加进缓存
                for (Map.Entry<ResourceKey<Item>, Item> itemEntry : BuiltInRegistries.f_257033_.m_6579_()) {
                    ResourceLocation id = itemEntry.getKey().m_135782_();
                    Item item = itemEntry.getValue();
                    ItemStack stack = new ItemStack(item);
                    if (item.getMaxDamage(stack) > 0 && !MANA_REPAIR_CACHE.containsKey(id)) {
                        MANA_REPAIR_CACHE.put(id, new ManaRepairEntry(false, defaultManaPerDurability));
                        logMigration("mana_repair_config.json: 新增物品 " + id);
                        needUpdate = true;
                    }
                }

                if (needUpdate) {
                    backupBeforeSave(MANA_REPAIR_FILE, "mana repair config migration");
                    saveManaRepairConfig();
                    DamageOverhaulMod.LOGGER.info("Mana repair config migrated and saved.");
                }

                DamageOverhaulMod.LOGGER.info("Loaded mana repair config: enabled={}, {} items.",
                        manaRepairEnabled, MANA_REPAIR_CACHE.size());
            }
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.error("Failed to load mana repair config", e);
            FAILED_CONFIGS.add(MANA_REPAIR_FILE);
        }
    }

    private static void generateDefaultManaRepairConfig() {
        MANA_REPAIR_CACHE.clear();
        // 遍历所有已注册物品，挑选带耐久的写入默认条目（enabled=false）
        for (Map.Entry<ResourceKey<Item>, Item> itemEntry : BuiltInRegistries.f_257033_.m_6579_()) {
            ResourceLocation id = itemEntry.getKey().m_135782_();
            Item item = itemEntry.getValue();
            ItemStack stack = new ItemStack(item);
            if (item.getMaxDamage(stack) > 0) {
                MANA_REPAIR_CACHE.put(id, new ManaRepairEntry(false, defaultManaPerDurability));
            }
        }
        saveManaRepairConfig();
    }

    private static void saveManaRepairConfig() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", CONFIG_SCHEMA_VERSION);
        root.addProperty("enabled", manaRepairEnabled);
        root.addProperty("default_mana_per_durability", defaultManaPerDurability);
        root.addProperty("static_repair_enabled", staticRepairEnabled);
        root.addProperty("static_repair_interval", staticRepairInterval);
        root.addProperty("static_repair_per_tick", staticRepairPerTick);
        root.addProperty("_comment", "魔力修复耐久：消耗植物魔法魔力回复物品耐久。enabled=总开关, items中enabled=单物品开关, mana_per_durability=每回复1点耐久消耗的魔力。static_repair_enabled=背包静态修复开关, static_repair_interval=修复间隔(tick), static_repair_per_tick=每次修复耐久点数");
        JsonObject items = new JsonObject();
        for (Map.Entry<ResourceLocation, ManaRepairEntry> entry : MANA_REPAIR_CACHE.entrySet()) {
            JsonObject obj = new JsonObject();
            obj.addProperty("enabled", entry.getValue().enabled);
            obj.addProperty("mana_per_durability", entry.getValue().manaPerDurability);
            items.add(entry.getKey().toString(), obj);
        }
        root.add("items", items);

        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(MANA_REPAIR_FILE), StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        } catch (IOException e) {
            DamageOverhaulMod.LOGGER.error("Failed to save mana repair config", e);
        }
    }

    private static void loadOrCreateCharmsConfig() {
        try {
            // When the file is missing, one charm per current damage type is created with default
            // values.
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

                    // Removed only from the parsed root. What matters is the log entry and the
                    // rewrite, since the rewrite is built from the cache.
                    if (root.has("default_color_mapping")) {
                        root.remove("default_color_mapping");
                        logMigration("charms.json: 移除旧版颜色控制字段 default_color_mapping（已改为贴图原色显示）");
                        needUpdate = true;
                    }

                    charmDefaultFrameSpeed = root.has("default_frame_speed")
                            ? root.get("default_frame_speed").getAsInt() : 8;

                    CHARM_CACHE.clear();
                    // A non-array charms value throws and fails the file.
                    JsonArray charms = root.has("charms") ? root.getAsJsonArray("charms") : new JsonArray();
                    for (JsonElement e : charms) {
                        JsonObject c = e.getAsJsonObject();
                        String id = c.has("id") ? c.get("id").getAsString() : null;
                        String type = c.has("damage_type") ? c.get("damage_type").getAsString() : null;
                        // Entries without an id or a damage_type are skipped, and they vanish at
                        // the next save.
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
                        // Only legacy default frame sets for types with built-in art are upgraded;
                        // for example, a fire charm listing charm_base_0 to charm_base_3 becomes
                        // [fire_charm_0].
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

                        // tint is always stored empty, whatever the file held.
                        CHARM_CACHE.put(id, new CharmConfig(id,
                                c.has("display_name") ? c.get("display_name").getAsString() : id,
                                type, atkBonus, defRes, atkFlat, defFlat, frames, order, speed, "",
                                toughness));
                    }

                    // Every current damage type is guaranteed a "<type>_charm" entry. Charms of
                    // removed types are kept.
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
            FAILED_CONFIGS.add(CHARMS_FILE);
        }
    }

    /**
     * Frames and order are written as stored; tint is not written.
     */
    private static void saveCharmsConfig() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", CONFIG_SCHEMA_VERSION);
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

    /**
     * Returns null for unknown entities.
     */
    public static EntityResistance getResistance(ResourceLocation entityId) {
        return RESISTANCE_CACHE.getOrDefault(entityId, null);
    }

    /**
     * A copy of the values, in insertion order.
     */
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
                    // The return value is not used. An outdated version leads to a rewrite only
                    // through the log entry it adds.
                    checkSchemaVersion(root, "external_charms.json");

                    // Absent keys mean enabled.
                    externalCharmsEnabled = !root.has("enable_external_charms")
                            || root.get("enable_external_charms").getAsBoolean();
                    externalCharmsAutoScan = !root.has("auto_scan_curios_items")
                            || root.get("auto_scan_curios_items").getAsBoolean();

                    EXTERNAL_CHARM_CACHE.clear();
                    // A missing or non-array charms value reads as an empty list.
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
                        if (EXTERNAL_CHARM_EXAMPLE_ID.equals(itemId)) {
                            logMigration("external_charms.json: 移除旧版示例条目 example_mod:example_charm（改为自动扫描生成真实饰品表格）");
                            continue;
                        }

                        // 两列因子解析，toughness 缺失默认 0
                        Map<String, Float> atk =
                                readDamageTypeFloatMap(c, "attack_bonuses", itemId);
                        // Unknown types are dropped and logged by readDamageTypeFloatMap.
                        Map<String, Float> def =
                                readDamageTypeFloatMap(c, "defense_resistances", itemId);
                        float toughness = c.has("toughness") ? c.get("toughness").getAsFloat() : 0f;

                        // 迁移：废弃的 impact_resistance 字段不再读取，仅记入迁移日志
                        if (c.has("impact_resistance")) {
                            logMigration("external_charms.json: 物品 '" + itemId
                                    + "' 移除旧版 impact_resistance 字段（抗冲击已改为免疫列表 + 重映射）");
                        }

                        // A repeated item_id keeps the first entry; the later one is logged and
                        // skipped.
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
                // The non-short-circuit | makes both rows normalize even when the first one
                // already reports a change.
                if (normalizeFactorRow(cfg.attackBonuses) | normalizeFactorRow(cfg.defenseResistances)) {
                    needUpdate = true;
                }
            }

            // 启动扫描：收录注册表中尚未登记的 curios 饰品
            if (externalCharmsEnabled && externalCharmsAutoScan && scanLevel != null) {
                // Scanning needs the switch, the auto-scan flag and scanLevel all at once.
                int scanned = scanRegistryForCuriosItems();
                if (scanned > 0) needUpdate = true;
            } else if (scanLevel == null) {
                DamageOverhaulMod.LOGGER.debug("[ExternalCharms] 注册表尚未就绪，跳过启动扫描（服务器启动后补扫）");
            }

            // 文件不存在或本次有迁移/扫描变更时写盘
            if (!Files.exists(EXTERNAL_CHARMS_FILE) || needUpdate) {
                // A new file has nothing to back up.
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
            FAILED_CONFIGS.add(EXTERNAL_CHARMS_FILE);
        }
    }

    /**
     * 按当前 damageTypes 顺序重建 row：缺失类型补 0f，未知类型丢弃。
     * 返回 true 表示补全了缺失键或存在多余键。
     */
    private static boolean normalizeFactorRow(Map<String, Float> row) {
        // For example, damageTypes [fire, dark] and the row {dark=0.2, void=0.1} become {fire=0,
        // dark=0.2}, with changed true because fire was missing. With {fire=0.1, dark=0, void=1}
        // nothing is missing, but the sizes differ (3 versus 2), so changed is also true.
        boolean changed = false;
        Map<String, Float> ordered = new LinkedHashMap<>();
        for (String type : damageTypes) {
            Float v = row.get(type);
            ordered.put(type, v == null ? 0f : v);
            if (v == null) changed = true;
        }
        // 存在未知型名 → 内容变更
        if (row.size() != ordered.size()) changed = true;
        // The row is rebuilt in place, so it must be a mutable map.
        row.clear();
        row.putAll(ordered);
        return changed;
    }

    /** 生成「伤害类型 → 0f」全零因子行（按 damageTypes 顺序） */
    private static Map<String, Float> fullZeroFactorRow() {
        Map<String, Float> row = new LinkedHashMap<>();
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
                // Any tag whose id namespace is curios counts. An exception while reading the tags
                // counts as untagged.
                curiosTagged = new ItemStack(item).m_204131_()
                        .anyMatch(t -> "curios".equals(t.f_203868_().m_135827_()));
            } catch (Throwable t) {
                curiosTagged = false;
            }
            if (!curiosTagged) continue;

            // Added as an all-zero placeholder with toughness 0, which
            // getExternalCharmCacheSnapshot leaves out.
            EXTERNAL_CHARM_CACHE.put(id.toString(),
                    new ExternalCharmConfig(id.toString(), fullZeroFactorRow(), fullZeroFactorRow(), 0f));
            logMigration("external_charms.json: 启动扫描收录第三方饰品 " + id + "（全0纯收录，可在表格中填写因子）");
            added++;
        }
        if (added > 0) DamageOverhaulMod.LOGGER.info("[ExternalCharms] 注册表扫描新收录 {} 个第三方饰品", added);
        return added;
    }

    /**
     * A missing or non-array field gives an empty list. Non-primitive elements are skipped, and
     * numbers become their string form.
     */
    private static List<String> readStringList(JsonObject obj, String field) {
        List<String> result = new ArrayList<>();
        if (!obj.has(field) || !obj.get(field).isJsonArray()) return result;
        for (JsonElement e : obj.getAsJsonArray(field)) {
            if (e.isJsonPrimitive()) result.add(e.getAsString());
        }
        return result;
    }

    /**
     * 读取「键 → 字符串」映射字段（缺失/非对象 → 空 map，非基本类型的值跳过）。
     */
    private static Map<String, String> readStringMap(JsonObject obj, String field) {
        // Values must be primitives. Objects and arrays are skipped, and numbers turn into
        // strings.
        Map<String, String> result = new LinkedHashMap<>();
        if (!obj.has(field) || !obj.get(field).isJsonObject()) return result;
        for (Map.Entry<String, JsonElement> e : obj.getAsJsonObject(field).entrySet()) {
            if (!e.getValue().isJsonPrimitive()) continue;
            result.put(e.getKey(), e.getValue().getAsString());
        }
        return result;
    }

    /**
     * 读取「伤害类型 → 浮点」映射字段（缺失/非对象 → 空 map，
     * 未定义的伤害类型跳过并记入迁移日志）。
     */
    private static Map<String, Float> readDamageTypeFloatMap(JsonObject obj, String field, String itemId) {
        Map<String, Float> result = new LinkedHashMap<>();
        if (!obj.has(field) || !obj.get(field).isJsonObject()) return result;
        for (Map.Entry<String, JsonElement> en : obj.getAsJsonObject(field).entrySet()) {
            String type = en.getKey();
            // The value is parsed before the type check, so a non-numeric value throws and the
            // caller's catch fails the file.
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

    /** 落盘 external_charms.json */
    private static void saveExternalCharmsConfig() {
        // Factor rows are written in their stored order, which normalizeFactorRow aligns with
        // damageTypes.
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", CONFIG_SCHEMA_VERSION);
        root.addProperty("_comment", "第三方饰品因子表：启动时自动扫描所有带curios标签的第三方饰品、玩家实际装备时补扫，每个饰品一行列出全部伤害类型的因子（0=无影响，不显示tooltip；改成如0.15表示+15%）。attack_bonuses=伤害增幅(该类型伤害×(1+值))，defense_resistances=类型抗性(该类型伤害×(1-值))。同类多饰品取最高不叠加（与自家饰品合并结算）。新增伤害类型会自动为所有行补0列");
        root.addProperty("enable_external_charms", externalCharmsEnabled);
        root.addProperty("auto_scan_curios_items", externalCharmsAutoScan);
        JsonArray charms = new JsonArray();
        for (ExternalCharmConfig c : EXTERNAL_CHARM_CACHE.values()) {
            JsonObject obj = new JsonObject();
            obj.addProperty("item_id", c.itemId);
            JsonObject atk = new JsonObject();
            for (Map.Entry<String, Float> e : c.attackBonuses.entrySet()) atk.addProperty(e.getKey(), e.getValue());
            obj.add("attack_bonuses", atk);
            JsonObject def = new JsonObject();
            for (Map.Entry<String, Float> e : c.defenseResistances.entrySet()) def.addProperty(e.getKey(), e.getValue());
            obj.add("defense_resistances", def);
            obj.addProperty("toughness", c.toughness);
            charms.add(obj);
        }
        root.add("charms", charms);
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(EXTERNAL_CHARMS_FILE), StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        } catch (IOException e) {
            DamageOverhaulMod.LOGGER.error("Failed to save external charms config", e);
        }
    }
    /** 第三方饰品收录总开关 */
    public static boolean isExternalCharmsEnabled() { return externalCharmsEnabled; }
    public static boolean isExternalCharmsAutoScan() { return externalCharmsAutoScan; }
    /** 取收录因子（未启用/未收录返回null） */
    public static ExternalCharmConfig getExternalCharmConfig(String itemId) {
        // Returns null when the feature is off or the id is null, even if an entry is cached.
        if (!externalCharmsEnabled || itemId == null) return null;
        return EXTERNAL_CHARM_CACHE.get(itemId);
    }
    /** 已收录条数（收录但全0的条目仍占行数） */
    public static int getExternalCharmCount() { return EXTERNAL_CHARM_CACHE.size(); }

    /** 运行时学习：把新装备的第三方饰品以「全0收录行」追加进缓存并落盘。返回新增条数。未启用则不动。
     *  只追加不删；已有行绝不覆盖。 */
    public static int learnExternalCharms(Collection<String> itemIds) {
        // Returns 0 without any change when the feature is disabled or the collection is null or
        // empty.
        if (!externalCharmsEnabled || itemIds == null || itemIds.isEmpty()) return 0;
        List<String> added = new ArrayList<>();
        for (String itemId : itemIds) {
            if (itemId == null || itemId.isEmpty()) continue;
            // Existing rows are never replaced, so factors that have been filled in survive.
            if (!EXTERNAL_CHARM_CACHE.containsKey(itemId)) {
                // 全0收录行（占位，不显示tooltip、不改结算）
                EXTERNAL_CHARM_CACHE.put(itemId, new ExternalCharmConfig(itemId, fullZeroFactorRow(), fullZeroFactorRow(), 0f));
                added.add(itemId);
            }
        }
        if (added.isEmpty()) return 0;
        for (String id : added) {
            logMigration("external_charms.json: 运行时学习到新装备的第三方饰品 " + id + "（全0收录，可在表格中填写因子）");
        }
        // Saved only when the last read of the file succeeded, after a backup.
        if (loadedFine(EXTERNAL_CHARMS_FILE)) { // 上次读取失败时不回写
            backupBeforeSave(EXTERNAL_CHARMS_FILE, "runtime learn external charms");
            saveExternalCharmsConfig();
        }
        DamageOverhaulMod.LOGGER.info("[ExternalCharms] 运行时学习新收录 {} 个第三方饰品: {}", added.size(), added);
        return added.size();
    }

    /** 因子行是否全部为0（全0=收录占位行） */
    private static boolean isAllZero(Map<String, Float> row) {
        // Null counts as zero.
        for (Float v : row.values()) if (v != null && v != 0f) return false;
        return true;
    }

    /** 返回「有实际因子值」的收录条目快照（攻防因子与韧性全0的占位行排除）。 */
    public static Map<String, ExternalCharmConfig> getExternalCharmCacheSnapshot() {
        // Entries with any nonzero factor or toughness are deep-copied; zero placeholders are left
        // out.
        Map<String, ExternalCharmConfig> copy = new LinkedHashMap<>();
        for (Map.Entry<String, ExternalCharmConfig> e : EXTERNAL_CHARM_CACHE.entrySet()) {
            ExternalCharmConfig src = e.getValue();
            // 攻防因子与韧性全0才跳过
            if (isAllZero(src.attackBonuses) && isAllZero(src.defenseResistances) && src.toughness == 0f) continue;
            copy.put(e.getKey(), new ExternalCharmConfig(e.getKey(), new LinkedHashMap<>(src.attackBonuses), new LinkedHashMap<>(src.defenseResistances), src.toughness));
        }
        return Collections.unmodifiableMap(copy);
    }

    private static void loadOrCreateMobEffectsConfig() {
        try {
            // Growth of the log below marks the file for rewrite, as in the external charms
            // loader.
            int logSizeBefore = MIGRATION_LOG.size();
            // Reset on each load so that defaults from a removed block do not linger.
            mobEffectDefaults = DEFAULT_MOB_EFFECT_VALUES;
            MOB_EFFECT_CACHE.clear();
            if (!Files.exists(MOB_EFFECTS_FILE)) {
                // 默认开启：启动即构建全类型条目
                mobEffectsEnabled = true;
                for (String type : damageTypes) MOB_EFFECT_CACHE.put(type, DEFAULT_MOB_EFFECT_VALUES);
            } else {
                try (Reader reader = new InputStreamReader(Files.newInputStream(MOB_EFFECTS_FILE), StandardCharsets.UTF_8)) {
                    JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                    checkSchemaVersion(root, "mob_effects_config.json");
                    // 兼容缺 enable_mob_effects 的老用户文件：视为开（与新默认一致）
                    mobEffectsEnabled = !root.has("enable_mob_effects") || root.get("enable_mob_effects").getAsBoolean();
                    if (root.has("defaults") && root.get("defaults").isJsonObject()) {
                        // Missing fields of the defaults block fall back to the built-in values.
                        mobEffectDefaults = readMobEffectValues(root.getAsJsonObject("defaults"), DEFAULT_MOB_EFFECT_VALUES);
                    }
                    JsonObject perType = root.has("per_type") && root.get("per_type").isJsonObject() ? root.getAsJsonObject("per_type") : new JsonObject();
                    for (Map.Entry<String, JsonElement> e : perType.entrySet()) {
                        String type = e.getKey();
                        if (!damageTypes.contains(type)) {
                            logMigration("mob_effects_config.json: per_type 引用未定义伤害类型 '" + type + "'，已移除");
                            continue;
                        }
                        if (!e.getValue().isJsonObject()) continue;
                        // Missing per-type fields fall back to the file's defaults. For example,
                        // defaults with damage_up 0.2 and fire {resist_up_per_level: 8} give fire
                        // (8, 5, 0.2, 0.1).
                        MOB_EFFECT_CACHE.put(type, readMobEffectValues(e.getValue().getAsJsonObject(), mobEffectDefaults));
                    }
                }
            }
            boolean needUpdate = MIGRATION_LOG.size() > logSizeBefore;
            // Every current type gets a row, filled from the file defaults when it is missing.
            for (String type : damageTypes) {
                if (!MOB_EFFECT_CACHE.containsKey(type)) {
                    MOB_EFFECT_CACHE.put(type, mobEffectDefaults);
                    logMigration("mob_effects_config.json: 为新伤害类型 '" + type + "' 自动补齐效果数值行（按 defaults）");
                    needUpdate = true;
                }
            }
            // Rebuilt in damageTypes order, so rows of removed types are left out.
            Map<String, MobEffectValues> ordered = new LinkedHashMap<>();
            for (String type : damageTypes) ordered.put(type, MOB_EFFECT_CACHE.get(type));
            MOB_EFFECT_CACHE.clear();
            MOB_EFFECT_CACHE.putAll(ordered);
            if (!Files.exists(MOB_EFFECTS_FILE) || needUpdate) {
                if (Files.exists(MOB_EFFECTS_FILE)) backupBeforeSave(MOB_EFFECTS_FILE, "mob effects config migration");
                saveMobEffectsConfig();
                DamageOverhaulMod.LOGGER.info("Mob effects config saved: {} 个伤害类型行", MOB_EFFECT_CACHE.size());
            }
            DamageOverhaulMod.LOGGER.info("Loaded mob effects config: {} 行, 启用={}", MOB_EFFECT_CACHE.size(), mobEffectsEnabled);
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.error("Failed to load mob effects config", e);
            FAILED_CONFIGS.add(MOB_EFFECTS_FILE);
        }
    }

    /** 读effect值块，缺省字段用fallback填 */
    private static MobEffectValues readMobEffectValues(JsonObject obj, MobEffectValues fallback) {
        return new MobEffectValues(
                obj.has("resist_up_per_level") ? obj.get("resist_up_per_level").getAsFloat() : fallback.resistUpPerLevel,
                obj.has("resist_down_per_level") ? obj.get("resist_down_per_level").getAsFloat() : fallback.resistDownPerLevel,
                obj.has("damage_up_per_level") ? obj.get("damage_up_per_level").getAsFloat() : fallback.damageUpPerLevel,
                obj.has("damage_down_per_level") ? obj.get("damage_down_per_level").getAsFloat() : fallback.damageDownPerLevel
        );
    }

    private static void saveMobEffectsConfig() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", CONFIG_SCHEMA_VERSION);
        root.addProperty("_comment", "伤害类型药水效果数值表：每种伤害类型注册4个效果 resist_/vulnerable_/amplify_/weaken_<type>（抗性提升/抗性降低/伤害增幅/伤害削弱），本表控制每级数值（实际=每级值×效果等级）。resist_up/down 单位为百分比（5.0=每级±5%抗性，受击端并入附魔抗性加性池）；damage_up/down 为乘区小数（0.10=每级±10%伤害，攻击端并入饰品增伤乘区）。per_type 可逐类型覆盖；defaults 为新增伤害类型补行时的默认来源。新增伤害类型自动补行；删除 damage_types.json 中的类型后对应行自动移除。效果注册需重启，数值热重载");
        root.addProperty("enable_mob_effects", mobEffectsEnabled);
        JsonObject defaults = new JsonObject();
        defaults.addProperty("resist_up_per_level", mobEffectDefaults.resistUpPerLevel);
        defaults.addProperty("resist_down_per_level", mobEffectDefaults.resistDownPerLevel);
        defaults.addProperty("damage_up_per_level", mobEffectDefaults.damageUpPerLevel);
        defaults.addProperty("damage_down_per_level", mobEffectDefaults.damageDownPerLevel);
        root.add("defaults", defaults);
        JsonObject perType = new JsonObject();
        for (Map.Entry<String, MobEffectValues> e : MOB_EFFECT_CACHE.entrySet()) {
            JsonObject row = new JsonObject();
            row.addProperty("resist_up_per_level", e.getValue().resistUpPerLevel);
            row.addProperty("resist_down_per_level", e.getValue().resistDownPerLevel);
            row.addProperty("damage_up_per_level", e.getValue().damageUpPerLevel);
            row.addProperty("damage_down_per_level", e.getValue().damageDownPerLevel);
            perType.add(e.getKey(), row);
        }
        root.add("per_type", perType);
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(MOB_EFFECTS_FILE), StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        } catch (IOException e) {
            DamageOverhaulMod.LOGGER.error("Failed to save mob effects config", e);
        }
    }

    /** 药水效果是否启用 */
    public static boolean isMobEffectsEnabled() { return mobEffectsEnabled; }

    /** 某类型的效果数值，关闭/未定义返回null */
    public static MobEffectValues getMobEffectValues(String damageType) {
        if (!mobEffectsEnabled || damageType == null) return null;
        return MOB_EFFECT_CACHE.get(damageType);
    }

    /** 效果数值表行数（调试用） */
    public static int getMobEffectRowCount() { return MOB_EFFECT_CACHE.size(); }

    /** 效果数值表快照 */
    public static Map<String, MobEffectValues> getMobEffectCacheSnapshot() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(MOB_EFFECT_CACHE));
    }

    public static int getMaxEnchantLevel() { return maxEnchantLevel; }

    private static void loadOrCreateScalingConfigs() {
        // 重载时先清桥接缓存，再分别加载武器与护甲缩放配置
        MoreAttributesBridge.invalidate();
        // Both folders share the same bridge attribute list. The armor call runs second, so the
        // shared scalingAttributes field normally ends up holding the armor folder's columns.
        List<String> bridgeAttrs = MoreAttributesBridge.getAttributeNames();
        loadOneScalingConfig(WEAPON_SCALING_DIR, WEAPON_SCALING_LEGACY, WEAPON_SCALING_CACHE, true,
                "weapon_scaling", "enable_weapon_scaling", bridgeAttrs, true);
        loadOneScalingConfig(ARMOR_SCALING_DIR, ARMOR_SCALING_LEGACY, ARMOR_SCALING_CACHE, false,
                "armor_scaling", "enable_armor_scaling", bridgeAttrs, true);
    }

    /**
     * 读单个配置（武器或盔甲），统一处理：首次创建 / 读元信息 / 读物品行 / 整理 / 扫描 / 落盘。
     * - base_attributes = 文件中已有能力列 ∪ bridgeAttrs（缺的自动补入），无重复；
     * - 首次创建写空表，能力列取 bridgeAttrs；
     * - canScan 且 scanLevel 已设置时，扫描注册表为未收录的对应装备生成全0行；
     * - 有变更时保存。
     */
    private static void loadOneScalingConfig(Path dir, Path legacyFile,
                                             Map<String, ScalingRow> cache, boolean isWeapon,
                                             String configName, String enableKey,
                                             List<String> bridgeAttrs, boolean canScan) {
        try {
            boolean needUpdate = false;
            migrateLegacyFileToFolder(legacyFile, dir, configName, "items");
            JsonObject[] result = readFolderConfig(dir, "items", configName);
            JsonObject meta = result[0];
            JsonObject itemsJson = result[1];
            boolean firstCreate = meta.size() == 0 && itemsJson.size() == 0;
            
            // The defaults are the starting point; the file's thresholds replace them only when
            // present and non-empty.
            LinkedHashMap<String, Float> thresholds = new LinkedHashMap<>(DEFAULT_GRADE_THRESHOLDS);
            LinkedHashMap<String, Float> abilityThresholds = new LinkedHashMap<>(DEFAULT_ABILITY_GRADE_THRESHOLDS);
            if (firstCreate) {
                cache.clear();
                scalingAttributes = new ArrayList<>(bridgeAttrs);   // 首次创建直接写当前可用属性
                if (isWeapon) weaponScalingEnabled = true; else armorScalingEnabled = true;   // 首次创建恒启用
            } else {
                if (checkSchemaVersion(meta, configName)) needUpdate = true;
                // An absent key means enabled.
                boolean enabled = !meta.has(enableKey) || meta.get(enableKey).getAsBoolean();
                if (isWeapon) weaponScalingEnabled = enabled; else armorScalingEnabled = enabled;
                List<String> attrs = new ArrayList<>();
                // Duplicates in base_attributes are kept once, in file order.
                if (meta.has("base_attributes") && meta.get("base_attributes").isJsonArray()) {
                    for (JsonElement e : meta.getAsJsonArray("base_attributes")) {
                        String a = e.getAsString();
                        if (!attrs.contains(a)) attrs.add(a);
                    }
                }
                // bridgeAttrs 中缺失的能力列自动补入
                for (String a : bridgeAttrs) {
                    if (!attrs.contains(a)) {
                        attrs.add(a);
                        logMigration(configName + ": base_attributes 自动补入 more_attributes 新能力列 '" + a + "'");
                        needUpdate = true;
                    }
                }
                // An empty list falls back to the bridge attributes.
                if (attrs.isEmpty()) attrs = new ArrayList<>(bridgeAttrs);
                
                scalingAttributes = attrs;                            // 激活本配置的属性列
                // A non-empty object replaces the whole map in file order; for example, {"S": 2.0}
                // on its own leaves S as the only letter.
                if (meta.has("grade_thresholds") && meta.get("grade_thresholds").isJsonObject()) {
                    LinkedHashMap<String, Float> parsed = new LinkedHashMap<>();
                    for (Map.Entry<String, JsonElement> e : meta.getAsJsonObject("grade_thresholds").entrySet())
                        parsed.put(e.getKey(), e.getValue().getAsFloat());
                    if (!parsed.isEmpty()) thresholds = parsed;   // 读取用户自定义配置
                }
                if (isWeapon) weaponGradeThresholds = thresholds; else armorGradeThresholds = thresholds;
                // ability_grade_thresholds：能力评级（该能力在全部类型的倍率和）的阈值。
                if (meta.has("ability_grade_thresholds") && meta.get("ability_grade_thresholds").isJsonObject()) {
                    LinkedHashMap<String, Float> parsed = new LinkedHashMap<>();
                    for (Map.Entry<String, JsonElement> e : meta.getAsJsonObject("ability_grade_thresholds").entrySet())
                        parsed.put(e.getKey(), e.getValue().getAsFloat());
                    if (!parsed.isEmpty()) abilityThresholds = parsed;
                }
                if (isWeapon) weaponAbilityGradeThresholds = abilityThresholds; else armorAbilityGradeThresholds = abilityThresholds;
                cache.clear();
                for (Map.Entry<String, JsonElement> e : itemsJson.entrySet()) {
                    String itemId = e.getKey();
                    if (!e.getValue().isJsonObject()) continue;
                    if (cache.containsKey(itemId)) { logMigration(configName + ": 物品 '" + itemId + "' 存在重复条目，保留第一条"); continue; }
                    cache.put(itemId, readScalingRow(itemId, e.getValue().getAsJsonObject(), attrs, configName));
                }
            }
            
            if (firstCreate) {
                if (isWeapon) weaponGradeThresholds = thresholds; else armorGradeThresholds = thresholds;   // 首次创建使用默认阈值
                if (isWeapon) weaponAbilityGradeThresholds = abilityThresholds; else armorAbilityGradeThresholds = abilityThresholds;
            } 
            // 整理：类型列=damageTypes 全集，能力列=当前能力列全集（缺则补0、多余丢弃）
            for (ScalingRow row : cache.values())
                if (normalizeScalingRow(row, scalingAttributes)) needUpdate = true;
            // 扫描注册表，为未收录的对应装备生成全0行
            if (canScan && scanLevel != null) {
                // New rows get zeros for the current columns through newZeroScalingRow.
                int scanned = isWeapon ? scanWeaponItems(cache) : scanArmorItems(cache);
                if (scanned > 0) {
                    logMigration(configName + ": 启动扫描新收录 " + scanned + " 件" + (isWeapon ? "武器" : "盔甲") + "（全0行）");
                    needUpdate = true;
                }
            }
            if (firstCreate || needUpdate) {
                saveScalingConfig(dir, cache, isWeapon);
                DamageOverhaulMod.LOGGER.info("{} saved: {} 件装备, 能力列 {} 个",
                        configName, cache.size(), scalingAttributes.size());
            }
            DamageOverhaulMod.LOGGER.info("Loaded {}: {} 件, 启用={}", configName, cache.size(), isWeapon ? weaponScalingEnabled : armorScalingEnabled);
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.error("Failed to load scaling config: " + dir, e);
            FAILED_CONFIGS.add(dir);
        }
    }

    /** 解析一行；未定义的伤害类型与未知能力被移除，缺的列由整理补齐。 */
    private static ScalingRow readScalingRow(String itemId, JsonObject obj, List<String> attrs, String fileName) {
        // Unknown damage types and abilities are removed and logged, non-object type values are
        // skipped silently, and missing columns are left for normalizeScalingRow to add.
        Map<String, Map<String, Float>> result = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> typeEntry : obj.entrySet()) {
            String type = typeEntry.getKey();
            if (!damageTypes.contains(type)) { logMigration(fileName + ": 物品 '" + itemId + "' 引用未定义伤害类型 '" + type + "'，已移除"); continue; }  // 未定义类型 → 移除
            if (!typeEntry.getValue().isJsonObject()) continue;
            Map<String, Float> attrMap = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> a : typeEntry.getValue().getAsJsonObject().entrySet()) {
                if (!attrs.contains(a.getKey())) { logMigration(fileName + ": 物品 '" + itemId + "' 的 " + type + " 引用未知能力 '" + a.getKey() + "'，已移除"); continue; }
                // A non-numeric multiplier throws and fails the folder.
                attrMap.put(a.getKey(), a.getValue().getAsFloat());
            }
            result.put(type, attrMap);
        }
        return new ScalingRow(itemId, result);
    }

    /** 整理：类型列按 damageTypes 排序补齐，能力列按 attrs 排序补齐（缺则补0）；有变更返回 true。 */
    private static boolean normalizeScalingRow(ScalingRow row, List<String> attrs) {
        // For example, damageTypes [fire, dark], attrs [str, agi] and the row {fire={str=0.02}}
        // become {fire={str=0.02, agi=0}, dark={str=0, agi=0}}, with changed true.
        boolean changed = false;
        Map<String, Map<String, Float>> ordered = new LinkedHashMap<>();
        for (String type : damageTypes) {
            Map<String, Float> src = row.multipliers.get(type);
            Map<String, Float> attrMap = new LinkedHashMap<>();
            for (String a : attrs) {
                Float v = src == null ? null : src.get(a);
                attrMap.put(a, v == null ? 0f : v);
                if (v == null) changed = true;
            }
            ordered.put(type, attrMap);
        }
        // Catches types removed from the row even when nothing was missing.
        if (row.multipliers.size() != ordered.size()) changed = true;
        row.multipliers.clear();
        row.multipliers.putAll(ordered);
        return changed;
    }

    /** 扫描注册表：未收录的弓/弩/三叉戟、攻击伤害>0 或已在 WEAPON_CACHE 中的物品补一行（各倍率0）。 */
    private static int scanWeaponItems(Map<String, ScalingRow> cache) {
        int added = 0;
        for (Item item : BuiltInRegistries.f_257033_) {
            ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(item);
            if (id == null || cache.containsKey(id.toString())) continue;
            boolean isWeapon = false;
            try {
                // Bows, crossbows and tridents count regardless of attack damage; other items need
                // positive main-hand attack damage.
                isWeapon = item instanceof BowItem || item instanceof CrossbowItem
                        || item instanceof TridentItem || getItemAttackDamage(item) > 0f;
            } catch (Throwable t) { /* 判定失败视为非武器 */ }
            // Items known to WEAPON_CACHE also count, such as auto-learned ranged weapons.
            if (!isWeapon && WEAPON_CACHE.containsKey(id)) isWeapon = true;
            if (isWeapon) { cache.put(id.toString(), newZeroScalingRow(id.toString())); added++; }
        }
        return added;
    }

    /** 扫描注册表：未收录的 ArmorItem 补一行（各倍率0）。 */
    private static int scanArmorItems(Map<String, ScalingRow> cache) {
        int added = 0;
        for (Item item : BuiltInRegistries.f_257033_) {
            ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(item);
            if (id == null || cache.containsKey(id.toString())) continue;
            if (item instanceof ArmorItem) { cache.put(id.toString(), newZeroScalingRow(id.toString())); added++; }
        }
        return added;
    }

    /**
     * A zero row over every current damage type and the shared scalingAttributes columns.
     */
    private static ScalingRow newZeroScalingRow(String itemId) {
        Map<String, Map<String, Float>> m = new LinkedHashMap<>();
        for (String type : damageTypes) {
            Map<String, Float> attrMap = new LinkedHashMap<>();
            for (String a : scalingAttributes) attrMap.put(a, 0f);
            m.put(type, attrMap);
        }
        return new ScalingRow(itemId, m);
    }

    /**
     * The columns written as base_attributes come from the shared scalingAttributes field.
     */
    private static void saveScalingConfig(Path dir, Map<String, ScalingRow> cache, boolean isWeapon) {
        JsonObject meta = new JsonObject();
        meta.addProperty("_schema_version", CONFIG_SCHEMA_VERSION);
        String kind = isWeapon ? "武器" : "盔甲";
        meta.addProperty("_comment",
                kind + "补正倍率表。属性点来源：安装 more_attributes 时取其已投属性点；"
                + "未安装时由本mod内部属性系统（internal_attributes.json，行为积累自动升级）提供。"
                + "每件装备列出 伤害类型×基础能力 的倍率，补正% = Σ(倍率 × 有效属性点)，"
                + "有效属性点 = 玩家已投等级 − 该能力baseLevel（可为负；新角色为0，需先升级）。"
                + "倍率示例：0.02 = 每点有效属性 +2% 补正；填0=该能力对此类型无补正；"
                + "倍率与属性点任一为0时tooltip不显示该补正。"
                + (isWeapon ? "武器补正按伤害类型独立，加性并入攻击乘区：类型伤害×(1+饰品增伤+药水增伤+武器补正)。"
                : "盔甲补正按伤害类型独立，4件护甲逐件连乘 ∏(1−单件补正)，位于附魔+药水抗性之后、饰品抗性之前。")
                + "字母等级用于tooltip显示（补正>0才显示），阈值可在grade_thresholds自定义。装备固有能力评级（如 力量：S）按该能力在全部伤害类型的倍率和评定，阈值见ability_grade_thresholds。"
                + "启动自动扫描全部" + kind + "生成全0行；新增伤害类型/新能力自动补列");
        meta.addProperty(isWeapon ? "enable_weapon_scaling" : "enable_armor_scaling", isWeapon ? weaponScalingEnabled : armorScalingEnabled);
        JsonArray attrArr = new JsonArray();
        for (String a : scalingAttributes) attrArr.add(a);
        meta.add("base_attributes", attrArr);
        
        JsonObject grades = new JsonObject();
        for (Map.Entry<String, Float> e : (isWeapon ? weaponGradeThresholds : armorGradeThresholds).entrySet()) grades.addProperty(e.getKey(), e.getValue());
        meta.add("grade_thresholds", grades);
        JsonObject abilityGrades = new JsonObject();
        for (Map.Entry<String, Float> e : (isWeapon ? weaponAbilityGradeThresholds : armorAbilityGradeThresholds).entrySet())
            abilityGrades.addProperty(e.getKey(), e.getValue());
        meta.add("ability_grade_thresholds", abilityGrades);

        JsonObject items = new JsonObject();
        for (ScalingRow row : cache.values()) {
            JsonObject rowObj = new JsonObject();
            for (Map.Entry<String, Map<String, Float>> te : row.multipliers.entrySet()) {
                JsonObject attrObj = new JsonObject();
                for (Map.Entry<String, Float> ae : te.getValue().entrySet()) attrObj.addProperty(ae.getKey(), ae.getValue());
                rowObj.add(te.getKey(), attrObj);
            }
            items.add(row.itemId, rowObj);
        }
        String configName = isWeapon ? "weapon_scaling" : "armor_scaling";
        writeFolderConfig(dir, meta, items, "items", configName);
    }
    
    // ==================== 对外存取（运行时补正） ====================

    public static boolean isWeaponScalingEnabled() { return weaponScalingEnabled; }
    public static boolean isArmorScalingEnabled() { return armorScalingEnabled; }
    /** 取武器行；未收录或配置禁用时返回null。 */
    public static ScalingRow getWeaponScalingRow(String itemId) {
        return weaponScalingEnabled ? WEAPON_SCALING_CACHE.get(itemId) : null;
    }
    public static ScalingRow getArmorScalingRow(String itemId) {
        return armorScalingEnabled ? ARMOR_SCALING_CACHE.get(itemId) : null;
    }
    /** 当前能力列的只读副本（用于按序显示）。 */
    public static List<String> getScalingAttributes() { return List.copyOf(scalingAttributes); }

    /**
     * 算装备对玩家的补正：返回 类型名 → 补正%。row/points任一为空时为空map，合计为0的类型不列出。
     * points为玩家对各基础能力的属性点。
     */
    public static Map<String, Float> computeCorrections(ScalingRow row, Map<String, Integer> points) {
        Map<String, Float> result = new LinkedHashMap<>();
        if (row == null || points == null || points.isEmpty()) return result;
        for (Map.Entry<String, Map<String, Float>> te : row.multipliers.entrySet()) {
            float sum = 0f;
            for (Map.Entry<String, Float> ae : te.getValue().entrySet()) {
                float mult = ae.getValue();
                // Zero multipliers and zero points are skipped, and a missing ability counts as 0
                // points.
                if (mult == 0f) continue;                                            // 倍率0跳过
                int p = points.getOrDefault(ae.getKey(), 0);
                if (p == 0) continue;
                // For example, {fire={str=0.02, agi=0.01}} with points {str=5, agi=-2} gives fire
                // 0.1 − 0.02 = 0.08; negative points lower the sum.
                sum += mult * p;
            }
            if (sum != 0f) result.put(te.getKey(), sum);
        }
        return result;
    }

    /** 等级字母：按阈值顺序返回首个达到的字母键；补正≤0或不足返回null */
    public static String gradeFor(double correction, boolean weapon) {
        // Non-positive corrections get no letter.
        if (correction <= 0) return null;
        // Thresholds are scanned in map order and the first one reached wins; with the defaults,
        // 0.8 gives B and 0.1 gives E.
        Map<String, Float> thresholds = weapon ? weaponGradeThresholds : armorGradeThresholds;
        for (Map.Entry<String, Float> e : thresholds.entrySet())
            if (correction >= e.getValue()) return e.getKey();
        // Null only when no threshold is reached, such as with a custom map that has no 0 entry.
        return null;
    }
    
    /**
     * 计算本装备在各能力上的体现等级：该能力在全部伤害类型的正倍率和，逐能力用
     * ability_grade_thresholds 评级（不足则不列出，字母键取自配置）。
     * 返回 能力名→字母，按能力列顺序排列。
     */
    public static LinkedHashMap<String, String> getAbilityGrades(ScalingRow row, boolean weapon) {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        if (row == null) return result;
        List<String> attrOrder = scalingAttributes;
        // When the shared columns are empty, the ability keys of the first type are used instead.
        if (attrOrder.isEmpty()) {
            for (Map<String, Float> m : row.multipliers.values()) { attrOrder = new ArrayList<>(m.keySet()); break; }
        }
        Map<String, Float> sums = new LinkedHashMap<>();
        for (Map<String, Float> attrs : row.multipliers.values())
            for (Map.Entry<String, Float> ae : attrs.entrySet())
                if (ae.getValue() != null && ae.getValue() > 0f) sums.merge(ae.getKey(), ae.getValue(), Float::sum);   // 只累计正向体现
        // For example, str at 0.02 for fire and 0.015 for dark sums to 0.035, which reaches B with
        // the default ability thresholds.
        Map<String, Float> thresholds = weapon ? weaponAbilityGradeThresholds : armorAbilityGradeThresholds;
        for (String attr : attrOrder) {
            Float sum = sums.get(attr);
            if (sum == null || sum <= 0f) continue;
            for (Map.Entry<String, Float> e : thresholds.entrySet())
                if (sum >= e.getValue()) { result.put(attr, e.getKey()); break; }
        }
        return result;
    }

    /** 已收录武器件数 */
    public static int getWeaponScalingCount() { return WEAPON_SCALING_CACHE.size(); }
    /** 已收录盔甲件数 */
    public static int getArmorScalingCount() { return ARMOR_SCALING_CACHE.size(); }
    /** 武器配置快照（只读，稀疏：仅含非零倍率，全0行省略）。 */
    public static Map<String, ScalingRow> getWeaponScalingSnapshot() { return sparseScalingSnapshot(WEAPON_SCALING_CACHE); }
    /** 盔甲配置快照（只读，稀疏：仅含非零倍率，全0行省略）。 */
    public static Map<String, ScalingRow> getArmorScalingSnapshot() { return sparseScalingSnapshot(ARMOR_SCALING_CACHE); }
    
    /**
     * Keeps only nonzero multipliers, and only types that have any; all-zero rows are left out.
     */
    private static Map<String, ScalingRow> sparseScalingSnapshot(Map<String, ScalingRow> src) {
        Map<String, ScalingRow> copy = new LinkedHashMap<>();
        for (ScalingRow row : src.values()) {
            if (row.isAllZero()) continue;
            Map<String, Map<String, Float>> sparse = new LinkedHashMap<>();
            for (Map.Entry<String, Map<String, Float>> te : row.multipliers.entrySet()) {
                Map<String, Float> attrs = new LinkedHashMap<>();
                for (Map.Entry<String, Float> ae : te.getValue().entrySet())
                    if (ae.getValue() != null && ae.getValue() != 0f) attrs.put(ae.getKey(), ae.getValue());
                if (!attrs.isEmpty()) sparse.put(te.getKey(), attrs);
            }
            if (!sparse.isEmpty()) copy.put(row.itemId, new ScalingRow(row.itemId, sparse));
        }
        return Collections.unmodifiableMap(copy);
    }

    private static void loadOrCreateWeaponGuardBreakConfig() {
        try {
            // When the file is missing, an empty table is written and no scan runs until the next
            // load.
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
            FAILED_CONFIGS.add(WEAPON_GUARD_BREAK_FILE);
        }
    }

    /**
     * Uses the same weapon test as scanWeaponItems: a bow, crossbow or trident, positive attack
     * damage, or presence in WEAPON_CACHE.
     */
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

    /**
     * impact_effect is omitted for rows without one.
     */
    private static void saveWeaponGuardBreakConfig() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", CONFIG_SCHEMA_VERSION);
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
            // When the file is missing, an empty table is written and no scan runs until the next
            // load.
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
            FAILED_CONFIGS.add(ARMOR_TOUGHNESS_FILE);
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
        root.addProperty("_schema_version", CONFIG_SCHEMA_VERSION);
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
            // When the file is missing, the in-memory values are written; these are the field
            // defaults unless an earlier load changed them.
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

                // An absent key means 10.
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
            FAILED_CONFIGS.add(PLAYER_CONFIG_FILE);
        }
    }

    private static void savePlayerConfig() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", CONFIG_SCHEMA_VERSION);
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
            // When the file is missing, three built-in presets are written.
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
                        // A legacy direction is used only when up_down is absent. For example,
                        // "up" gives (1, 0, 0), and an unknown word such as "sideways" gives all
                        // zeros.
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

                // An empty effect table falls back to light_knockback and is rewritten.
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
            FAILED_CONFIGS.add(IMPACT_EFFECTS_FILE);
        }
    }

    // ==================== 冲击效果配置 ====================

    private static void saveImpactEffectsConfig() {
        // Only the three-axis form is written, so a migrated legacy direction is not kept.
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", CONFIG_SCHEMA_VERSION);
        root.addProperty("_comment", "冲击效果预设表。方向为三轴数值（相对受害者朝向）：up_down=上下（+上升/-下降），left_right=左右（+右/-左），forward_backward=前后（+前/-后）。distance=位移距离；duration_tick=玩家stun/freeze时长(tick)；ai_pause_tick=mob AI暂停时长(tick)。武器 guard_break > 目标总韧性时触发武器指定的 impact_effect");
        JsonObject effects = new JsonObject();
        for (ImpactEffect ie : IMPACT_EFFECTS_CACHE.values()) {
            JsonObject obj = new JsonObject();
            obj.addProperty("up_down", ie.upDown);
            obj.addProperty("left_right", ie.leftRight);
            obj.addProperty("forward_backward", ie.forwardBackward);
            obj.addProperty("distance", ie.distance);
            obj.addProperty("duration_tick", ie.durationTick);
            obj.addProperty("ai_pause_tick", ie.aiPauseTick);
            effects.add(ie.id, obj);
        }
        root.add("effects", effects);
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(IMPACT_EFFECTS_FILE),
                StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        } catch (IOException e) {
            DamageOverhaulMod.LOGGER.error("Failed to save impact_effects config", e);
        }
    }

    // ==================== 查询 ====================

    public static WeaponGuardBreak getWeaponGuardBreak(String itemId) { return WEAPON_GUARD_BREAK_CACHE.get(itemId); }
    public static ArmorToughness getArmorToughness(String itemId) { return ARMOR_TOUGHNESS_CACHE.get(itemId); }
    public static ImpactEffect getImpactEffect(String effectId) { return IMPACT_EFFECTS_CACHE.get(effectId); }
    public static float getPlayerBaseToughness() { return playerBaseToughness; }
    /**
     * These are unmodifiable views over the live collections, so they reflect later reloads.
     */
    public static List<String> getPlayerImmuneImpactEffects() { return Collections.unmodifiableList(playerImmuneImpactEffects); }
    public static Map<String, String> getPlayerImpactEffectRemap() { return Collections.unmodifiableMap(playerImpactEffectRemap); }

    // ---- 快照（不可变） ----
    public static Map<String, WeaponGuardBreak> getWeaponGuardBreakSnapshot() {
        // Rows with no guard break and no effect are left out; the kept rows are copied.
        Map<String, WeaponGuardBreak> copy = new LinkedHashMap<>();
        for (WeaponGuardBreak wgb : WEAPON_GUARD_BREAK_CACHE.values()) {
            if (wgb.guardBreak > 0 || wgb.impactEffect != null)
                copy.put(wgb.itemId, new WeaponGuardBreak(wgb.itemId, wgb.guardBreak, wgb.impactEffect));
        }
        return Collections.unmodifiableMap(copy);
    }

    /**
     * Only rows with positive toughness are kept.
     */
    public static Map<String, ArmorToughness> getArmorToughnessSnapshot() {
        Map<String, ArmorToughness> copy = new LinkedHashMap<>();
        for (ArmorToughness at : ARMOR_TOUGHNESS_CACHE.values()) {
            if (at.toughness > 0) copy.put(at.itemId, new ArmorToughness(at.itemId, at.toughness));
        }
        return Collections.unmodifiableMap(copy);
    }

    public static Map<String, ImpactEffect> getImpactEffectsSnapshot() {
        Map<String, ImpactEffect> copy = new LinkedHashMap<>();
        for (ImpactEffect ie : IMPACT_EFFECTS_CACHE.values()) {
            copy.put(ie.id, new ImpactEffect(ie.id, ie.upDown, ie.leftRight,
                    ie.forwardBackward, ie.distance, ie.durationTick, ie.aiPauseTick));
        }
        return Collections.unmodifiableMap(copy);
    }

    // ==================== 内部属性系统 ====================

    private static void resetInternalAttributesToDefaults() {
        // Each int[] holds {base_level, max_level}. strength starts at base level 10 and the rest
        // at 0, all capped at 100.
        INTERNAL_ATTRIBUTES.clear();
        INTERNAL_ATTRIBUTES.put("strength", new int[]{10, 100});
        INTERNAL_ATTRIBUTES.put("health", new int[]{0, 100});
        INTERNAL_ATTRIBUTES.put("focus", new int[]{0, 100});
        INTERNAL_ATTRIBUTES.put("stamina", new int[]{0, 100});
        INTERNAL_ATTRIBUTES.put("endurance", new int[]{0, 100});
        INTERNAL_ATTRIBUTES.put("intelligence", new int[]{0, 100});
        INTERNAL_ATTRIBUTES.put("agility", new int[]{0, 100});
        INTERNAL_ATTRIBUTES.put("skill", new int[]{0, 100});
        INTERNAL_ATTRIBUTES.put("luck", new int[]{0, 100});
        INTERNAL_XP_SOURCES.clear();
        putXpSource("kill", "strength", 5.0);
        putXpSource("kill", "luck", 1.0);
        putXpSource("deal_damage", "strength", 0.2);
        putXpSource("deal_damage", "focus", 0.1);
        putXpSource("take_damage", "endurance", 0.3);
        putXpSource("take_damage", "health", 0.1);
        putXpSource("mine_block", "stamina", 1.0);
        putXpSource("sprint_second", "agility", 0.5);
        putXpSource("jump", "agility", 1.0);
        putXpSource("craft_item", "skill", 2.0);
        putXpSource("fish", "luck", 5.0);
        putXpSource("trade", "luck", 3.0);
        putXpSource("trade", "skill", 1.0);
        putXpSource("breed_animal", "luck", 2.0);
        putXpSource("eat_food", "health", 1.0);
    }

    private static void putXpSource(String source, String attr, double amount) {
        INTERNAL_XP_SOURCES.computeIfAbsent(source, k -> new LinkedHashMap<>()).put(attr, amount);
    }

    private static void loadOrCreateInternalAttributesConfig() {
        try {
            boolean needUpdate = false;
            boolean firstCreate = !Files.exists(INTERNAL_ATTRIBUTES_FILE);
            if (firstCreate) {
                internalAttributesEnabled = true;
                internalLevelBaseXp = 100.0;
                internalLevelExponent = 1.5;
                killHealthDivisor = 20.0;
                resetInternalAttributesToDefaults();
            } else {
                try (Reader reader = new InputStreamReader(
                        Files.newInputStream(INTERNAL_ATTRIBUTES_FILE), StandardCharsets.UTF_8)) {
                    JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                    if (checkSchemaVersion(root, "internal_attributes.json")) needUpdate = true;
                    internalAttributesEnabled = !root.has("enable_internal_attributes")
                            || root.get("enable_internal_attributes").getAsBoolean();
                    if (root.has("level_curve") && root.get("level_curve").isJsonObject()) {
                        JsonObject curve = root.getAsJsonObject("level_curve");
                        // Clamped so that base_xp is at least 1 and exponent at least 0.1. Fields
                        // that are absent keep whatever the previous load set.
                        if (curve.has("base_xp")) internalLevelBaseXp = Math.max(1.0, curve.get("base_xp").getAsDouble());
                        if (curve.has("exponent")) internalLevelExponent = Math.max(0.1, curve.get("exponent").getAsDouble());
                    }
                    if (root.has("kill_health_divisor")) killHealthDivisor = Math.max(1.0, root.get("kill_health_divisor").getAsDouble());
                    INTERNAL_ATTRIBUTES.clear();
                    if (root.has("attributes") && root.get("attributes").isJsonObject()) {
                        for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("attributes").entrySet()) {
                            if (!e.getValue().isJsonObject()) continue;
                            JsonObject ao = e.getValue().getAsJsonObject();
                            int base = ao.has("base_level") ? ao.get("base_level").getAsInt() : 0;
                            int max = ao.has("max_level") ? ao.get("max_level").getAsInt() : 100;
                            // The base level is clamped to 0 or more and the max level to 1 or
                            // more.
                            INTERNAL_ATTRIBUTES.put(e.getKey(), new int[]{Math.max(0, base), Math.max(1, max)});
                        }
                    }
                    // These nine abilities are added back whenever they are missing, so they
                    // cannot be removed through the file.
                    String[][] defaults = {{"strength", "10"}, {"health", "0"}, {"focus", "0"}, {"stamina", "0"},
                            {"endurance", "0"}, {"intelligence", "0"}, {"agility", "0"}, {"skill", "0"}, {"luck", "0"}};
                    for (String[] d : defaults) {
                        if (!INTERNAL_ATTRIBUTES.containsKey(d[0])) {
                            INTERNAL_ATTRIBUTES.put(d[0], new int[]{Integer.parseInt(d[1]), 100});
                            logMigration("internal_attributes.json: attributes 自动补入缺失能力 '" + d[0] + "'");
                            needUpdate = true;
                        }
                    }
                    if (INTERNAL_ATTRIBUTES.isEmpty()) {
                        resetInternalAttributesToDefaults();
                        needUpdate = true;
                    }
                    INTERNAL_XP_SOURCES.clear();
                    if (root.has("xp_sources") && root.get("xp_sources").isJsonObject()) {
                        for (Map.Entry<String, JsonElement> se : root.getAsJsonObject("xp_sources").entrySet()) {
                            if (!se.getValue().isJsonObject()) continue;
                            Map<String, Double> amounts = new LinkedHashMap<>();
                            for (Map.Entry<String, JsonElement> ae : se.getValue().getAsJsonObject().entrySet()) {
                                // Abilities not in INTERNAL_ATTRIBUTES are dropped from the source
                                // and logged.
                                if (!INTERNAL_ATTRIBUTES.containsKey(ae.getKey())) {
                                    logMigration("internal_attributes.json: xp_sources." + se.getKey()
                                            + " 引用未知能力 '" + ae.getKey() + "'，已移除");
                                    needUpdate = true;
                                    continue;
                                }
                                amounts.put(ae.getKey(), ae.getValue().getAsDouble());
                            }
                            // A source left empty is not stored.
                            if (!amounts.isEmpty()) INTERNAL_XP_SOURCES.put(se.getKey(), amounts);
                        }
                    }
                    // An empty or missing xp_sources table falls back to the default sources.
                    if (INTERNAL_XP_SOURCES.isEmpty()) {
                        INTERNAL_XP_SOURCES.clear();
                        putXpSource("kill", "strength", 5.0); putXpSource("kill", "luck", 1.0);
                        putXpSource("deal_damage", "strength", 0.2); putXpSource("deal_damage", "focus", 0.1);
                        putXpSource("take_damage", "endurance", 0.3); putXpSource("take_damage", "health", 0.1);
                        putXpSource("mine_block", "stamina", 1.0); putXpSource("sprint_second", "agility", 0.5);
                        putXpSource("jump", "agility", 1.0); putXpSource("craft_item", "skill", 2.0);
                        putXpSource("fish", "luck", 5.0); putXpSource("trade", "luck", 3.0);
                        putXpSource("trade", "skill", 1.0); putXpSource("breed_animal", "luck", 2.0);
                        putXpSource("eat_food", "health", 1.0);
                    }
                }
            }
            if (firstCreate || needUpdate) {
                if (!firstCreate) backupBeforeSave(INTERNAL_ATTRIBUTES_FILE, "internal_attributes.json migration");
                saveInternalAttributesConfig();
                DamageOverhaulMod.LOGGER.info("internal_attributes.json saved: {} 能力, {} 经验来源",
                        INTERNAL_ATTRIBUTES.size(), INTERNAL_XP_SOURCES.size());
            }
            DamageOverhaulMod.LOGGER.info("Loaded internal_attributes.json: {} 能力, 启用={}, base_xp={}, exponent={}",
                    INTERNAL_ATTRIBUTES.size(), internalAttributesEnabled, internalLevelBaseXp, internalLevelExponent);
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.error("Failed to load internal attributes config: " + INTERNAL_ATTRIBUTES_FILE, e);
            FAILED_CONFIGS.add(INTERNAL_ATTRIBUTES_FILE);
            // On failure, the defaults fill in only if nothing was loaded before.
            if (INTERNAL_ATTRIBUTES.isEmpty()) resetInternalAttributesToDefaults();
        }
    }

    private static void saveInternalAttributesConfig() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", CONFIG_SCHEMA_VERSION);
        root.addProperty("_comment", "内部属性系统（more_attributes 未安装时启用；已安装时本系统完全休眠，数据保留）。"
                + "玩家通过行为自动获得经验并升级：升级所需经验 = base_xp × (当前有效等级+1)^exponent。"
                + "有效属性点 = 等级 − base_level，供装备补正（weapon_scaling/armor_scaling）作为数据源。"
                + "xp_sources 为行为→能力→每次经验："
                + "kill=击杀(按目标最大生命/除数放大) deal_damage=每点伤害 take_damage=每点承伤"
                + " mine_block=挖掘 sprint_second=每秒疾跑 jump=跳跃 craft_item=合成"
                + " fish=钓鱼 trade=交易 breed_animal=繁殖 eat_food=进食。可自由增删来源键与能力列。");
        root.addProperty("enable_internal_attributes", internalAttributesEnabled);
        JsonObject curve = new JsonObject();
        curve.addProperty("base_xp", internalLevelBaseXp);
        curve.addProperty("exponent", internalLevelExponent);
        root.add("level_curve", curve);
        root.addProperty("kill_health_divisor", killHealthDivisor);
        JsonObject attrs = new JsonObject();
        for (Map.Entry<String, int[]> e : INTERNAL_ATTRIBUTES.entrySet()) {
            JsonObject ao = new JsonObject();
            ao.addProperty("base_level", e.getValue()[0]);
            ao.addProperty("max_level", e.getValue()[1]);
            attrs.add(e.getKey(), ao);
        }
        root.add("attributes", attrs);
        JsonObject sources = new JsonObject();
        for (Map.Entry<String, Map<String, Double>> se : INTERNAL_XP_SOURCES.entrySet()) {
            JsonObject so = new JsonObject();
            for (Map.Entry<String, Double> ae : se.getValue().entrySet()) so.addProperty(ae.getKey(), ae.getValue());
            sources.add(se.getKey(), so);
        }
        root.add("xp_sources", sources);
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(INTERNAL_ATTRIBUTES_FILE),
                StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        } catch (IOException e) {
            DamageOverhaulMod.LOGGER.error("Failed to save internal attributes config", e);
        }
    }

    public static boolean isInternalAttributesEnabled() { return internalAttributesEnabled; }
    public static List<String> getInternalAttributeNames() { return new ArrayList<>(INTERNAL_ATTRIBUTES.keySet()); }

    /**
     * Unknown abilities default to base level 0 and max level 100.
     */
    public static int getInternalBaseLevel(String name) { int[] v = INTERNAL_ATTRIBUTES.get(name); return v == null ? 0 : v[0]; }
    public static int getInternalMaxLevel(String name) { int[] v = INTERNAL_ATTRIBUTES.get(name); return v == null ? 100 : v[1]; }
    public static Map<String, Integer> getInternalBaseLevels() {
        Map<String, Integer> result = new LinkedHashMap<>();
        for (Map.Entry<String, int[]> e : INTERNAL_ATTRIBUTES.entrySet()) result.put(e.getKey(), e.getValue()[0]);
        return result;
    }
    public static double getInternalLevelBaseXp() { return internalLevelBaseXp; }
    public static double getInternalLevelExponent() { return internalLevelExponent; }
    public static double getKillHealthDivisor() { return killHealthDivisor; }
    public static Map<String, Double> getInternalXpSource(String sourceKey) {
        Map<String, Double> src = INTERNAL_XP_SOURCES.get(sourceKey);
        return src == null ? Collections.emptyMap() : Collections.unmodifiableMap(src);
    }
    public static double internalXpRequired(String attr, int currentLevel) {
        // Levels below the base count as effective 0. For example, strength with base 10 at level
        // 12 is effective 2 and needs 100 × 3^1.5 ≈ 519.6 XP with the defaults, while at level 5
        // it needs 100.
        int effective = Math.max(0, currentLevel - getInternalBaseLevel(attr));
        return internalLevelBaseXp * Math.pow(effective + 1, internalLevelExponent);
    }

    // Reads the damage types straight from the file while the loaded list is still empty; falls back to the defaults.
    private static List<String> getEarlyDamageTypes() {
        // Once the types are loaded, the live list is returned. Otherwise the file is read without
        // any migration, and any failure or empty list yields the defaults.
        if (!damageTypes.isEmpty()) return damageTypes;
        try {
            if (Files.exists(DAMAGE_TYPES_FILE)) {
                try (Reader reader = new InputStreamReader(Files.newInputStream(DAMAGE_TYPES_FILE), StandardCharsets.UTF_8)) {
                    JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                    List<String> list = new ArrayList<>();
                    if (root.has("damage_types") && root.get("damage_types").isJsonArray()) {
                        for (JsonElement e : root.getAsJsonArray("damage_types")) {
                            String name = e.getAsString();
                            if (!name.isEmpty() && !list.contains(name)) list.add(name);
                        }
                    }
                    if (!list.isEmpty()) return list;
                }
            }
        } catch (Exception ignored) {}
        return new ArrayList<>(DEFAULT_DAMAGE_TYPES);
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
        // Saved only when at least one charm was added, after a backup.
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
        // Serves the cache when it is filled. Otherwise it builds the cache from charms.json
        // without the legacy frame and field migrations that loadOrCreateCharmsConfig performs.
        try {
            if (!Files.exists(CHARMS_FILE)) {
                // 首次生成：为默认伤害类型生成默认饰品
                charmDefaultFrameSpeed = 8;
                // When the file is missing, charms are built from the built-in default types, not
                // from damage_types.json.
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
            // Adds charms for the types read early from damage_types.json, saving only if any were
            // added.
            autoFillMissingCharms();
        } catch (Exception e) {
            // On failure, whatever was cached so far is returned.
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
        // Returns false for null or for items already known.
        if (itemId == null || WEAPON_CACHE.containsKey(itemId)) return false;
        Map<String, Float> distMap = new HashMap<>();
        for (String type : damageTypes) distMap.put(type, 0f);
        // piercing is set to 1 even if it is not a current damage type.
        distMap.put("piercing", 1f);
        WeaponDistribution wd = new WeaponDistribution();
        wd.displayName = itemId.m_135815_();
        wd.damageDistribution = distMap;
        WEAPON_CACHE.put(itemId, wd);
        logMigration("weapon_distributions: 自动学习远程武器 " + itemId + "（默认穿刺100%，可手动修改分布）");
        // Written only when the folder loaded fine; no backup is taken here.
        if (loadedFine(WEAPON_DISTRIBUTIONS_DIR)) saveWeaponConfig(); // 上次读取失败时不回写
        DamageOverhaulMod.LOGGER.info("[AutoLearn] 新增远程武器分布条目: {}（默认穿刺100%）", itemId);
        return true;
    }

    public static boolean isAutoLearnRangedWeapons() { return autoLearnRangedWeapons; }

    public static ArmorResistance getArmorResistance(ResourceLocation itemId) {
        return ARMOR_CACHE.getOrDefault(itemId, null);
    }

    /**
     * Returns the live list.
     */
    public static List<String> getDamageTypes() { return damageTypes; }

    public static String getRangedDamageSource() { return rangedDamageSource; }

    public static String getRangedDamageSourceForProjectile(ResourceLocation projectileId) {
        // For example, a global source of "projectile" with followDefault false gives "weapon".
        // Unknown projectiles use the global value.
        ProjectileConfig cfg = PROJECTILE_CACHE.get(projectileId);
        if (cfg == null) return rangedDamageSource;
        if (cfg.followDefault) return rangedDamageSource;
        // reverse of global
        return "weapon".equals(rangedDamageSource) ? "projectile" : "weapon";
    }

    public static Map<String, Float> getProjectileDistribution(ResourceLocation entityId) {
        ProjectileConfig cfg = PROJECTILE_CACHE.get(entityId);
        // Returns the live distribution map, or null for unknown projectiles.
        return cfg != null ? cfg.damageDistribution : null;
    }

    public static Map<ResourceLocation, ProjectileConfig> getAllProjectileConfigs() {
        // An unmodifiable view over the live cache.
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
    /**
     * Returns the live, mutable map.
     */
    public static Map<ResourceLocation, ManaRepairEntry> getAllManaRepairEntries() { return MANA_REPAIR_CACHE; }
    public static boolean isStaticRepairEnabled() { return staticRepairEnabled; }
    public static int getStaticRepairInterval() { return staticRepairInterval; }
    public static int getStaticRepairPerTick() { return staticRepairPerTick; }

    // ===== 配置快照（只读副本）=====

    public static Map<ResourceLocation, WeaponDistribution> getWeaponCacheSnapshot() {
        // Only the name and distribution are copied; guardBreak and impactEffect keep their
        // defaults in the copy.
        Map<ResourceLocation, WeaponDistribution> copy = new LinkedHashMap<>();
        for (var e : WEAPON_CACHE.entrySet()) {
            var src = e.getValue();
            var dst = new WeaponDistribution();
            dst.displayName = src.displayName;
            dst.damageDistribution = new LinkedHashMap<>(src.damageDistribution == null ? Map.of() : src.damageDistribution);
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
            dst.resistances = new LinkedHashMap<>(src.resistances == null ? Map.of() : src.resistances);
            copy.put(e.getKey(), dst);
        }
        return Collections.unmodifiableMap(copy);
    }

    public static Map<ResourceLocation, ProjectileConfig> getProjectileCacheSnapshot() {
        Map<ResourceLocation, ProjectileConfig> copy = new LinkedHashMap<>();
        for (var e : PROJECTILE_CACHE.entrySet()) {
            var src = e.getValue();
            Map<String, Float> dist = new LinkedHashMap<>(src.damageDistribution == null ? Map.of() : src.damageDistribution);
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
        // newDamageTypes must be non-null, because the list copy throws otherwise.
        damageTypes = new ArrayList<>(newDamageTypes);
        WEAPON_CACHE.clear();
        // A null map clears the cache; otherwise the entries are copied in, sharing value objects
        // with the caller.
        WEAPON_CACHE.putAll(newWeapons == null ? Map.of() : newWeapons);
        ARMOR_CACHE.clear();
        ARMOR_CACHE.putAll(newArmors == null ? Map.of() : newArmors);
        PROJECTILE_CACHE.clear();
        PROJECTILE_CACHE.putAll(newProjectiles == null ? Map.of() : newProjectiles);
        MANA_REPAIR_CACHE.clear();
        MANA_REPAIR_CACHE.putAll(newMana == null ? Map.of() : newMana);
        // A null or empty value keeps the current source.
        if (newRangedSource != null && !newRangedSource.isEmpty()) rangedDamageSource = newRangedSource;
        // An empty map keeps the current switches.
        if (newDisplay != null && !newDisplay.isEmpty()) { DISPLAY_CONFIG.clear(); DISPLAY_CONFIG.putAll(newDisplay); }
        PROJ_ITEM_MAP.clear();
        if (newProjItemMap != null && !newProjItemMap.isEmpty()) {
            for (var e : newProjItemMap.entrySet()) {
                // Mapping entries are copied so that later edits to the passed map's values do not
                // reach the cache.
                PROJ_ITEM_MAP.put(e.getKey(), new ProjectileItemMapping(e.getValue().entityId, e.getValue().replaceEntity));
            }
        }
        // Runs after the projectile cache has been replaced, so self-mappings and arrow-tag
        // mappings are added for the new projectile set.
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
        // An empty list keeps the current columns. The resistance, unarmed, block, charm and
        // player caches are not touched here.
        if (newScalingAttributes != null && !newScalingAttributes.isEmpty()) scalingAttributes = new ArrayList<>(newScalingAttributes);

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
        // Empty means the config has not been loaded; a fresh default map is returned without
        // being stored.
        if (PROJECTILE_STRIKE_BONUS_LEVELS.isEmpty()) {
            Map<String, Float> d = new LinkedHashMap<>();
            d.put("1", 0.10f); d.put("2", 0.20f); d.put("3", 0.30f); d.put("4", 0.40f);
            return d;
        }
        return Collections.unmodifiableMap(PROJECTILE_STRIKE_BONUS_LEVELS);
    }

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
                // Versioned against PROJ_STRIKE_SCHEMA instead of the shared schema version.
                if (!root.has("_schema_version")) {
                    logMigration("projectile_strike_config.json: 缺少 _schema_version，已补 v1");
                    needUpdate = true;
                } else {
                    int v = root.get("_schema_version").getAsInt();
                    if (v < PROJ_STRIKE_SCHEMA) {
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
                            // Negative bonuses become 0; for example, -0.1 is stored as 0.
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
                            // A non-numeric value falls back to the default only for levels 1 to
                            // 4; any other level is dropped.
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
            FAILED_CONFIGS.add(PROJECTILE_STRIKE_FILE);
            // On failure, the defaults are installed in memory.
            PROJECTILE_STRIKE_BONUS_LEVELS.clear();
            PROJECTILE_STRIKE_BONUS_LEVELS.putAll(getDefaultProjectileStrikeBonusLevels());
        }
    }

    /**
     * Stamped with PROJ_STRIKE_SCHEMA.
     */
    private static void saveProjectileStrikeConfig() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", PROJ_STRIKE_SCHEMA);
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

    /** 读写 display_config.json，不存在则新建默认配置；true=显示，false=隐藏。 */
    private static void loadOrCreateDisplayConfig() {
        try {
            if (!Files.exists(CONFIG_PATH)) Files.createDirectories(CONFIG_PATH);
            if (!Files.exists(DISPLAY_CONFIG_FILE)) {
                saveDisplayConfig();
                DamageOverhaulMod.LOGGER.info("Generated default display config: {}", DISPLAY_CONFIG_FILE);
                return;
            }
            JsonElement el;
            try (Reader reader = new InputStreamReader(Files.newInputStream(DISPLAY_CONFIG_FILE), StandardCharsets.UTF_8)) {
                el = JsonParser.parseReader(reader);
            }
            // A non-object file keeps the in-memory switches and is neither rewritten nor marked
            // failed.
            if (!el.isJsonObject()) { DamageOverhaulMod.LOGGER.warn("display_config.json 非 object，使用默认显示配置"); return; }
            JsonObject root = el.getAsJsonObject();
            boolean needsSave = false;
            // A missing version reads as 0 and forces a rewrite.
            int schemaVersion = root.has("_schema_version") ? root.get("_schema_version").getAsInt() : 0;
            if (schemaVersion < DISPLAY_SCHEMA) { needsSave = true; logMigration("display_config: schema " + schemaVersion + "→2（补齐缺失开关）"); }
            // Only known switches are read. A switch missing from the file keeps its current value
            // and is added on rewrite, while other keys in the file are ignored and dropped on
            // rewrite.
            for (String key : DISPLAY_CONFIG.keySet()) {
                if (root.has(key)) DISPLAY_CONFIG.put(key, root.get(key).getAsBoolean());
                else { needsSave = true; logMigration("display_config: 新增开关 " + key + " = " + DISPLAY_CONFIG.get(key)); }
            }
            // Rewritten without a backup.
            if (needsSave) saveDisplayConfig();
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.error("Failed to load display config", e);
            FAILED_CONFIGS.add(DISPLAY_CONFIG_FILE);
        }
    }

    private static void saveDisplayConfig() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", DISPLAY_SCHEMA);
        root.addProperty("_comment", "物品 tooltip 显示开关。true=显示；false=隐藏。被服务端推送覆盖时此本地文件可能不生效（见 /damageoverhaul status 的 sync 来源）");
        for (var e : DISPLAY_CONFIG.entrySet()) root.addProperty(e.getKey(), e.getValue());
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(DISPLAY_CONFIG_FILE), StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        } catch (IOException e) { DamageOverhaulMod.LOGGER.error("Failed to save display_config", e); }
    }

    /** 读写物品→射弹实体映射；不存在则新建，并自动扫描补全箭类。 */
    @SuppressWarnings("deprecation")
    private static void loadOrCreateProjectileItemMap() {
        try {
            if (!Files.exists(CONFIG_PATH)) Files.createDirectories(CONFIG_PATH);
            // When the file is missing, the mappings come only from the auto-scan and are written.
            if (!Files.exists(PROJ_ITEM_MAP_FILE)) {
                PROJ_ITEM_MAP.clear();
                allowDangerousReplace = false;
                autoScanProjectileItems();
                saveProjectileItemMap();
                DamageOverhaulMod.LOGGER.info("Generated projectile_item_mappings: {} (auto-scanned)", PROJ_ITEM_MAP_FILE);
                return;
            }
            JsonElement el;
            try (Reader reader = new InputStreamReader(Files.newInputStream(PROJ_ITEM_MAP_FILE), StandardCharsets.UTF_8)) {
                el = JsonParser.parseReader(reader);
            }
            // A non-object file is replaced in memory by the scan result but is not rewritten.
            if (!el.isJsonObject()) { DamageOverhaulMod.LOGGER.warn("projectile_item_mappings.json 非 object，使用自动扫描"); PROJ_ITEM_MAP.clear(); allowDangerousReplace = false; autoScanProjectileItems(); return; }
            JsonObject root = el.getAsJsonObject();
            boolean needsSave = false;
            int schemaVersion = root.has("_schema_version") ? root.get("_schema_version").getAsInt() : 0;
            if (schemaVersion < PROJ_ITEM_MAP_SCHEMA) { needsSave = true; logMigration("projectile_item_mappings: schema " + schemaVersion + "→2"); }
            // An absent key means false.
            allowDangerousReplace = root.has("allow_dangerous_replace") && root.get("allow_dangerous_replace").getAsBoolean();
            PROJ_ITEM_MAP.clear();
            if (root.has("mappings") && root.get("mappings").isJsonObject()) {
                JsonObject mappings = root.getAsJsonObject("mappings");
                for (var e : mappings.entrySet()) {
                    try {
                        // Each entry is parsed on its own. A bad id or a missing entity key is
                        // skipped silently and disappears at the next save.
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
            if (schemaVersion < PROJ_ITEM_MAP_SCHEMA) needsSave = true;
            // 自动扫描补全新箭类
            int before = PROJ_ITEM_MAP.size();
            // If the scan makes the map grow, the file is marked for rewrite.
            autoScanProjectileItems();
            if (PROJ_ITEM_MAP.size() > before) { needsSave = true; logMigration("projectile_item_mappings: 自动扫描新增 " + (PROJ_ITEM_MAP.size() - before) + " 项映射"); }
            if (needsSave) saveProjectileItemMap();
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.error("Failed to load projectile_item_mappings", e);
            FAILED_CONFIGS.add(PROJ_ITEM_MAP_FILE);
        }
    }

    /**
     * Adds mappings only for items not yet mapped, so existing mappings are never replaced.
     */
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
        // Items from the two arrow tags map to the minecraft:arrow entity, but only while that
        // entity has a projectile config.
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

    /**
     * Writes every mapping as an object with entity and replace_entity fields.
     */
    private static void saveProjectileItemMap() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", PROJ_ITEM_MAP_SCHEMA);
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
        // Each mapping is copied, so callers cannot change the cached entries.
        Map<ResourceLocation, ProjectileItemMapping> copy = new LinkedHashMap<>();
        for (var e : PROJ_ITEM_MAP.entrySet()) {
            copy.put(e.getKey(), new ProjectileItemMapping(e.getValue().entityId, e.getValue().replaceEntity));
        }
        return Collections.unmodifiableMap(copy);
    }

    public static boolean isAllowDangerousReplace() { return allowDangerousReplace; }

}
