// Stand-in for Minecraft's BowItem: a ranged weapon (no melee attack-damage modifier).
package net.minecraft.world.item;

public class BowItem extends ProjectileWeaponItem {
    public BowItem(Item.Properties properties) {
        super(properties);
    }
}
