/*
 * Builds the extra tooltip sections for an item on the client: weapon damage-type split,
 * projectile split, armor resistances, mana repair, external charm bonuses, equipment scaling
 * grades, guard break and armor toughness. Each section is gated by its own config flag. It looks
 * up data for the item's registry id, mostly through ConfigLoader, folds in any matching
 * enchantment bonuses on the stack, and appends styled lines to the event's tooltip list. One
 * addedSection flag is shared across all sections, so a blank line goes between a section and any
 * earlier one, and the order of the blocks sets the order on screen. Per-type damage numbers use
 * main-hand attack-damage modifiers, or a value parsed from the existing tooltip lines when the
 * item has none.
 */
package com.yourname.damageoverhaul.client;

import com.google.common.collect.Multimap;
import com.yourname.damageoverhaul.config.ConfigLoader;
import com.yourname.damageoverhaul.integration.MoreAttributesBridge;
import com.yourname.damageoverhaul.registry.ModComponents;
import com.yourname.damageoverhaul.registry.ModEnchantments;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Client-only, because appendAbilityGradeSection measures text with the client font from
 * Minecraft.getInstance().
 */
@OnlyIn(Dist.CLIENT)
public class TooltipHandler {

    /**
     * Runs the sections top to bottom against the same tooltip list, so moving a block changes
     * where its lines appear.
     */
    @SubscribeEvent
    public void onItemTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        // Empty stacks get no extra lines, and a stack with no registry key is skipped too, since
        // every lookup below is keyed by the item id.
        if (stack.isEmpty()) return;
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (itemId == null) return;
        List<Component> tooltip = event.getToolTip();
        // Set to true once a section has written lines, so that the next section puts a blank line
        // in front of its title.
        boolean addedSection = false;

        if (ConfigLoader.showWeaponDistribution()) {
            // A distribution stored on the stack wins only when it is non-empty; otherwise the
            // per-item config entry is used.
            Map<String, Float> distribution = ModComponents.getDamageDistribution(stack);
            if (distribution == null || distribution.isEmpty()) {
                ConfigLoader.WeaponDistribution wd = ConfigLoader.getWeaponDistribution(itemId);
                if (wd != null) distribution = wd.damageDistribution;
            }
            if (distribution != null && !distribution.isEmpty()) {
                float baseDamage;
                // Items with main-hand attack-damage modifiers use their summed value. Others fall
                // back to tooltip parsing, which returns -1 when nothing matches, and that makes
                // the lines below show percentages only.
                boolean hasAttr = hasMainhandAttackDamage(stack);
                if (hasAttr) {
                    baseDamage = getAttackDamage(stack);
                } else {
                    baseDamage = parseDamageFromTooltip(tooltip);
                }

                // Copy first so that adding enchantment bonuses does not change the map held by
                // the component or the config.
                Map<String, Float> finalDist = new LinkedHashMap<>(distribution);
                Map<String, Float> strikeBonus = new LinkedHashMap<>();
                Map<Enchantment, Integer> enchants = EnchantmentHelper.getEnchantments(stack);
                // Each strike enchantment adds ratioPerLevel × level to its own damage type. For
                // example, 0.1 per level at level 3 adds 0.3. A type missing from the base split
                // is added as a new entry, so the shown shares can total more than 100%.
                for (var encEntry : ModEnchantments.STRIKE_ENCHANTMENTS.entrySet()) {
                    ModEnchantments.DamageTypeStrikeEnchantment ench = encEntry.getValue().orElse(null);
                    if (ench == null) continue;
                    int level = enchants.getOrDefault(ench, 0);
                    if (level <= 0) continue;
                    float bonus = ench.getRatioPerLevel() * level;
                    finalDist.merge(encEntry.getKey(), bonus, Float::sum);
                    // Kept apart from finalDist so each line can show the enchantment's part
                    // separately, and so the title can be marked as enchanted.
                    strikeBonus.put(encEntry.getKey(), bonus);
                }
                boolean hasStrike = !strikeBonus.isEmpty();

                // This is the first section, so addedSection is still false here and no blank line
                // is added.
                if (addedSection) tooltip.add(Component.empty());
                MutableComponent title = Component.translatable("tooltip.damageoverhaul.title").withStyle(ChatFormatting.GOLD);
                if (hasStrike) title.append(Component.translatable("tooltip.damageoverhaul.enchanted_suffix").withStyle(ChatFormatting.GREEN));
                tooltip.add(title);

                List<Map.Entry<String, Float>> sorted = new ArrayList<>(finalDist.entrySet());
                // Sorted by share, largest first. List.sort is stable, so equal shares keep their
                // map insertion order.
                sorted.sort((a, b) -> Float.compare(b.getValue(), a.getValue()));
                for (var entry : sorted) {
                    float ratio = entry.getValue();
                    // Zero or negative shares are hidden, and they still count in the sort.
                    if (ratio <= 0) continue;
                    String typeName = entry.getKey();
                    // Worked example: base damage 8 and ratio 0.75 give "6.0 (75%)". With no known
                    // base damage the line shows only "(75%)", in aqua.
                    int percent = Math.round(ratio * 100);
                    Float bonus = strikeBonus.get(typeName);

                    MutableComponent line = Component.literal("  ").append(Component.translatable("damageoverhaul.type." + typeName).withStyle(ChatFormatting.YELLOW));
                    if (baseDamage > 0) {
                        line.append(Component.literal(" ")).append(Component.literal(String.format("%.1f", baseDamage * ratio)).withStyle(ChatFormatting.WHITE)).append(Component.literal(" (" + percent + "%)").withStyle(ChatFormatting.GRAY));
                    } else {
                        line.append(Component.literal(" (" + percent + "%)").withStyle(ChatFormatting.AQUA));
                    }
                    if (bonus != null && bonus > 0) {
                        // With a known base damage, the bonus is shown as extra damage, so base 8
                        // and bonus 0.3 give "(+2.4)". Without one it is shown as a percent,
                        // "(+30%)".
                        MutableComponent bonusCmp = baseDamage > 0
                                ? Component.literal(" (+" + String.format("%.1f", baseDamage * bonus) + ")")
                                : Component.literal(" (+" + Math.round(bonus * 100) + "%)");
                        line.append(bonusCmp.withStyle(ChatFormatting.GREEN));
                    }
                    tooltip.add(line);
                }
                addedSection = true;
            }
        }

