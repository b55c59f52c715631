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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Fireball;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

public class ConfigLoader {

    private static final Path RANGED_CONFIG_DIR = CONFIG_PATH.resolve("ranged_config");
    private static final Path RANGED_CONFIG_LEGACY = CONFIG_PATH.resolve("ranged_config.json");
    private static final Path ARMOR_FILE = CONFIG_PATH.resolve("armor_resistances.json");

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static List<String> damageTypes = new ArrayList<>();

    private static final Map<ResourceLocation, ArmorResistance> ARMOR_CACHE = new HashMap<>();

    public static class ArmorResistance {
        public String displayName;
        public Map<String, Float> resistances;
    }

    public static class ProjectileConfig {
        public boolean followDefault;
        public Map<String, Float> damageDistribution;

        public ProjectileConfig(boolean followDefault, Map<String, Float> damageDistribution) {
            this.followDefault = followDefault;
            this.damageDistribution = damageDistribution;
        }
    }

    private static void saveArmorConfig() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", 4);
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
        if (!(item instanceof ArmorItem armor)) return null;
        boolean isVanilla = "minecraft".equals(id.m_135827_());
        if (!isVanilla) {
            Map<String, Float> res = new HashMap<>();
            for (String type : damageTypes) res.put(type, 10.0f);
            return res;
        }
        ArmorMaterial material = armor.m_40401_();
        EquipmentSlot slot = armor.m_266204_().m_266308_();
        float slotMultiplier = switch (slot) {
            case HEAD -> 0.4f;
            case CHEST -> 1.0f;
            case LEGS -> 0.8f;
            case FEET -> 0.4f;
            default -> 0.0f;
        };
        Map<String, Float> res = new HashMap<>();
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
            for (String type : damageTypes) res.put(type, 10.0f);
        }
        return res;
    }

    private static String rangedDamageSource = "projectile";
    private static final Map<ResourceLocation, ProjectileConfig> PROJECTILE_CACHE = new HashMap<>();

    private static void loadOrCreateRangedConfig() {
        try {
            migrateLegacyFileToFolder(RANGED_CONFIG_LEGACY, RANGED_CONFIG_DIR,
                    "ranged_config", "projectile_distributions");
            JsonObject[] result = readFolderConfig(RANGED_CONFIG_DIR, "projectile_distributions", "ranged_config");
            JsonObject meta = result[0];
            JsonObject projectiles = result[1];

            boolean needUpdate = false;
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
            if (!"weapon".equals(rangedDamageSource) && !"projectile".equals(rangedDamageSource)) {
                rangedDamageSource = "projectile";
                logMigration("ranged_config: ranged_damage_source 值无效，已重置为 'projectile'");
                needUpdate = true;
            }

            PROJECTILE_CACHE.clear();
            if (projectiles != null) {
                for (Map.Entry<String, JsonElement> entry : projectiles.entrySet()) {
                    ResourceLocation id = new ResourceLocation(entry.getKey());
                    JsonObject projObj = entry.getValue().getAsJsonObject();
                    if (projObj == null) {
                        projObj = new JsonObject();
                        needUpdate = true;
                    }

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
                        for (String type : damageTypes) {
                            if (projObj.has(type)) { hasOldFormat = true; break; }
                        }
                        if (hasOldFormat) {
                            dist = projObj;
                            logMigration("ranged_config: 射弹 " + id + " 为旧格式，已迁移为新格式 (follow_default=" +
                                    computedDefault + ", " + (computedDefault ? "遵循全局默认" : "两用物品=武器来源") + ")");
                            needUpdate = true;
                        } else {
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

                    Map<String, Float> distMap = new HashMap<>();
                    for (String type : damageTypes) {
                        distMap.put(type, dist.has(type) ? dist.get(type).getAsFloat() : 0.0F);
                    }
                    PROJECTILE_CACHE.put(id, new ProjectileConfig(followDefault, distMap));
                }
            }

            for (Map.Entry<String, Map<String, Float>> e : getDefaultProjectileDistributions().entrySet()) {
                ResourceLocation id = new ResourceLocation(e.getKey());
                if (!PROJECTILE_CACHE.containsKey(id)) {
                    Map<String, Float> distMap = new HashMap<>();
                    for (String type : damageTypes) {
                        distMap.put(type, e.getValue().getOrDefault(type, 0.0F));
                    }
                    boolean fd = defaultFollowDefaultFor(id);
                    PROJECTILE_CACHE.put(id, new ProjectileConfig(fd, distMap));
                    logMigration("ranged_config: 新增默认射弹 " + id + " (follow_default=" + fd +
                            ", " + (fd ? "遵循全局默认" : "两用物品→武器来源") + ")");
                    needUpdate = true;
                }
            }

            if (scanRegistryForProjectiles()) needUpdate = true;

            if (needUpdate) {
                saveRangedConfig();
                DamageOverhaulMod.LOGGER.info("Ranged config migrated and saved.");
            }
            DamageOverhaulMod.LOGGER.info("Loaded ranged config: source={}, {} projectiles.", rangedDamageSource, PROJECTILE_CACHE.size());
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.error("Failed to load ranged config", e);
        }
    }

    private static Level scanLevel;

    private static final Set<ResourceLocation> FAILED_SCAN_IDS;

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
                    Entity entity = type.m_20615_(scanLevel);
                    if (entity instanceof Projectile) {
                        Map<String, Float> defaultDist = getDefaultProjectileDistributionForEntity(entity);
                        Map<String, Float> distMap = new HashMap<>();
                        for (String dmg : damageTypes) {
                            distMap.put(dmg, defaultDist.getOrDefault(dmg, 0.0F));
                        }
                        boolean fd = defaultFollowDefaultFor(id);
                        PROJECTILE_CACHE.put(id, new ProjectileConfig(fd, distMap));
                        logMigration("ranged_config: 自动发现射弹 " + id + " (follow_default=" + fd +
                                ", " + (fd ? "遵循默认" : "两用→武器") + ", 默认分布: " + defaultDist + ")");
                        added = true;
                    }
                    if (entity != null) entity.m_146870_();
                } catch (Throwable t) {
                    FAILED_SCAN_IDS.add(id);
                    DamageOverhaulMod.LOGGER.warn("[ConfigMigration] 无法检测实体 {} 是否为射弹，本次启动跳过: {}: {}",
                            id, t.getClass().getName(), t.getMessage());
                }
            }
        }
        return added;
    }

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

    private static void generateDefaultProjectileConfig() {
        PROJECTILE_CACHE.clear();
        for (Map.Entry<String, Map<String, Float>> e : getDefaultProjectileDistributions().entrySet()) {
            ResourceLocation id = new ResourceLocation(e.getKey());
            Map<String, Float> distMap = new HashMap<>();
            for (String type : damageTypes) {
                distMap.put(type, e.getValue().getOrDefault(type, 0.0F));
            }
            boolean fd = defaultFollowDefaultFor(id);
            PROJECTILE_CACHE.put(id, new ProjectileConfig(fd, distMap));
        }
        scanRegistryForProjectiles();
        saveRangedConfig();
    }

    private static void saveRangedConfig() {
        JsonObject meta = new JsonObject();
        meta.addProperty("_schema_version", 4);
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
}
