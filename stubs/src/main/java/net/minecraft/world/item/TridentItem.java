// Stand-in for Minecraft's TridentItem: a thrown weapon with a main-hand attack damage of 8.
package net.minecraft.world.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class TridentItem extends Item {
    private Multimap<Attribute, AttributeModifier> defaultModifiers;

    public TridentItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public Multimap<Attribute, AttributeModifier> getDefaultAttributeModifiers(EquipmentSlot slot) {
        if (slot != EquipmentSlot.MAINHAND) return super.getDefaultAttributeModifiers(slot);
        if (defaultModifiers == null) {
            // Minecraft's TridentItem also gives the main hand an attack-speed modifier, but this
            // stub gives only the damage one.
            defaultModifiers = ImmutableMultimap.of(Attributes.f_22281_, new AttributeModifier(BASE_ATTACK_DAMAGE_UUID,
                    "Tool modifier", 8.0, AttributeModifier.Operation.ADDITION));
        }
        return defaultModifiers;
    }
}
