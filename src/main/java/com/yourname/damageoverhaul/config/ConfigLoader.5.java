package com.yourname.damageoverhaul.config;

import com.google.common.collect.Multimap;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;

public class ConfigLoader {

    private static final Path WEAPON_DISTRIBUTIONS_DIR = CONFIG_PATH.resolve("weapon_distributions");
    private static final Path BLOCK_DIST_FILE = CONFIG_PATH.resolve("block_distributions.json");
    private static final Path ARMOR_FILE = CONFIG_PATH.resolve("armor_resistances.json");
    private static final Path UNARMED_FILE = CONFIG_PATH.resolve("unarmed_distributions.json");

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static List<String> damageTypes = new ArrayList<>();

    private static final Map<ResourceLocation, WeaponDistribution> WEAPON_CACHE = new HashMap<>();
    private static final Map<ResourceLocation, ArmorResistance> ARMOR_CACHE = new HashMap<>();
    private static final Map<ResourceLocation, WeaponDistribution> UNARMED_CACHE = new HashMap<>();

    private static boolean autoLearnRangedWeapons = true;

    private static final Map<ResourceLocation, BlockDistEntry> BLOCK_DIST_CACHE = new LinkedHashMap<>();
    private static boolean autoLearnBlockDamage = true;

    private static final Map<String, Map<String, Float>> DEFAULT_UNARMED_DISTRIBUTIONS;

    public static class WeaponDistribution {
        public String displayName;
        public Map<String, Float> damageDistribution;
        public float guardBreak = 0f;
        public String impactEffect = null;
    }
    public static class BlockDistEntry {
        public boolean useDefault = true;
        public Map<String, Float> damageDistribution = new LinkedHashMap<>();
    }
    public static class ArmorResistance {
        public String displayName;
        public Map<String, Float> resistances;
    }

    // ==================== 武器配置 ====================

    private static void saveWeaponConfig() {
        JsonObject meta = new JsonObject();
        meta.addProperty("_schema_version", 4);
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
                        try {
                            ResourceLocation blockId = new ResourceLocation(entry.getKey());
                            JsonObject data = entry.getValue().getAsJsonObject();
                            BlockDistEntry bd = new BlockDistEntry();
                            bd.useDefault = !data.has("use_default") || data.get("use_default").getAsBoolean();
                            if (data.has("damage_distribution") && data.get("damage_distribution").isJsonObject()) {
                                JsonObject dist = data.getAsJsonObject("damage_distribution");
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
        }
    }

    private static void saveBlockDistConfig() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", 4);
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
        if (blockId == null || BLOCK_DIST_CACHE.containsKey(blockId)) return false;
        BlockDistEntry bd = new BlockDistEntry();
        bd.useDefault = true;
        for (String type : damageTypes) bd.damageDistribution.put(type, 0f);
        BLOCK_DIST_CACHE.put(blockId, bd);

        // 记录迁移日志并立即保存到磁盘
        logMigration("block_distributions.json: 自动学习方块源性伤害方块 " + blockId
                + "（use_default=true；改为 false 并填写 damage_distribution 即可接管）");
        backupBeforeSave(BLOCK_DIST_FILE, "auto learn block damage");
        saveBlockDistConfig();
        DamageOverhaulMod.LOGGER.info("[BlockDist] 自动学习方块源性伤害方块: {}（use_default=true）", blockId);
        return true;
    }

    public static BlockDistEntry getBlockDistEntry(ResourceLocation blockId) {
        return BLOCK_DIST_CACHE.getOrDefault(blockId, null);
    }

    public static boolean isAutoLearnBlockDamage() { return autoLearnBlockDamage; }

    // ==================== 武器默认值 ====================

    private static Map<String, Float> getDefaultWeaponDistribution(Item item) {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(item);
        if (id == null) return null;

        boolean isTraditionalWeapon = item instanceof SwordItem || item instanceof AxeItem
                || item instanceof BowItem || item instanceof CrossbowItem
                || item instanceof TridentItem || item instanceof PickaxeItem
                || item instanceof ShovelItem || item instanceof HoeItem;

        if (!isTraditionalWeapon) {
            float attackDamage = getItemAttackDamage(item);
            if (attackDamage <= 0) return null;
            Map<String, Float> dist = new HashMap<>();
            dist.put("blunt", 1.0f);
            return dist;
        }

        boolean isVanilla = "minecraft".equals(id.m_135827_());
        if (!isVanilla) {
            Map<String, Float> dist = new HashMap<>();
            dist.put("blunt", 1.0f);
            return dist;
        }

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
            if (!Files.exists(UNARMED_FILE)) {
                generateDefaultUnarmedConfig();
                DamageOverhaulMod.LOGGER.info("Generated default unarmed config: {}", UNARMED_FILE);
            }
            try (Reader reader = new InputStreamReader(Files.newInputStream(UNARMED_FILE), StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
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
                        if (dist == null) { dist = new JsonObject(); data.add("damage_distribution", dist); }

                        Set<String> toRemove = new HashSet<>();
                        for (String key : dist.keySet()) { if (!damageTypes.contains(key)) toRemove.add(key); }
                        for (String key : toRemove) {
                            dist.remove(key); needUpdate = true;
                            logMigration("unarmed_distributions.json: 实体 " + id + " 移除已删除的伤害类型 '" + key + "'");
                        }
                        for (String type : damageTypes) {
                            if (!dist.has(type)) { dist.addProperty(type, 0f); needUpdate = true; }
                        }

                        Map<String, Float> distMap = new HashMap<>();
                        for (String type : damageTypes) distMap.put(type, dist.get(type).getAsFloat());
                        WeaponDistribution wd = new WeaponDistribution();
                        wd.displayName = displayName;
                        wd.damageDistribution = distMap;
                        wd.guardBreak = data.has("guard_break") ? data.get("guard_break").getAsFloat() : 0f;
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
                    Map<String, Float> defaults = DEFAULT_UNARMED_DISTRIBUTIONS.get(id.m_135815_());
                    Map<String, Float> distMap = new HashMap<>();
                    for (String dmg : damageTypes) {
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
        }
    }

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

    private static void saveUnarmedConfig() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", 4);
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
        }
    }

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

}
