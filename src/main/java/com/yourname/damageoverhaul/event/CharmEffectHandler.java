/*
 * Sums up what items worn in a player's Curios slots contribute to damage calculations. Items of
 * the mod's `DynamicCharmItem` class are read through `ConfigLoader.getCharmConfig` by `charmId`;
 * any other item is read through `ConfigLoader.getExternalCharmConfig` by its registry id string.
 * Attack bonuses and defense resistances are kept per damage type: only types in the requested set
 * count, and several items giving the same type keep the largest value. Toughness is instead added
 * up across all matched items. Each call rescans the slots, and on any failure the results
 * gathered so far are returned after a warning is logged.
 */
package com.yourname.damageoverhaul.event;

import com.yourname.damageoverhaul.DamageOverhaulMod;
import com.yourname.damageoverhaul.config.ConfigLoader;
import com.yourname.damageoverhaul.item.DynamicCharmItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;

public class CharmEffectHandler {

    // ============ 攻击端效果 ============

    public static Map<String, Float> getAttackBonuses(Player attacker, Set<String> damageTypes) {
        // Holds only keys from `damageTypes`, each with a value above 0; the map is empty if
        // nothing applies.
        Map<String, Float> result = new HashMap<>();
        try {
            // `isCharmSource` limits the scan to items that have a config of either kind.
            List<SlotResult> slots = CuriosApi.getCuriosHelper()
                .findCurios(attacker, CharmEffectHandler::isCharmSource);
            for (SlotResult r : slots) {
                ItemStack stack = r.stack();
                if (stack.m_41720_() instanceof DynamicCharmItem item) {
                    ConfigLoader.CharmConfig cfg = ConfigLoader.getCharmConfig(item.charmId);
                    if (cfg != null && damageTypes.contains(cfg.damageType) && cfg.attackDamageBonus > 0) {
                        // Largest wins, not sum: two charms giving fire 0.2 and 0.5 yield 0.5.
                        result.merge(cfg.damageType, cfg.attackDamageBonus, Math::max);
                    }
                } else {
                    // Looked up by `namespace:path` registry id; a single external item may give
                    // bonuses for several types.
                    ConfigLoader.ExternalCharmConfig ext = ConfigLoader.getExternalCharmConfig(getItemId(stack));
                    if (ext == null) continue;
                    for (Map.Entry<String, Float> e : ext.attackBonuses.entrySet()) {
                        if (damageTypes.contains(e.getKey()) && e.getValue() > 0) {
                            result.merge(e.getKey(), e.getValue(), Math::max);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            DamageOverhaulMod.LOGGER.warn("[CharmEffect] 攻击端遍历 Curios 饰品失败: {}", t.getMessage());
        }
        return result;
    }

    // ============ 防御端效果 ============

    public static Map<String, Float> getDefenseResistances(Player defender, Set<String> damageTypes) {
        // Same selection rules as `getAttackBonuses`, but reading `defenseResistance` and
        // `defenseResistances`.
        Map<String, Float> result = new HashMap<>();
        try {
            List<SlotResult> slots = CuriosApi.getCuriosHelper()
                .findCurios(defender, CharmEffectHandler::isCharmSource);
            for (SlotResult r : slots) {
                ItemStack stack = r.stack();
                if (stack.m_41720_() instanceof DynamicCharmItem item) {
                    ConfigLoader.CharmConfig cfg = ConfigLoader.getCharmConfig(item.charmId);
                    if (cfg != null && damageTypes.contains(cfg.damageType) && cfg.defenseResistance > 0) {
                        // Again the highest resistance per type is kept; for example, 0.3 and 0.1
                        // give 0.3.
                        result.merge(cfg.damageType, cfg.defenseResistance, Math::max);
                    }
                } else {
                    ConfigLoader.ExternalCharmConfig ext = ConfigLoader.getExternalCharmConfig(getItemId(stack));
                    if (ext == null) continue;
                    for (Map.Entry<String, Float> e : ext.defenseResistances.entrySet()) {
                        if (damageTypes.contains(e.getKey()) && e.getValue() > 0) {
                            result.merge(e.getKey(), e.getValue(), Math::max);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            DamageOverhaulMod.LOGGER.warn("[CharmEffect] 防御端遍历 Curios 饰品失败: {}", t.getMessage());
        }
        return result;
    }

    // ============ 韧性累加 ============

    public static float getTotalToughness(Player player) {
        // A null player contributes no toughness.
        if (player == null) return 0f;
        float total = 0f;
        try {
            List<SlotResult> slots = CuriosApi.getCuriosHelper()
                .findCurios(player, CharmEffectHandler::isCharmSource);
            for (SlotResult r : slots) {
                ItemStack stack = r.stack();
                if (stack.m_41720_() instanceof DynamicCharmItem item) {
                    ConfigLoader.CharmConfig cfg = ConfigLoader.getCharmConfig(item.charmId);
                    // Added without any sign or damage-type filter, unlike the bonuses; for
                    // example, charms with 2.0 and 3.0 give 5.0.
                    if (cfg != null) total += cfg.toughness;
                } else {
                    ConfigLoader.ExternalCharmConfig ext = ConfigLoader.getExternalCharmConfig(getItemId(stack));
                    // External toughness is summed the same way; items lacking a config add
                    // nothing.
                    if (ext != null) total += ext.toughness;
                }
            }
        } catch (Throwable t) {
            DamageOverhaulMod.LOGGER.warn("[CharmEffect] 遍历 Curios 饰品韧性失败: {}", t.getMessage());
        }
        return total;
    }

    // ============ 辅助 ============

    private static boolean isCharmSource(ItemStack stack) {
        // Stacks for which `m_41619_` holds are rejected before any registry lookup.
        if (stack.m_41619_()) return false;
        // The mod's own charms pass even without a config; callers check `getCharmConfig` for null
        // afterwards.
        if (stack.m_41720_() instanceof DynamicCharmItem) return true;
        ConfigLoader.ExternalCharmConfig ext = ConfigLoader.getExternalCharmConfig(getItemId(stack));
        return ext != null;
    }

    private static String getItemId(ItemStack stack) {
        // Converts the item's registry key to its string form, or null if there is no key; a null
        // id just finds no external config.
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        return id == null ? null : id.toString();
    }
}
