// Stand-in for Minecraft's TieredItem: an item made of a tool tier (its durability comes from the tier).
package net.minecraft.world.item;

public class TieredItem extends Item {
    public TieredItem(Tier tier, Item.Properties properties) {
        super(properties.defaultDurability(tier.getUses()));
    }
}
