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
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConfigLoader {
    private static final Path DAMAGE_TYPES_FILE = ConfigLoader.CONFIG_PATH.resolve("damage_types.json");
    private static final Path INTERNAL_ATTRIBUTES_FILE = ConfigLoader.CONFIG_PATH.resolve("internal_attributes.json");
    private static final Path IMPACT_EFFECTS_FILE = ConfigLoader.CONFIG_PATH.resolve("impact_effects.json");

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final List<String> DEFAULT_DAMAGE_TYPES = Arrays.asList(
            "slashing", "blunt", "piercing", "magic", "fire", "lightning", "dark", "holy");
    private static List<String> damageTypes = new ArrayList<>();

    public static class WeaponGuardBreak {
        public final String itemId; public final float guardBreak; public final String impactEffect;
        public WeaponGuardBreak(String itemId, float guardBreak, String impactEffect) {
            this.itemId = itemId; this.guardBreak = guardBreak; this.impactEffect = impactEffect;
        }
    }
    private static final Map<String, WeaponGuardBreak> WEAPON_GUARD_BREAK_CACHE;

    public static class ArmorToughness { public final String itemId; public final float toughness;
        public ArmorToughness(String itemId, float toughness) { this.itemId = itemId; this.toughness = toughness; } }
    private static final Map<String, ArmorToughness> ARMOR_TOUGHNESS_CACHE;

    private static float playerBaseToughness;
    private static final List<String> playerImmuneImpactEffects;
    private static final Map<String, String> playerImpactEffectRemap;

    public static class ImpactEffect {
        public final String id;
        public final float upDown;
        public final float leftRight;
        public final float forwardBackward;
        public final float distance; public final int durationTick; public final int aiPauseTick;
        public ImpactEffect(String id, float upDown, float leftRight, float forwardBackward,
                            float distance, int durationTick, int aiPauseTick) {
            this.id = id; this.upDown = upDown; this.leftRight = leftRight;
            this.forwardBackward = forwardBackward;
            this.distance = distance; this.durationTick = durationTick; this.aiPauseTick = aiPauseTick;
        }
    }
    private static final Map<String, ImpactEffect> IMPACT_EFFECTS_CACHE;

    // 内部属性系统（more_attributes 未安装时启用）
    private static boolean internalAttributesEnabled;
    private static final LinkedHashMap<String, int[]> INTERNAL_ATTRIBUTES;
    private static double internalLevelBaseXp;
    private static double internalLevelExponent;
    private static double killHealthDivisor;
    private static final Map<String, Map<String, Double>> INTERNAL_XP_SOURCES;

    // ==================== 冲击效果配置 ====================

    private static void saveImpactEffectsConfig() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", 4);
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
    public static List<String> getPlayerImmuneImpactEffects() { return Collections.unmodifiableList(playerImmuneImpactEffects); }
    public static Map<String, String> getPlayerImpactEffectRemap() { return Collections.unmodifiableMap(playerImpactEffectRemap); }

    // ---- 快照（不可变） ----
    public static Map<String, WeaponGuardBreak> getWeaponGuardBreakSnapshot() {
        Map<String, WeaponGuardBreak> copy = new LinkedHashMap<>();
        for (WeaponGuardBreak wgb : WEAPON_GUARD_BREAK_CACHE.values()) {
            if (wgb.guardBreak > 0 || wgb.impactEffect != null)
                copy.put(wgb.itemId, new WeaponGuardBreak(wgb.itemId, wgb.guardBreak, wgb.impactEffect));
        }
        return Collections.unmodifiableMap(copy);
    }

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
                            INTERNAL_ATTRIBUTES.put(e.getKey(), new int[]{Math.max(0, base), Math.max(1, max)});
                        }
                    }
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
                                if (!INTERNAL_ATTRIBUTES.containsKey(ae.getKey())) {
                                    logMigration("internal_attributes.json: xp_sources." + se.getKey()
                                            + " 引用未知能力 '" + ae.getKey() + "'，已移除");
                                    needUpdate = true;
                                    continue;
                                }
                                amounts.put(ae.getKey(), ae.getValue().getAsDouble());
                            }
                            if (!amounts.isEmpty()) INTERNAL_XP_SOURCES.put(se.getKey(), amounts);
                        }
                    }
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
            if (INTERNAL_ATTRIBUTES.isEmpty()) resetInternalAttributesToDefaults();
        }
    }

    private static void saveInternalAttributesConfig() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", 4);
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
        int effective = Math.max(0, currentLevel - getInternalBaseLevel(attr));
        return internalLevelBaseXp * Math.pow(effective + 1, internalLevelExponent);
    }

    // Reads the damage types straight from the file while the loaded list is still empty; falls back to the defaults.
    private static List<String> getEarlyDamageTypes() {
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
}
