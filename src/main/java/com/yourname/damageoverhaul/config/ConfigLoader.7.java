package com.yourname.damageoverhaul.config;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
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
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ConfigLoader {

    private static final Path MECHANICS_FILE = CONFIG_PATH.resolve("special_mechanics.json");
    private static final Path MANA_REPAIR_FILE = CONFIG_PATH.resolve("mana_repair_config.json");
    
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    // ===== 自定义伤害类型（token 集合，key 字符串） =====
    private static List<String> damageTypes = new ArrayList<>();

    // ===== 特殊机制 =====
    private static boolean deflectionEnabled = true;
    private static float deflectionX = 1.0f / 6.0f;   // X 阈值, 默认 1/6
    private static float deflectionZ = 0.1f;           // Z 最大弹开率, 默认 10%
    private static final List<String> deflectionAffectedTypes = new ArrayList<>();
    private static boolean debugLoggingEnabled = false;  // 是否输出调试日志

    // ===== 魔力修复耐久 =====
    private static boolean manaRepairEnabled = false;
    private static int defaultManaPerDurability = 60;
    private static boolean staticRepairEnabled = true;   // 背包静态修复总开关
    private static int staticRepairInterval = 40;        // 静态修复间隔（tick，默认 2 秒）
    private static int staticRepairPerTick = 1;          // 每次修复恢复的耐久点数（默认 1）
    private static final Map<ResourceLocation, ManaRepairEntry> MANA_REPAIR_CACHE = new HashMap<>();

    // ===== 宝石（charm）默认帧速度 =====
    private static int charmDefaultFrameSpeed = 8;

    // ===== 内置宝石（charm）贴图判定 =====
    // 以下宝石有内置贴图
    private static final Set<String> CHARM_WITH_TEXTURE = new LinkedHashSet<>(Arrays.asList(
            "fire", "magic", "lightning", "holy", "dark"
    ));

    private static boolean hasBuiltinTexture(String damageType) {
        return CHARM_WITH_TEXTURE.contains(damageType);
    }

    // ===== 旧版默认帧集合检测（用于迁移识别） =====
    private static boolean isLegacyDefaultFrames(List<String> frames) {
        if (frames.size() != 4) return false;
        return "charm_base_0".equals(frames.get(0))
            && "charm_base_1".equals(frames.get(1))
            && "charm_base_2".equals(frames.get(2))
            && "charm_base_3".equals(frames.get(3));
    }

    private static List<String> defaultFramesFor(String damageType) {
        return Collections.singletonList(hasBuiltinTexture(damageType) ? damageType + "_charm_0" : "charm_base_0");
    }

    /** 生成单帧顺序 [0] */
    private static List<Integer> singleOrder() {
        return Collections.singletonList(0);
    }

    /**
     * 为当前所有伤害类型生成默认宝石条目
     */
    private static void generateDefaultCharmEntries(JsonArray charmsArray) {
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

    /**
     * 魔力修复缓存条目
     */
    public static class ManaRepairEntry {
        public boolean enabled;
        public int manaPerDurability;
        public ManaRepairEntry(boolean enabled, int mpd) {
            this.enabled = enabled;
            this.manaPerDurability = mpd;
        }
    }

    // ===== 特殊机制 =====

    private static void loadOrCreateMechanicsConfig() {
        try {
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
                if (checkFieldExists(root, "enabled", "special_mechanics.json", true)) needUpdate = true;
                if (checkFieldExists(root, "x_value", "special_mechanics.json", "1/6")) needUpdate = true;
                if (checkFieldExists(root, "z_value", "special_mechanics.json", 0.1f)) needUpdate = true;
                if (checkFieldExists(root, "affected_damage_types", "special_mechanics.json", "[]")) needUpdate = true;
                if (checkFieldExists(root, "enable_debug_logging", "special_mechanics.json", false)) needUpdate = true;

                deflectionEnabled = root.has("enabled") ? root.get("enabled").getAsBoolean() : true;
                deflectionX = root.has("x_value") ? root.get("x_value").getAsFloat() : 1.0f / 6.0f;
                deflectionZ = root.has("z_value") ? root.get("z_value").getAsFloat() : 0.1f;
                debugLoggingEnabled = root.has("enable_debug_logging") && root.get("enable_debug_logging").getAsBoolean();

                deflectionAffectedTypes.clear();
                if (root.has("affected_damage_types")) {
                    for (JsonElement e : root.getAsJsonArray("affected_damage_types")) {
                        String type = e.getAsString();
                        if (damageTypes.contains(type)) {
                            deflectionAffectedTypes.add(type);
                        } else {
                            logMigration("special_mechanics.json: affected_damage_types 移除已删除的伤害类型 '" + type + "'");
                            needUpdate = true;
                        }
                    }
                }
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
        }
    }

    private static void saveMechanicsConfig() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", 4);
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
                staticRepairInterval = root.has("static_repair_interval") ? root.get("static_repair_interval").getAsInt() : 40;
                staticRepairPerTick = root.has("static_repair_per_tick") ? root.get("static_repair_per_tick").getAsInt() : 1;

                JsonObject items = root.getAsJsonObject("items");
                MANA_REPAIR_CACHE.clear();
                if (items != null) {
                    for (Map.Entry<String, JsonElement> entry : items.entrySet()) {
                        JsonObject obj = entry.getValue().getAsJsonObject();
                        boolean enabled = obj.has("enabled") && obj.get("enabled").getAsBoolean();
                        int mana = obj.has("mana_per_durability") ? obj.get("mana_per_durability").getAsInt() : defaultManaPerDurability;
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
        root.addProperty("_schema_version", 4);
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

}
