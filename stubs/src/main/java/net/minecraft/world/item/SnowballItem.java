// Stand-in for Minecraft's SnowballItem: a throwable/shootable item (the entity it makes is the game's business).
package net.minecraft.world.item;

public class SnowballItem extends Item {
    public SnowballItem(Item.Properties properties) {
        super(properties);
    }
}