        if (ConfigLoader.showProjectileDistribution()) {
            // A mapping points the item at a projectile entity id. Without one, the item id itself
            // is treated as the projectile id.
            ConfigLoader.ProjectileItemMapping mapping = ConfigLoader.getProjectileMappingForItem(itemId);
            ResourceLocation projectileEntityId = mapping != null ? mapping.entityId : null;
            if (projectileEntityId == null) projectileEntityId = itemId;
            ConfigLoader.ProjectileConfig projCfg = ConfigLoader.getAllProjectileConfigs().get(projectileEntityId);
            // A full projectile config supplies the distribution; only when no config exists for
            // that id is the separate distribution lookup used.
            Map<String, Float> projDist = projCfg != null ? projCfg.damageDistribution : ConfigLoader.getProjectileDistribution(projectileEntityId);

            // The replacement warning depends only on the mapping and the dangerous-replace
            // setting, so it can appear even when no distribution follows.
            if (mapping != null && mapping.replaceEntity && !mapping.entityId.equals(itemId) && ConfigLoader.isAllowDangerousReplace()) {
                if (addedSection) tooltip.add(Component.empty());
                tooltip.add(Component.translatable("tooltip.damageoverhaul.projectile_replace", mapping.entityId.toString()).withStyle(ChatFormatting.RED));
                addedSection = true;
            }

            if (projDist != null && !projDist.isEmpty()) {
                // 复制原始分布
                Map<String, Float> finalProjDist = new LinkedHashMap<>(projDist);

                // 从物品上提取附魔强度
                Map<String, Float> projBonus = new LinkedHashMap<>();
                Map<Enchantment, Integer> projEnchants = EnchantmentHelper.getEnchantments(stack);
                // The projectile bonus table is keyed by enchantment level as a string. Level 2
                // reads key "2", and the bonus is taken as given, not multiplied by the level.
                Map<String, Float> bonusCfg = ConfigLoader.getProjectileStrikeBonusLevels();
                for (var encEntry : ModEnchantments.PROJECTILE_STRIKE_ENCHANTMENTS.entrySet()) {
                    ModEnchantments.DamageTypeProjectileStrikeEnchantment ench = encEntry.getValue().orElse(null);
                    if (ench == null) continue;
                    int level = projEnchants.getOrDefault(ench, 0);
                    if (level <= 0) continue;
                    Float bonus = bonusCfg.get(Integer.toString(level));
                    // Levels with no table entry, or with a zero or negative bonus, add nothing
                    // and do not mark the title as enchanted.
                    if (bonus == null || bonus <= 0) continue;
                    finalProjDist.merge(encEntry.getKey(), bonus, Float::sum);
                    projBonus.put(encEntry.getKey(), bonus);
                }

                boolean hasProjStrike = !projBonus.isEmpty();

                boolean hasNonZero = false;
                // If every share, after bonuses, is zero or below, the whole section is left out,
                // title included.
                for (var v : finalProjDist.values()) if (v != null && v > 0) { hasNonZero = true; break; }
                if (hasNonZero) {
                    if (addedSection) tooltip.add(Component.empty());
                    MutableComponent projTitle = Component.translatable("tooltip.damageoverhaul.projectile_title").withStyle(ChatFormatting.LIGHT_PURPLE);
                    if (hasProjStrike) projTitle.append(Component.translatable("tooltip.damageoverhaul.enchanted_suffix").withStyle(ChatFormatting.GREEN));
                    tooltip.add(projTitle);

                    List<Map.Entry<String, Float>> sorted = new ArrayList<>(finalProjDist.entrySet());
                    sorted.sort((a, b) -> Float.compare(b.getValue(), a.getValue()));
                    for (var entry : sorted) {
                        float ratio = entry.getValue();
                        if (ratio <= 0) continue;
                        String typeName = entry.getKey();
                        // Shares are fractions, so 0.4 is shown as "40%". Bonuses use the same
                        // ×100 rounding.
                        int percent = Math.round(ratio * 100);
                        Float bonus = projBonus.get(typeName);
                        MutableComponent line = Component.literal("  ").append(Component.translatable("damageoverhaul.type." + typeName).withStyle(ChatFormatting.YELLOW))
                                .append(Component.literal(" "))
                                .append(Component.literal(percent + "%").withStyle(ChatFormatting.AQUA));
                        if (bonus != null && bonus > 0) {
                            line.append(Component.literal(" (+" + Math.round(bonus * 100) + "%)").withStyle(ChatFormatting.GREEN));
                        }
                        tooltip.add(line);
                    }
                    addedSection = true;
                }
            }
        }

