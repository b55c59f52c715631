// Stand-in for Minecraft's HoeItem: a digger tool (attack damage = modifier + tier bonus).
package net.minecraft.world.item;

public class HoeItem extends DiggerItem {
    public HoeItem(Tier tier, int attackDamageModifier, Item.Properties properties) {
        super((float) attackDamageModifier, tier, properties);
    }
}
