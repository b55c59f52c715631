// Stand-in for Minecraft's AxeItem: a digger tool (attack damage = modifier + tier bonus).
package net.minecraft.world.item;

import net.minecraft.tags.BlockTags;

public class AxeItem extends DiggerItem {
    public AxeItem(Tier tier, float attackDamageModifier, float attackSpeedModifier, Item.Properties properties) {
        super((float) attackDamageModifier, attackSpeedModifier, tier, BlockTags.MINEABLE_WITH_AXE, properties);
    }
}