        if (ConfigLoader.showArmorResistance()) {
            ConfigLoader.ArmorResistance armor = ConfigLoader.getArmorResistance(itemId);
            if (armor != null && armor.resistances != null && !armor.resistances.isEmpty()) {
                // Resistance values are printed directly with one decimal and a percent sign, so
                // the config holds percentage points here and not fractions like the
                // distributions.
                Map<String, Float> finalResist = new LinkedHashMap<>(armor.resistances);

                // --- 防护附魔 ---
                Map<String, Float> protectBonus = new LinkedHashMap<>();
                Map<Enchantment, Integer> armorEnchants = EnchantmentHelper.getEnchantments(stack);
                for (var encEntry : ModEnchantments.PROTECTION_ENCHANTMENTS.entrySet()) {
                    ModEnchantments.DamageTypeProtectionEnchantment ench = encEntry.getValue().orElse(null);
                    if (ench == null) continue;
                    int level = armorEnchants.getOrDefault(ench, 0);
                    if (level <= 0) continue;
                    // Each protection enchantment adds resistancePerLevel × level to its type. For
                    // example, 2.5 per level at level 4 adds 10.0.
                    float bonus = ench.getResistancePerLevel() * level;
                    finalResist.merge(encEntry.getKey(), bonus, Float::sum);
                    protectBonus.put(encEntry.getKey(), bonus);
                }
                boolean hasProtect = !protectBonus.isEmpty();

                boolean hasNonZero = false;
                // Unlike the damage sections, negative values also count here, because a negative
                // resistance is still shown.
                for (var v : finalResist.values()) if (v != null && v != 0f) { hasNonZero = true; break; }
                if (hasNonZero) {
                    if (addedSection) tooltip.add(Component.empty());
                    MutableComponent armorTitle = Component.translatable("tooltip.damageoverhaul.armor_title").withStyle(ChatFormatting.AQUA);
                    if (hasProtect) armorTitle.append(Component.translatable("tooltip.damageoverhaul.enchanted_suffix").withStyle(ChatFormatting.GREEN));
                    tooltip.add(armorTitle);

                    List<Map.Entry<String, Float>> sorted = new ArrayList<>(finalResist.entrySet());
                    sorted.sort((a, b) -> Float.compare(b.getValue(), a.getValue()));
                    for (var entry : sorted) {
                        float resist = entry.getValue();
                        if (resist == 0) continue;
                        String typeName = entry.getKey();
                        // Positive values are drawn red with an explicit "+", and negative ones
                        // green with the minus from formatting. So 12.5 gives "+12.5%" and -5
                        // gives "-5.0%".
                        ChatFormatting color = resist > 0 ? ChatFormatting.RED : ChatFormatting.GREEN;
                        String sign = resist > 0 ? "+" : "";
                        Float bonus = protectBonus.get(typeName);
                        MutableComponent line = Component.literal("  ").append(Component.translatable("damageoverhaul.type." + typeName).withStyle(ChatFormatting.YELLOW))
                                .append(Component.literal(" ").withStyle(ChatFormatting.GRAY))
                                .append(Component.literal(sign + String.format("%.1f%%", resist)).withStyle(color));
                        // A nonzero bonus is shown in green in brackets after the total, with its
                        // own sign.
                        if (bonus != null && bonus != 0) {
                            String bSign = bonus > 0 ? "+" : "";
                            line.append(Component.literal(" (" + bSign + String.format("%.1f%%", bonus) + ")")
                                    .withStyle(ChatFormatting.GREEN));
                        }
                        tooltip.add(line);
                    }
                    addedSection = true;
                }
            }
        }
        // 法力修复
        if (ConfigLoader.showManaRepair()) {
            // An entry is shown even when repair is disabled. Only the cost line depends on
            // enabled.
            ConfigLoader.ManaRepairEntry manaEntry = ConfigLoader.getManaRepairEntry(itemId);
            if (manaEntry != null) {
                if (addedSection) tooltip.add(Component.empty());
                String statusKey = manaEntry.enabled ? "tooltip.damageoverhaul.mana_repair.enabled" : "tooltip.damageoverhaul.mana_repair.disabled";
                ChatFormatting statusColor = manaEntry.enabled ? ChatFormatting.GREEN : ChatFormatting.GRAY;
                tooltip.add(Component.translatable("tooltip.damageoverhaul.mana_repair.title")
                        .withStyle(ChatFormatting.LIGHT_PURPLE)
                        .append(Component.literal(" ").append(Component.translatable(statusKey).withStyle(statusColor))));
                if (manaEntry.enabled) {
                    tooltip.add(Component.literal("  ").append(
                            Component.translatable("tooltip.damageoverhaul.mana_repair.cost", manaEntry.manaPerDurability)
                                    .withStyle(ChatFormatting.GRAY)));
                }
                addedSection = true;
            }
        }
        // 外置护符加成
        if (ConfigLoader.showExternalCharmBonus()) {
            // This lookup, like the ones below it, takes the id as a string rather than a
            // ResourceLocation.
            ConfigLoader.ExternalCharmConfig ext = ConfigLoader.getExternalCharmConfig(itemId.toString());
            if (ext != null && (!ext.attackBonuses.isEmpty() || !ext.defenseResistances.isEmpty())) {
                if (addedSection) tooltip.add(Component.empty());
                tooltip.add(Component.translatable("tooltip.damageoverhaul.external_charm.title")
                        .withStyle(ChatFormatting.GOLD));
                // 攻击加成
                List<Map.Entry<String, Float>> atkSorted = new ArrayList<>(ext.attackBonuses.entrySet());
                atkSorted.sort((a, b) -> Float.compare(b.getValue(), a.getValue()));
                // The first shown attack line uses the main label, and later lines use the
                // continuation key. The flag only flips after a line is really added, so skipped
                // entries don't use up the main label.
                boolean atkFirst = true;
                for (var entry : atkSorted) {
                    // Zero or negative bonuses are hidden. A value of 0.15 is shown as "+15%".
                    if (entry.getValue() <= 0) continue;
                    MutableComponent line = Component.literal("  ")
                            .append(Component.translatable(atkFirst ? "tooltip.damageoverhaul.external_charm.attack" : "tooltip.damageoverhaul.external_charm.attack_cont")
                                    .withStyle(ChatFormatting.GRAY))
                            .append(Component.literal(": "))
                            .append(Component.translatable("damageoverhaul.type." + entry.getKey()).withStyle(ChatFormatting.YELLOW))
                            .append(Component.literal(" +" + Math.round(entry.getValue() * 100) + "%").withStyle(ChatFormatting.RED));
                    tooltip.add(line);
                    atkFirst = false;
                }
                // 防御减免
                List<Map.Entry<String, Float>> defSorted = new ArrayList<>(ext.defenseResistances.entrySet());
                defSorted.sort((a, b) -> Float.compare(b.getValue(), a.getValue()));
                // Same first-label logic as the attack list, kept separately for the defense
                // lines.
                boolean defFirst = true;
                for (var entry : defSorted) {
                    if (entry.getValue() <= 0) continue;
                    MutableComponent line = Component.literal("  ")
                            .append(Component.translatable(defFirst ? "tooltip.damageoverhaul.external_charm.defense" : "tooltip.damageoverhaul.external_charm.defense_cont")
                                    .withStyle(ChatFormatting.GRAY))
                            .append(Component.literal(": "))
                            .append(Component.translatable("damageoverhaul.type." + entry.getKey()).withStyle(ChatFormatting.YELLOW))
                            .append(Component.literal(" +" + Math.round(entry.getValue() * 100) + "%").withStyle(ChatFormatting.GREEN));
                    tooltip.add(line);
                    defFirst = false;
                }
                // 叠加规则提示
                tooltip.add(Component.translatable("tooltip.damageoverhaul.charm.stack_rule")
                        .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
                // The stack-rule hint line is always written once this section is shown, even if
                // every bonus was filtered out above.
                addedSection = true;
            }
        }

        // --- 装备成长等阶（武器/护甲，仅 More Attributes 启用时）---
        if (ConfigLoader.showEquipmentScaling() && MoreAttributesBridge.isScalingActive()) {
            // Grades only show while MoreAttributesBridge reports scaling as active, and each of
            // weapon and armor also has its own enable switch.
            if (ConfigLoader.isWeaponScalingEnabled()) {
                ConfigLoader.ScalingRow weaponRow = ConfigLoader.getWeaponScalingRow(itemId.toString());
                if (weaponRow != null) {
                    // The helper returns false when it wrote nothing, so |= leaves the flag as it
                    // was.
                    addedSection |= appendAbilityGradeSection(tooltip, addedSection, weaponRow, true);
                }
            }
            if (ConfigLoader.isArmorScalingEnabled()) {
                ConfigLoader.ScalingRow armorRow = ConfigLoader.getArmorScalingRow(itemId.toString());
                if (armorRow != null) {
                    addedSection |= appendAbilityGradeSection(tooltip, addedSection, armorRow, false);
                }
            }
        }

        // 武器破防
        if (ConfigLoader.showWeaponGuardBreak()) {
            ConfigLoader.WeaponGuardBreak wgb = ConfigLoader.getWeaponGuardBreak(itemId.toString());
            // Shown when there is a positive guard-break value or any impact effect name. Each
            // line below checks its own condition.
            if (wgb != null && (wgb.guardBreak > 0 || wgb.impactEffect != null)) {
                if (addedSection) tooltip.add(Component.empty());
                tooltip.add(Component.translatable("tooltip.damageoverhaul.guard_break.title")
                        .withStyle(ChatFormatting.GOLD));

                if (wgb.guardBreak > 0) {
                    tooltip.add(Component.literal("  ")
                            .append(Component.translatable("tooltip.damageoverhaul.guard_break.value")
                                    .withStyle(ChatFormatting.GRAY))
                            .append(Component.literal(": " + String.format("%.1f", wgb.guardBreak))
                                    .withStyle(ChatFormatting.RED)));
                }

                if (wgb.impactEffect != null && !wgb.impactEffect.isEmpty()) {
                    // The name is looked up in the impact effect table. An unknown name still
                    // shows, but without the details in brackets.
                    ConfigLoader.ImpactEffect eff = ConfigLoader.getImpactEffect(wgb.impactEffect);
                    MutableComponent effLine = Component.literal("  ")
                            .append(Component.translatable("tooltip.damageoverhaul.guard_break.effect")
                                    .withStyle(ChatFormatting.GRAY))
                            .append(Component.literal(": ")
                                    .withStyle(ChatFormatting.GRAY));

                    if (eff != null) {
                        // Shows the effect's up/down, left/right and forward/backward components,
                        // each with one decimal.
                        String dirStr = String.format("U:%.1f L:%.1f F:%.1f",
                                eff.upDown, eff.leftRight, eff.forwardBackward);
                        effLine.append(Component.literal(wgb.impactEffect).withStyle(ChatFormatting.YELLOW))
                                .append(Component.literal(" (").withStyle(ChatFormatting.GRAY))
                                .append(Component.literal(dirStr).withStyle(ChatFormatting.AQUA))
                                .append(Component.literal(", ").withStyle(ChatFormatting.GRAY))
                                .append(Component.translatable("tooltip.damageoverhaul.guard_break.distance",
                                                String.format("%.1f", eff.distance))
                                        .withStyle(ChatFormatting.AQUA))
                                .append(Component.literal(", ").withStyle(ChatFormatting.GRAY))
                                .append(Component.translatable("tooltip.damageoverhaul.guard_break.stun",
                                                eff.durationTick)
                                        .withStyle(ChatFormatting.AQUA))
                                .append(Component.literal(")").withStyle(ChatFormatting.GRAY));
                    } else {
                        effLine.append(Component.literal(wgb.impactEffect).withStyle(ChatFormatting.YELLOW));
                    }
                    tooltip.add(effLine);
                }
                addedSection = true;
            }
        }

        // 护甲韧性
        if (ConfigLoader.showArmorToughness()) {
            ConfigLoader.ArmorToughness at = ConfigLoader.getArmorToughness(itemId.toString());
            // Only positive toughness is shown.
            if (at != null && at.toughness > 0) {
                if (addedSection) tooltip.add(Component.empty());
                tooltip.add(Component.translatable("tooltip.damageoverhaul.toughness.title")
                        .withStyle(ChatFormatting.AQUA));
                tooltip.add(Component.literal("  ")
                        .append(Component.translatable("tooltip.damageoverhaul.toughness.value")
                                .withStyle(ChatFormatting.GRAY))
                        .append(Component.literal(": " + String.format("%.1f", at.toughness))
                                .withStyle(ChatFormatting.GREEN)));
                addedSection = true;
            }
        }
    }

