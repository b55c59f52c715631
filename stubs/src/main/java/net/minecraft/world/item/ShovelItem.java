// Stand-in for Minecraft's ShovelItem: a digger tool (attack damage = modifier + tier bonus).
package net.minecraft.world.item;

import net.minecraft.tags.BlockTags;

public class ShovelItem extends DiggerItem {
    public ShovelItem(Tier tier, float attackDamageModifier, float attackSpeedModifier, Item.Properties properties) {
        super((float) attackDamageModifier, attackSpeedModifier, tier, BlockTags.MINEABLE_WITH_SHOVEL, properties);
    }
}
