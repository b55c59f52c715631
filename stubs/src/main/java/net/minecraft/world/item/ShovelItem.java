// Stand-in for Minecraft's ShovelItem: a digger tool (attack damage = modifier + tier bonus).
package net.minecraft.world.item;

public class ShovelItem extends DiggerItem {
    public ShovelItem(Tier tier, float attackDamageModifier, Item.Properties properties) {
        super((float) attackDamageModifier, tier, properties);
    }
}