    // --- 辅助：渲染底部成长等阶 ---
    private static MutableComponent abilityGradeChip(String attr, String grade) {
        // Puts the attribute's translated name in gray, then the grade in bold with its rank
        // color.
        return Component.translatable("attribute.damageoverhaul."+attr).withStyle(ChatFormatting.GRAY)
                .append(Component.literal(": " + grade).withStyle(gradeColor(grade), ChatFormatting.BOLD));
    }

    /**
     * Writes a title and a wrapped row of attribute grade chips, and returns whether it wrote
     * anything so the caller can update its section flag.
     */
    private boolean appendAbilityGradeSection(List<Component> tooltip, boolean alreadyHasSection,
                                              ConfigLoader.ScalingRow row, boolean weapon) {
        LinkedHashMap<String, String> grades = ConfigLoader.getAbilityGrades(row, weapon);
        // When there are no grades, nothing is written, not even the blank separator.
        if (grades.isEmpty()) return false;

        if (alreadyHasSection) tooltip.add(Component.empty());

        tooltip.add(Component.translatable(weapon ? "tooltip.damageoverhaul.scaling.weapon_title"
                        : "tooltip.damageoverhaul.scaling.armor_title")
                .withStyle(weapon ? ChatFormatting.GOLD : ChatFormatting.AQUA));

        // 自动按宽度换行
        int maxWidth = 220;
        MutableComponent line = Component.literal("  ");
        // The width count starts with the two-space indent, measured in pixels with the client
        // font.
        int used = Minecraft.getInstance().font.width(line);
        boolean first = true;
        for (var e : grades.entrySet()) {
            MutableComponent chip = abilityGradeChip(e.getKey(), e.getValue());
            int chipW = Minecraft.getInstance().font.width(chip);
            int gap = 14; // 两个槽位之间的固定间隔（粗略）
            // Wrap when the next chip plus the gap would go past maxWidth. The first chip is never
            // wrapped, even if it is wider than the limit. For example, with an indent of 8 and
            // chips 60 wide: 68, then 142, then 216, which still fits, and a fourth chip would
            // reach 290, so it starts a new line.
            if (!first && used + gap + chipW > maxWidth) {
                tooltip.add(line);
                line = Component.literal("  ");
                used = Minecraft.getInstance().font.width(line);
            }
            // Because first is already false after a wrap, a new line gets the separator right
            // after its indent, and gap is counted again.
            if (!first) {
                line.append(Component.literal("   ").withStyle(ChatFormatting.GRAY));
                used += gap;
            }
            line.append(chip);
            used += chipW;
            first = false;
        }
        // Adds the last line, which always holds at least one chip because grades is not empty.
        tooltip.add(line);
        return true;
    }

