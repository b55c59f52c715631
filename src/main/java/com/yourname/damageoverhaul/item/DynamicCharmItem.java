/*
 * Defines a Curios-equippable charm whose tooltip is rebuilt each time it is requested, from the
 * charm config looked up by its id, so one item class can serve many configured charms. Its equip,
 * unequip and equip-from-use checks all return true, so the item adds no slot restrictions of its
 * own.
 */
package com.yourname.damageoverhaul.item;

import com.yourname.damageoverhaul.config.ConfigLoader;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public class DynamicCharmItem extends Item implements ICurioItem {

    /**
     * Key passed to ConfigLoader.getCharmConfig on every tooltip build; the item keeps no copy of
     * the config, so the tooltip reflects whatever config is loaded at that moment.
     */
    public final String charmId;

    public DynamicCharmItem(Properties props, String charmId) {
        super(props);
        this.charmId = charmId;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
                        List<Component> tooltip, TooltipFlag flag) {
        ConfigLoader.CharmConfig cfg = ConfigLoader.getCharmConfig(charmId);
        // With no config for this id, only one grey placeholder line is shown, and the type, stat
        // and stack-rule lines are all skipped.
        if (cfg == null) {
            tooltip.add(Component.m_237115_("tooltip.damageoverhaul.charm.unconfigured")
                    .m_130940_(ChatFormatting.GRAY));
            return;
        }
        tooltip.add(Component.m_237115_("tooltip.damageoverhaul.charm.type")
                .m_130946_(": " + cfg.damageType).m_130940_(ChatFormatting.AQUA));
        // Zero stats are left out; a "+" is added only for positive values because negatives
        // already print their own minus sign.
        if (cfg.attackDamageBonus != 0) {
            tooltip.add(Component.m_237115_("tooltip.damageoverhaul.charm.attack")
                    .m_130946_(": " + (cfg.attackDamageBonus > 0 ? "+" : "") + formatPercent(cfg.attackDamageBonus) + "%")
                    .m_130940_(ChatFormatting.RED));
        }
        if (cfg.defenseResistance != 0) {
            tooltip.add(Component.m_237115_("tooltip.damageoverhaul.charm.defense")
                    .m_130946_(": " + (cfg.defenseResistance > 0 ? "+" : "") + formatPercent(cfg.defenseResistance) + "%")
                    .m_130940_(ChatFormatting.GREEN));
        }
        // Flat values print the raw float with no percent scaling, so 2.0 shows as ": +2.0".
        if (cfg.attackDamageFlat != 0) {
            tooltip.add(Component.m_237115_("tooltip.damageoverhaul.charm.attack_flat")
                    .m_130946_(": " + (cfg.attackDamageFlat > 0 ? "+" : "") + cfg.attackDamageFlat)
                    .m_130940_(ChatFormatting.RED));
        }
        if (cfg.defenseResistanceFlat != 0) {
            tooltip.add(Component.m_237115_("tooltip.damageoverhaul.charm.defense_flat")
                    .m_130946_(": " + (cfg.defenseResistanceFlat > 0 ? "+" : "") + cfg.defenseResistanceFlat)
                    .m_130940_(ChatFormatting.GREEN));
        }
        tooltip.add(Component.m_237115_("tooltip.damageoverhaul.charm.stack_rule")
                .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }

    /**
     * Treats the value as a fraction: 0.15 prints as "15", and 0.125 gives 12.5, which %.0f rounds
     * half-up to "13".
     */
    private String formatPercent(float v) {
        return String.format("%.0f", v * 100);
    }

    @Override public boolean canEquip(SlotContext ctx, ItemStack stack) { return true; }
    @Override public boolean canUnequip(SlotContext ctx, ItemStack stack) { return true; }
    @Override public boolean canEquipFromUse(SlotContext ctx, ItemStack stack) { return true; }
}
