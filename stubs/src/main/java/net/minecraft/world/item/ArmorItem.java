// Stand-in for Minecraft's ArmorItem: only the members this mod calls, plus defence and modifiers for the game.
package net.minecraft.world.item;

import java.util.UUID;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class ArmorItem extends Item {
    private final ArmorMaterial material;
    private final ArmorItem.Type type;
    private final int defense;
    private final float toughness;
    private Multimap<Attribute, AttributeModifier> defaultModifiers;

    public ArmorItem(ArmorMaterial material, ArmorItem.Type type, Item.Properties properties) {
        // Unlike vanilla, no dispenser behaviour is registered for the item.
        super(properties.defaultDurability(material.getDurabilityForType(type)));
        this.material = material;
        this.type = type;
        this.defense = material.getDefenseForType(type);
        this.toughness = material.getToughness();
    }

    /** getMaterial */
    public ArmorMaterial m_40401_() {
        return material;
    }

    /** getType */
    public ArmorItem.Type m_266204_() {
        return type;
    }

    @Override
    public Multimap<Attribute, AttributeModifier> getDefaultAttributeModifiers(EquipmentSlot slot) {
        if (slot != type.m_266308_()) return super.getDefaultAttributeModifiers(slot);
        if (defaultModifiers == null) {
            UUID uuid = type.modifierUuid;
            ImmutableMultimap.Builder<Attribute, AttributeModifier> b = ImmutableMultimap.builder();
            // No knockback resistance modifier is added; vanilla adds one for materials whose
            // knockback resistance is above zero.
            b.put(Attributes.ARMOR, new AttributeModifier(uuid, "Armor modifier", defense, AttributeModifier.Operation.ADDITION));
            b.put(Attributes.ARMOR_TOUGHNESS, new AttributeModifier(uuid, "Armor toughness", toughness, AttributeModifier.Operation.ADDITION));
            defaultModifiers = b.build();
        }
        return defaultModifiers;
    }

    public enum Type {
        HELMET(EquipmentSlot.HEAD, 11, "2AD3F246-FEE1-4E67-B886-69FD380BB150"),
        CHESTPLATE(EquipmentSlot.CHEST, 16, "9F3D476D-C118-4544-8365-64846904B48E"),
        LEGGINGS(EquipmentSlot.LEGS, 15, "D8499B04-0E66-4726-AB29-64469D734E0D"),
        BOOTS(EquipmentSlot.FEET, 13, "845DB27C-C624-495F-8C9F-6020A9A58B6B");

        private final EquipmentSlot slot;
        private final int healthMultiplier;
        final UUID modifierUuid;

        Type(EquipmentSlot slot, int healthMultiplier, String modifierUuid) {
            this.slot = slot;
            this.healthMultiplier = healthMultiplier;
            this.modifierUuid = UUID.fromString(modifierUuid);
        }

        /** getSlot */
        public EquipmentSlot m_266308_() {
            return slot;
        }

        int getHealthMultiplier() {
            return healthMultiplier;
        }
    }
}
