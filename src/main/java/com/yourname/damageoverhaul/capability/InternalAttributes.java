/*
 * Keeps a per-name level and progress value for one holder, falling back to configured base levels
 * for names that were never set, and round-trips both maps through a compound tag. Serialization
 * writes only explicitly stored entries, so defaults are recomputed from ConfigLoader on each read
 * rather than saved.
 */
package com.yourname.damageoverhaul.capability;

import com.yourname.damageoverhaul.config.ConfigLoader;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;

/**
 * 内部属性池。
 *
 * 存储两张映射：
 * - levels: 属性名 → 当前等级（int）
 * - xp:     属性名 → 当前进度（double）
 *
 * 默认值：
 * - 缺失 key 时 level 读 {@link ConfigLoader#getInternalBaseLevel(String)}；
 * - xp 缺失返回 0.0。
 *
 * 序列化：
 * - compound 形式 { "levels": {name: int}, "xp": {name: Double} }
 * - NBT 中的所有属性名都原样读入，不做迁移；
 *   业务代码只读自己感兴趣的 key。
 */
public class InternalAttributes {

    /**
     * LinkedHashMap keeps insertion order, which is the order entries are iterated when serialized
     * or exposed through getLevels and getXpMap.
     */
    private final Map<String, Integer> levels = new LinkedHashMap<>();
    private final Map<String, Double>  xp     = new LinkedHashMap<>();

    // ==================== levels ====================

    public int getLevel(String name) {
        Integer v = levels.get(name);
        if (v != null) return v;
        // Unset names are not cached: if the configured base is 3, this returns 3 on each call
        // without adding an entry, so a later config change is picked up and serializeNBT writes
        // nothing for that name.
        return ConfigLoader.getInternalBaseLevel(name);
    }

    public void setLevel(String name, int level) {
        levels.put(name, level);
    }

    // ==================== xp ====================

    public double getXp(String name) {
        return xp.getOrDefault(name, 0.0);
    }

    public void setXp(String name, double value) {
        xp.put(name, value);
    }

    // ==================== 批量访问 ====================

    public Map<String, Integer> getLevels() {
        // Read-only view backed by the live map, so callers see later setLevel calls but cannot
        // modify the map through it.
        return Collections.unmodifiableMap(levels);
    }

    public Map<String, Double> getXpMap() {
        return Collections.unmodifiableMap(xp);
    }

    public void copyFrom(InternalAttributes other) {
        // Clearing before copying means names absent from other do not survive; the values are
        // boxed Integers and Doubles, so the two objects share no mutable state afterwards.
        levels.clear();
        levels.putAll(other.levels);
        xp.clear();
        xp.putAll(other.xp);
    }

    // ==================== NBT ====================

    public CompoundTag serializeNBT() {
        CompoundTag root = new CompoundTag();
        CompoundTag lv = new CompoundTag();
        for (Map.Entry<String, Integer> e : levels.entrySet()) {
            lv.m_128405_(e.getKey(), e.getValue());
        }
        CompoundTag xpTag = new CompoundTag();
        for (Map.Entry<String, Double> e : xp.entrySet()) {
            xpTag.m_128347_(e.getKey(), e.getValue());
        }
        root.m_128365_("levels", lv);
        root.m_128365_("xp", xpTag);
        return root;
    }

    public void deserializeNBT(CompoundTag root) {
        // Clearing first makes this a full replace: a tag missing "levels" or "xp" leaves that map
        // empty, so getLevel and getXp fall back to their defaults for every name.
        levels.clear();
        xp.clear();

        if (root.m_128441_("levels")) {
            CompoundTag lv = root.m_128469_("levels");
            // 未知 key 原样保留——业务未用到时自然闲置
            for (String key : lv.m_128431_()) {
                levels.put(key, lv.m_128451_(key));
            }
        }
        if (root.m_128441_("xp")) {
            CompoundTag xpTag = root.m_128469_("xp");
            for (String key : xpTag.m_128431_()) {
                xp.put(key, xpTag.m_128459_(key));
            }
        }
    }
}
