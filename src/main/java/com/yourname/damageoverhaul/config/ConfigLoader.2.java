package com.yourname.damageoverhaul.config;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.yourname.damageoverhaul.DamageOverhaulMod;
import com.yourname.damageoverhaul.integration.MoreAttributesBridge;
import com.yourname.damageoverhaul.registry.ModEnchantments;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartingEvent;

public class ConfigLoader {

    // ===== GSON 实例 =====
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    // ===== 全局配置 =====
    // 所有已定义的伤害类型
    private static List<String> damageTypes = new ArrayList<>();
    // 附魔等级上限
    private static int maxEnchantLevel = 255;
    // 远程伤害全局默认来源：weapon = 武器装备分布, projectile = 弹射物自带分布
    private static String rangedDamageSource = "projectile";
    // 弹射物定制配置表
    private static final Map<ResourceLocation, ProjectileConfig> PROJECTILE_CACHE = new HashMap<>();

    public static class ProjectileConfig {
        public boolean followDefault; // true=跟随默认来源, false=忽略默认使用自有分布
        public Map<String, Float> damageDistribution;

        public ProjectileConfig(boolean followDefault, Map<String, Float> damageDistribution) {
            this.followDefault = followDefault;
            this.damageDistribution = damageDistribution;
        }
    }

    // 弹开机制配置
    private static boolean deflectionEnabled = true;
    private static float deflectionX = 1f / 6f; // 约16.67%
    private static float deflectionZ = 0.1f;    // 10%
    // 触发弹开的额外伤害类型列表
    private static final List<String> deflectionAffectedTypes = new ArrayList<>();
    // 调试日志开关（排查配置时开启，会刷屏）
    private static boolean debugLoggingEnabled = false;
    // 魔力修复开关
    private static boolean manaRepairEnabled = false;
    // 静态恢复
    private static boolean staticRepairEnabled = true;
    private static int staticRepairInterval = 40;   // 每 40 tick(2秒) 触发一次
    private static int staticRepairPerTick = 1;      // 每次修复 1 点耐久

    // ========== 自家饰品配置 ==========
    private static final Map<String, CharmConfig> CHARM_CACHE = new LinkedHashMap<>();

    // ========== 第三方饰品加成配置 ==========
    private static final Map<String, ExternalCharmConfig> EXTERNAL_CHARM_CACHE = new LinkedHashMap<>();
    // 第三方饰品总开关（默认开启）
    private static boolean externalCharmsEnabled = true;
    // 第三方饰品启动扫描开关（默认开启）
    private static boolean externalCharmsAutoScan = true;

    // ===== 药水效果配置 =====
    private static final Map<String, MobEffectValues> MOB_EFFECT_CACHE = new LinkedHashMap<>();
    // 药水效果总开关
    private static boolean mobEffectsEnabled = true;

    // ===== 装备伤害补正配置 =====
    // 武器/盔甲补正表
    private static final Map<String, ScalingRow> WEAPON_SCALING_CACHE = new LinkedHashMap<>();
    private static final Map<String, ScalingRow> ARMOR_SCALING_CACHE = new LinkedHashMap<>();

    // 武器/盔甲总开关
    private static boolean weaponScalingEnabled = true;
    private static boolean armorScalingEnabled = true;
    // 补正能力列
    private static List<String> scalingAttributes = new ArrayList<>();
    // 是否启用内部属性模式（MA 未加载时的 fallback）
    private static boolean internalAttributesEnabled;

    // 内部属性表
    private static final LinkedHashMap<String, int[]> INTERNAL_ATTRIBUTES;

    // ===== 射弹物品 -> 实体映射 =====
    public static class ProjectileItemMapping {
        public ResourceLocation entityId;
        public boolean replaceEntity;

        public ProjectileItemMapping(ResourceLocation entityId, boolean replaceEntity) {
            this.entityId = entityId;
            this.replaceEntity = replaceEntity;
        }
    }
    private static final Map<ResourceLocation, ProjectileItemMapping> PROJ_ITEM_MAP;
    // Global dangerous replace toggle
    private static boolean allowDangerousReplace;

