// Stand-in for Minecraft's DiggerItem: a tiered tool with a main-hand attack-damage modifier.
package net.minecraft.world.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class DiggerItem extends TieredItem {
    private final float attackDamageBaseline;
    private Multimap<Attribute, AttributeModifier> defaultModifiers;

    public DiggerItem(float attackDamageModifier, Tier tier, Item.Properties properties) {
        super(tier, properties);
        this.attackDamageBaseline = attackDamageModifier + tier.getAttackDamageBonus();
    }

    @Override
    public Multimap<Attribute, AttributeModifier> getDefaultAttributeModifiers(EquipmentSlot slot) {
        if (slot != EquipmentSlot.MAINHAND) return super.getDefaultAttributeModifiers(slot);
        if (defaultModifiers == null) {
            // Vanilla also gives the main hand an attack-speed modifier; this stub builds only the
            // attack-damage one.
            defaultModifiers = ImmutableMultimap.of(Attributes.f_22281_, new AttributeModifier(BASE_ATTACK_DAMAGE_UUID,
                    "Tool modifier", attackDamageBaseline, AttributeModifier.Operation.ADDITION));
        }
        return defaultModifiers;
    }
}
