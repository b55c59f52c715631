/*
 * Reads the damage distribution an item stack carries in its NBT as a sub-compound of type names
 * mapped to float shares, and builds a new HashMap from it on each call.
 */
package com.yourname.damageoverhaul.registry;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * 物品伤害分布：以 ItemStack NBT 子复合标签存储 { 类型 → 占比 } 表。
 */
public class ModComponents {

    /** 物品 NBT 键：伤害分布表 */
    public static final String DAMAGE_DISTRIBUTION_KEY = "damage_distribution";

    /**
     * 读取物品的伤害分布表，不存在或为空时返回 null。
     */
    public static Map<String, Float> getDamageDistribution(ItemStack itemStack) {
        CompoundTag tag = itemStack.m_41783_();
        if (tag == null || !tag.m_128441_(DAMAGE_DISTRIBUTION_KEY)) return null;
        CompoundTag dist = tag.m_128469_(DAMAGE_DISTRIBUTION_KEY);
        // An empty sub-compound counts as absent, so callers get null rather than an empty map.
        if (dist.m_128456_()) return null;
        Map<String, Float> result = new HashMap<>();
        for (String key : dist.m_128431_()) {
            result.put(key, dist.m_128457_(key));
        }
        return result;
    }
}
