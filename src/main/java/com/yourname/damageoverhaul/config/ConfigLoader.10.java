package com.yourname.damageoverhaul.config;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.yourname.damageoverhaul.DamageOverhaulMod;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.Level;

public class ConfigLoader {
    
    private static List<String> damageTypes = new ArrayList<>();
    
    private static final Map<ResourceLocation, WeaponDistribution> WEAPON_CACHE = new HashMap<>();

    // ==================== 武器/盔甲补正倍率表 ====================
    // 各装备一行（文件夹内的`items`键下），一行列出 伤害类型 × 能力 的倍率。
    // 补正% = Σ over 类型 Σ over 能力 (倍率 × 有效属性点)；倍率填0 = 该能力对此类型无补正。
    private static final Map<String, ScalingRow> WEAPON_SCALING_CACHE = new LinkedHashMap<>();
    private static final Map<String, ScalingRow> ARMOR_SCALING_CACHE = new LinkedHashMap<>();
    private static boolean weaponScalingEnabled = true;
    private static boolean armorScalingEnabled = true;
    private static List<String> scalingAttributes = new ArrayList<>();
    private static final LinkedHashMap<String, Float> DEFAULT_GRADE_THRESHOLDS = new LinkedHashMap<>();
    private static LinkedHashMap<String, Float> weaponGradeThresholds;
    private static LinkedHashMap<String, Float> armorGradeThresholds;
    
    // 能力评级的默认阈值
    private static final LinkedHashMap<String, Float> DEFAULT_ABILITY_GRADE_THRESHOLDS;
    private static LinkedHashMap<String, Float> weaponAbilityGradeThresholds;
    private static LinkedHashMap<String, Float> armorAbilityGradeThresholds;
    private static Level scanLevel;

    /** 单行：物品 → 类型 → 属性 → 倍率 */
    public static class ScalingRow {
        public final String itemId;
        public final Map<String, Map<String, Float>> multipliers;  // 类型 → 属性 → 倍率

        public ScalingRow(String itemId, Map<String, Map<String, Float>> multipliers) {
            this.itemId = itemId;
            this.multipliers = multipliers == null ? new LinkedHashMap<>() : multipliers;
        }

        public boolean isAllZero() {
            for (Map<String, Float> attrs : multipliers.values())
                for (Float v : attrs.values())
                    if (v != null && v != 0f) return false;
            return true;
        }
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
            
            LinkedHashMap<String, Float> thresholds = new LinkedHashMap<>(DEFAULT_GRADE_THRESHOLDS);
            LinkedHashMap<String, Float> abilityThresholds = new LinkedHashMap<>(DEFAULT_ABILITY_GRADE_THRESHOLDS);
            if (firstCreate) {
                cache.clear();
                scalingAttributes = new ArrayList<>(bridgeAttrs);   // 首次创建直接写当前可用属性
                if (isWeapon) weaponScalingEnabled = true; else armorScalingEnabled = true;   // 首次创建恒启用
            } else {
                if (checkSchemaVersion(meta, configName)) needUpdate = true;
                boolean enabled = !meta.has(enableKey) || meta.get(enableKey).getAsBoolean();
                if (isWeapon) weaponScalingEnabled = enabled; else armorScalingEnabled = enabled;
                List<String> attrs = new ArrayList<>();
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
                if (attrs.isEmpty()) attrs = new ArrayList<>(bridgeAttrs);
                
                scalingAttributes = attrs;                            // 激活本配置的属性列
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
        }
    }

    /** 解析一行；未定义的伤害类型与未知能力被移除，缺的列由整理补齐。 */
    private static ScalingRow readScalingRow(String itemId, JsonObject obj, List<String> attrs, String fileName) {
        Map<String, Map<String, Float>> result = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> typeEntry : obj.entrySet()) {
            String type = typeEntry.getKey();
            if (!damageTypes.contains(type)) { logMigration(fileName + ": 物品 '" + itemId + "' 引用未定义伤害类型 '" + type + "'，已移除"); continue; }  // 未定义类型 → 移除
            if (!typeEntry.getValue().isJsonObject()) continue;
            Map<String, Float> attrMap = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> a : typeEntry.getValue().getAsJsonObject().entrySet()) {
                if (!attrs.contains(a.getKey())) { logMigration(fileName + ": 物品 '" + itemId + "' 的 " + type + " 引用未知能力 '" + a.getKey() + "'，已移除"); continue; }
                attrMap.put(a.getKey(), a.getValue().getAsFloat());
            }
            result.put(type, attrMap);
        }
        return new ScalingRow(itemId, result);
    }

    /** 整理：类型列按 damageTypes 排序补齐，能力列按 attrs 排序补齐（缺则补0）；有变更返回 true。 */
    private static boolean normalizeScalingRow(ScalingRow row, List<String> attrs) {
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
                isWeapon = item instanceof BowItem || item instanceof CrossbowItem
                        || item instanceof TridentItem || getItemAttackDamage(item) > 0f;
            } catch (Throwable t) { /* 判定失败视为非武器 */ }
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

    private static ScalingRow newZeroScalingRow(String itemId) {
        Map<String, Map<String, Float>> m = new LinkedHashMap<>();
        for (String type : damageTypes) {
            Map<String, Float> attrMap = new LinkedHashMap<>();
            for (String a : scalingAttributes) attrMap.put(a, 0f);
            m.put(type, attrMap);
        }
        return new ScalingRow(itemId, m);
    }

    private static void saveScalingConfig(Path dir, Map<String, ScalingRow> cache, boolean isWeapon) {
        JsonObject meta = new JsonObject();
        meta.addProperty("_schema_version", 4);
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
                if (mult == 0f) continue;                                            // 倍率0跳过
                int p = points.getOrDefault(ae.getKey(), 0);
                if (p == 0) continue;
                sum += mult * p;
            }
            if (sum != 0f) result.put(te.getKey(), sum);
        }
        return result;
    }

    /** 等级字母：按阈值顺序返回首个达到的字母键；补正≤0或不足返回null */
    public static String gradeFor(double correction, boolean weapon) {
        if (correction <= 0) return null;
        Map<String, Float> thresholds = weapon ? weaponGradeThresholds : armorGradeThresholds;
        for (Map.Entry<String, Float> e : thresholds.entrySet())
            if (correction >= e.getValue()) return e.getKey();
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
        if (attrOrder.isEmpty()) {
            for (Map<String, Float> m : row.multipliers.values()) { attrOrder = new ArrayList<>(m.keySet()); break; }
        }
        Map<String, Float> sums = new LinkedHashMap<>();
        for (Map<String, Float> attrs : row.multipliers.values())
            for (Map.Entry<String, Float> ae : attrs.entrySet())
                if (ae.getValue() != null && ae.getValue() > 0f) sums.merge(ae.getKey(), ae.getValue(), Float::sum);   // 只累计正向体现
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
}