    private static ChatFormatting gradeColor(String grade) {
        // Grades S to D get their own colors. Any other string, lowercase letters included, falls
        // to gray, since the switch matches case exactly.
        switch (grade) {
            case "S": return ChatFormatting.GOLD;
            case "A": return ChatFormatting.DARK_RED;
            case "B": return ChatFormatting.YELLOW;
            case "C": return ChatFormatting.GREEN;
            case "D": return ChatFormatting.AQUA;
            default:  return ChatFormatting.GRAY;
        }
    }

    /**
     * Starts from 1.0 and adds each main-hand attack-damage modifier amount, whatever its
     * operation. A single modifier of 5 gives 6.0.
     */
    private float getAttackDamage(ItemStack stack) {
        float damage = 1.0F;
        Multimap<Attribute, AttributeModifier> mods = stack.getAttributeModifiers(EquipmentSlot.MAINHAND);
        for (AttributeModifier mod : mods.get(Attributes.ATTACK_DAMAGE))
            damage += (float) mod.getAmount();
        return damage;
    }

    /**
     * Picks the damage source in onItemTooltip: true when the stack has at least one main-hand
     * attack-damage modifier.
     */
    private boolean hasMainhandAttackDamage(ItemStack stack) {
        Multimap<Attribute, AttributeModifier> mods = stack.getAttributeModifiers(EquipmentSlot.MAINHAND);
        return !mods.get(Attributes.ATTACK_DAMAGE).isEmpty();
    }