    // 扫描用的世界引用（在服务器启动时获取）
    private static Level scanLevel;
    // ===== 配置迁移 =====
    /**
     * 自动迁移日志 — 记录补字段、版本升级等。
     * 通过 /damageoverhaul migrations 可查看上次加载执行的迁移。
     */
    private static final List<String> MIGRATION_LOG;
    /**
     * 迁移时间戳 — 用于备份目录命名。
     */
    private static String migrationTimestamp;
    /**
     * 备份根目录。
     */
    private static final Path BACKUP_DIR;
    // 默认实体抗性：实体路径 -> {伤害类型 -> 值}
    private static final Map<String, Map<String, Float>> DEFAULT_ENTITY_RESISTANCES;
    // 默认徒手伤害分布：实体路径 -> {伤害类型 -> 值}
    private static final Map<String, Map<String, Float>> DEFAULT_UNARMED_DISTRIBUTIONS;
    /**
     * 覆盖写入前，备份原文件到备份目录下本次迁移的时间戳子目录。
     */
    private static void backupBeforeSave(Path configFile, String reason) {
        try {
            if (!Files.exists(configFile)) return;
            if (!Files.exists(BACKUP_DIR)) Files.createDirectories(BACKUP_DIR);
            Path sessionDir = BACKUP_DIR.resolve(migrationTimestamp);
            if (!Files.exists(sessionDir)) Files.createDirectories(sessionDir);
            Path backup = sessionDir.resolve(configFile.getFileName().toString());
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
        if (!root.has("_schema_version")) {
            logMigration(configFile + ": 缺少 _schema_version，视为 v1，迁移到 v4");
            return true;
        }
        int fileVersion = root.get("_schema_version").getAsInt();
        if (fileVersion < 4) {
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
        List<Path> files = new ArrayList<>();
        if (!Files.exists(dir) || !Files.isDirectory(dir)) return files;
        try (Stream<Path> stream = Files.list(dir)) {
            stream.forEach(p -> {
                String name = p.getFileName().toString();
                if (name.endsWith(".json") && !name.equals("_meta.json")) files.add(p);
            });
        } catch (IOException e) {
            DamageOverhaulMod.LOGGER.warn("[FolderConfig] 列出 {} 失败: {}", dir, e.getMessage());
        }
        files.sort(Comparator.comparing(p -> p.getFileName().toString()));
        return files;
    }

    /** 将 items JsonObject 按 modid 分组，返回 SortedMap<modid, JsonObject>。 */
    private static SortedMap<String, JsonObject> groupItemsByNamespace(JsonObject items) {
        SortedMap<String, JsonObject> grouped = new TreeMap<>();
        for (Map.Entry<String, JsonElement> e : items.entrySet()) {
            String key = e.getKey();
            String namespace = "default";
            int idx = key.indexOf(':');
            if (idx > 0) namespace = key.substring(0, idx);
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
        if (!Files.exists(legacyFile)) return false;
        if (!listModidJsonFiles(dir).isEmpty()) {
            DamageOverhaulMod.LOGGER.info("[FolderMigration] {} 文件夹已存在内容，跳过旧文件迁移: {}", configName, dir);
            return false;
        }
        try {
            if (!Files.exists(dir)) Files.createDirectories(dir);
            JsonObject root;
            try (Reader reader = new InputStreamReader(Files.newInputStream(legacyFile), StandardCharsets.UTF_8)) {
                root = JsonParser.parseReader(reader).getAsJsonObject();
            }
            // _meta.json: 所有非 itemsKey 的字段，_schema_version 提到顶部
            JsonObject meta = new JsonObject();
            JsonObject items = new JsonObject();
            for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                String k = e.getKey();
                if (k.equals(itemsKey) && e.getValue().isJsonObject()) {
                    items = e.getValue().getAsJsonObject();
                } else if (!k.equals("_schema_version")) {
                    meta.add(k, e.getValue());
                }
            }
            JsonObject metaRoot = new JsonObject();
            metaRoot.addProperty("_schema_version", 4);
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
                fileRoot.addProperty("_schema_version", 4);
                fileRoot.add(itemsKey, e.getValue());
                Path p = dir.resolve(e.getKey() + ".json");
                try (Writer w = new OutputStreamWriter(Files.newOutputStream(p), StandardCharsets.UTF_8)) {
                    GSON.toJson(fileRoot, w);
                }
            }
            // 旧文件改名 .bak
            Path bakPath = legacyFile.resolveSibling(legacyFile.getFileName().toString() + ".bak");
            Files.move(legacyFile, bakPath, StandardCopyOption.REPLACE_EXISTING);
            logMigration(configName + ": 旧单文件已迁移到文件夹结构（_meta.json + " + grouped.size() + " 个 per-modid 文件），旧文件改名 .bak");
            return true;
        } catch (Exception e) {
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
     */
    private static JsonObject[] readFolderConfig(Path dir, String itemsKey, String configName) {
        JsonObject meta = new JsonObject();
        JsonObject items = new JsonObject();
        if (!Files.exists(dir) || !Files.isDirectory(dir)) return new JsonObject[]{ meta, items };
        // 读 _meta.json
        Path metaPath = dir.resolve("_meta.json");
        if (Files.exists(metaPath)) {
            try (Reader r = new InputStreamReader(Files.newInputStream(metaPath), StandardCharsets.UTF_8)) {
                meta = JsonParser.parseReader(r).getAsJsonObject();
            } catch (Exception e) {
                DamageOverhaulMod.LOGGER.warn("[FolderConfig] 读取 {} 失败: {}", metaPath, e.getMessage());
            }
        }
        // 遍历所有 <modid>.json
        for (Path p : listModidJsonFiles(dir)) {
            try (Reader r = new InputStreamReader(Files.newInputStream(p), StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(r).getAsJsonObject();
                if (root.has(itemsKey) && root.get(itemsKey).isJsonObject()) {
                    for (Map.Entry<String, JsonElement> e : root.getAsJsonObject(itemsKey).entrySet()) {
                        if (!items.has(e.getKey())) {
                            items.add(e.getKey(), e.getValue());
                        } else {
                            logMigration(configName + ": " + p.getFileName() + " 中 '" + e.getKey() + "' 重复，保留第一条");
                        }
                    }
                }
            } catch (Exception e) {
                DamageOverhaulMod.LOGGER.warn("[FolderConfig] 读取 {} 失败: {}", p, e.getMessage());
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
            try (Writer w = new OutputStreamWriter(Files.newOutputStream(metaPath), StandardCharsets.UTF_8)) {
                GSON.toJson(meta, w);
            }
            // 删除旧 modid 文件
            for (Path p : listModidJsonFiles(dir)) {
                try { Files.deleteIfExists(p); } catch (Exception ignored) {}
            }
            // 写新的
            SortedMap<String, JsonObject> grouped = groupItemsByNamespace(items);
            for (Map.Entry<String, JsonObject> e : grouped.entrySet()) {
                JsonObject fileRoot = new JsonObject();
                fileRoot.addProperty("_schema_version", 4);
                fileRoot.add(itemsKey, e.getValue());
                Path p = dir.resolve(e.getKey() + ".json");
                try (Writer w = new OutputStreamWriter(Files.newOutputStream(p), StandardCharsets.UTF_8)) {
                    GSON.toJson(fileRoot, w);
                }
            }
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.error("[FolderConfig] 写入 {} 失败: {}", configName, e.getMessage());
        }
    }

    private static void putDefaultResistance(String entityPath, String damageType, float value) {
        DEFAULT_ENTITY_RESISTANCES.computeIfAbsent(entityPath, k -> new HashMap<>())
                .put(damageType, value);
    }

    private static void putDefaultUnarmed(String entityPath, String damageType, float value) {
        DEFAULT_UNARMED_DISTRIBUTIONS.computeIfAbsent(entityPath, k -> new HashMap<>())
                .put(damageType, value);
    }

    // ===== 服务器事件回调 =====
    /**
     * 服务器启动时触发，获取世界引用用于扫描。
     */
    public static void onServerStarting(ServerStartingEvent event) {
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
                            int projFollow = 0, projOverride = 0;
                            StringBuilder overrideList = new StringBuilder();
                            for (Map.Entry<ResourceLocation, ProjectileConfig> e : PROJECTILE_CACHE.entrySet()) {
                                if (e.getValue().followDefault) {
                                    projFollow++;
                                } else {
                                    projOverride++;
                                    String actual = "weapon".equals(rangedDamageSource) ? "projectile" : "weapon";
                                    overrideList.append("\n    - ").append(e.getKey()).append(" (拒绝默认→").append(actual).append(")");
                                }
                            }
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
                            String replaceSummary = (allowDangerousReplace ? "允许" : "禁止") + " (映射: " + PROJ_ITEM_MAP.size() + ", 替换实体: " + replaceCount + ")" + (replaceCount > 0 ? replaceList : "");
                            // 已注册附魔数量
                            int protectCount = ModEnchantments.PROTECTION_ENCHANTMENTS.size();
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
                            return 1;
                        }))
                .then(Commands.m_82127_("migrations")
                        .executes(ctx -> {
                            if (MIGRATION_LOG.isEmpty()) {
                                ctx.getSource().m_288197_(
                                        () -> Component.m_237113_("[DamageOverhaul] 上次加载未执行任何自动迁移。"),
                                        false);
                            } else {
                                StringBuilder sb = new StringBuilder();
                                sb.append("[DamageOverhaul] 上次加载执行了 ").append(MIGRATION_LOG.size()).append(" 项自动迁移:\n");
                                for (int i = 0; i < MIGRATION_LOG.size(); i++) {
                                    sb.append("  ").append(i + 1).append(". ").append(MIGRATION_LOG.get(i)).append("\n");
                                }
                                if (!migrationTimestamp.isEmpty()) {
                                    sb.append("备份目录: config/damageoverhaul/backups/").append(migrationTimestamp).append("/");
                                }
                                ctx.getSource().m_288197_(() -> Component.m_237113_(sb.toString()), false);
                            }
                            return 1;
                        })));
    }

}
