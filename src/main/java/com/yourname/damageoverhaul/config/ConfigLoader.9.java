package com.yourname.damageoverhaul.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.yourname.damageoverhaul.DamageOverhaulMod;
import com.yourname.damageoverhaul.integration.MoreAttributesBridge;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConfigLoader {
	// ========== 第三方饰品伤害因子收录 ==========
	private static final Path EXTERNAL_CHARMS_FILE = CONFIG_PATH.resolve("external_charms.json");
	private static final Path MOB_EFFECTS_FILE = CONFIG_PATH.resolve("mob_effects_config.json");
	private static final Path WEAPON_SCALING_DIR = CONFIG_PATH.resolve("weapon_scaling");
	private static final Path WEAPON_SCALING_LEGACY = CONFIG_PATH.resolve("weapon_scaling.json");
	private static final Path ARMOR_SCALING_DIR = CONFIG_PATH.resolve("armor_scaling");
	private static final Path ARMOR_SCALING_LEGACY = CONFIG_PATH.resolve("armor_scaling.json");

	/** 第三方饰品的伤害因子收录行 */
	public static class ExternalCharmConfig {
		public final String itemId;
		public final Map<String, Float> attackBonuses;
		public final Map<String, Float> defenseResistances;
		/** 护甲韧性因子 */
		public float toughness;

		public ExternalCharmConfig(String itemId, Map<String, Float> attackBonuses, Map<String, Float> defenseResistances, float toughness) {
			this.itemId = itemId;
			this.attackBonuses = attackBonuses != null ? attackBonuses : new LinkedHashMap<>();
			this.defenseResistances = defenseResistances != null ? defenseResistances : new LinkedHashMap<>();
			this.toughness = toughness;
		}
	}

	/** 第三方饰品收录缓存：itemId → 因子行 */
	private static final Map<String, ExternalCharmConfig> EXTERNAL_CHARM_CACHE = new java.util.LinkedHashMap<>();
	/** external_charms.json 的 enable_external_charms 开关 */
	private static boolean externalCharmsEnabled = true;
	/** external_charms.json 的 auto_scan_curios_items 开关 */
	private static boolean externalCharmsAutoScan = true;

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static List<String> damageTypes = new ArrayList<>();
	private static int maxEnchantLevel = 255;

	/** 落盘 external_charms.json */
	private static void saveExternalCharmsConfig() {
		JsonObject root = new JsonObject();
		root.addProperty("_schema_version", 4);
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
		if (!externalCharmsEnabled || itemId == null) return null;
		return EXTERNAL_CHARM_CACHE.get(itemId);
	}
	/** 已收录条数（收录但全0的条目仍占行数） */
	public static int getExternalCharmCount() { return EXTERNAL_CHARM_CACHE.size(); }

	/** 运行时学习：把新装备的第三方饰品以「全0收录行」追加进缓存并落盘。返回新增条数。未启用则不动。
	 *  只追加不删；已有行绝不覆盖。 */
	public static int learnExternalCharms(Collection<String> itemIds) {
		if (!externalCharmsEnabled || itemIds == null || itemIds.isEmpty()) return 0;
		List<String> added = new ArrayList<>();
		for (String itemId : itemIds) {
			if (itemId == null || itemId.isEmpty()) continue;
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
		backupBeforeSave(EXTERNAL_CHARMS_FILE, "runtime learn external charms");
		saveExternalCharmsConfig();
		DamageOverhaulMod.LOGGER.info("[ExternalCharms] 运行时学习新收录 {} 个第三方饰品: {}", added.size(), added);
		return added.size();
	}

	/** 因子行是否全部为0（全0=收录占位行） */
	private static boolean isAllZero(Map<String, Float> row) {
		for (Float v : row.values()) if (v != null && v != 0f) return false;
		return true;
	}

	/** 返回「有实际因子值」的收录条目快照（攻防因子全0的占位行排除）。 */
	public static Map<String, ExternalCharmConfig> getExternalCharmCacheSnapshot() {
		Map<String, ExternalCharmConfig> copy = new java.util.LinkedHashMap<>();
		for (Map.Entry<String, ExternalCharmConfig> e : EXTERNAL_CHARM_CACHE.entrySet()) {
			ExternalCharmConfig src = e.getValue();
			// 攻防因子全0才跳过
			if (isAllZero(src.attackBonuses) && isAllZero(src.defenseResistances)) continue;
			copy.put(e.getKey(), new ExternalCharmConfig(e.getKey(), new java.util.LinkedHashMap<>(src.attackBonuses), new java.util.LinkedHashMap<>(src.defenseResistances), src.toughness));
		}
		return Collections.unmodifiableMap(copy);
	}

	private static final Map<String, MobEffectValues> MOB_EFFECT_CACHE = new java.util.LinkedHashMap<>();
	private static boolean mobEffectsEnabled = true;
	/** 内置默认效果数值 */
	private static final MobEffectValues DEFAULT_MOB_EFFECT_VALUES = new MobEffectValues(5.0f, 5.0f, 0.10f, 0.10f);
	/** 文件级defaults（未在per_type列出的类型使用） */
	private static MobEffectValues mobEffectDefaults = DEFAULT_MOB_EFFECT_VALUES;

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

	private static void loadOrCreateMobEffectsConfig() {
		try {
			int logSizeBefore = MIGRATION_LOG.size();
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
						MOB_EFFECT_CACHE.put(type, readMobEffectValues(e.getValue().getAsJsonObject(), mobEffectDefaults));
					}
				}
			}
			boolean needUpdate = MIGRATION_LOG.size() > logSizeBefore;
			for (String type : damageTypes) {
				if (!MOB_EFFECT_CACHE.containsKey(type)) {
					MOB_EFFECT_CACHE.put(type, mobEffectDefaults);
					logMigration("mob_effects_config.json: 为新伤害类型 '" + type + "' 自动补齐效果数值行（按 defaults）");
					needUpdate = true;
				}
			}
			Map<String, MobEffectValues> ordered = new java.util.LinkedHashMap<>();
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
		root.addProperty("_schema_version", 4);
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
		return Collections.unmodifiableMap(new java.util.LinkedHashMap<>(MOB_EFFECT_CACHE));
	}

	public static int getMaxEnchantLevel() { return maxEnchantLevel; }

	private static void loadOrCreateScalingConfigs() {
		// 重载时先清桥接缓存，再分别加载武器与护甲缩放配置
		MoreAttributesBridge.invalidate();
		List<String> bridgeAttrs = MoreAttributesBridge.getAttributeNames();
		loadOneScalingConfig(WEAPON_SCALING_DIR, WEAPON_SCALING_LEGACY, WEAPON_SCALING_CACHE, true,
				"weapon_scaling", "enable_weapon_scaling", bridgeAttrs, true);
		loadOneScalingConfig(ARMOR_SCALING_DIR, ARMOR_SCALING_LEGACY, ARMOR_SCALING_CACHE, false,
				"armor_scaling", "enable_armor_scaling", bridgeAttrs, true);
	}

	/** 武器缩放配置缓存 */
	private static final Map<String, ScalingRow> WEAPON_SCALING_CACHE = new java.util.LinkedHashMap<>();
	/** 护甲缩放配置缓存 */
	private static final Map<String, ScalingRow> ARMOR_SCALING_CACHE = new java.util.LinkedHashMap<>();

	/** 迁移日志 */
	private static final List<String> MIGRATION_LOG;
}