    /**
     * Finds "damage", or the Chinese term, in any case, then an optional ASCII or full-width
     * colon, then a number with an optional decimal part, which is captured as group 1. For
     * example, "Damage: 7.5" yields 7.5.
     */
    private static final Pattern TOOLTIP_DAMAGE_PATTERN =
            Pattern.compile("(?:伤害|damage)\\s*[:：]?\\s*([0-9]+(?:\\.[0-9]+)?)", Pattern.CASE_INSENSITIVE);

    /**
     * Scans the tooltip lines in order. The first match on a line that is not marked melee is
     * returned at once. A melee match is only kept as a fallback, and only the first one. The
     * result is -1 when nothing matches. For example, "Melee Damage: 6" followed by "Damage: 4"
     * returns 4, and the melee line alone returns 6.
     */
    private float parseDamageFromTooltip(List<Component> tooltip) {
        float fallback = -1f;
        for (Component line : tooltip) {
            String text = line.getString();
            if (text == null || text.isEmpty()) continue;
            String lower = text.toLowerCase();
            // A cheap substring check, so lines without either keyword skip the regex.
            if (!lower.contains("damage") && !text.contains("伤害")) continue;
            Matcher m = TOOLTIP_DAMAGE_PATTERN.matcher(text);
            if (m.find()) {
                try {
                    float v = Float.parseFloat(m.group(1));
                    // Zero or negative matches are ignored, so scanning goes on to later lines.
                    if (v > 0f) {
                        boolean isMelee = lower.contains("melee") || text.contains("近战");
                        if (isMelee) {
                            if (fallback < 0f) fallback = v;
                        } else {
                            return v;
                        }
                    }
                } catch (NumberFormatException ignored) { }
            }
        }
        // This is the first melee value, or -1, which the caller treats as an unknown base damage.
        return fallback;
    }
}
