// Stand-in for Minecraft's PickaxeItem: a digger tool (attack damage = modifier + tier bonus).
package net.minecraft.world.item;

public class PickaxeItem extends DiggerItem {
    public PickaxeItem(Tier tier, int attackDamageModifier, Item.Properties properties) {
        super((float) attackDamageModifier, tier, properties);
    }
}
