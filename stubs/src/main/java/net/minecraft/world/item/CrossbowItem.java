// Stand-in for Minecraft's CrossbowItem: a ranged weapon (no melee attack-damage modifier).
package net.minecraft.world.item;

public class CrossbowItem extends ProjectileWeaponItem {
    public CrossbowItem(Item.Properties properties) {
        super(properties);
    }
}
