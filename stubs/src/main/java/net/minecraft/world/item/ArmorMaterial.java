// Stand-in for Minecraft's ArmorMaterial: durability, protection and toughness of an armour material.
package net.minecraft.world.item;

public interface ArmorMaterial {
    int getDurabilityForType(ArmorItem.Type type);

    int getDefenseForType(ArmorItem.Type type);

    float getToughness();
}
