// Stand-in for Minecraft's AxeItem: a digger tool (attack damage = modifier + tier bonus).
package net.minecraft.world.item;

public class AxeItem extends DiggerItem {
    public AxeItem(Tier tier, float attackDamageModifier, Item.Properties properties) {
        super((float) attackDamageModifier, tier, properties);
    }
}
