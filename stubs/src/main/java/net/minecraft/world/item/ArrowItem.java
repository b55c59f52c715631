// Stand-in for Minecraft's ArrowItem: a throwable/shootable item (the entity it makes is the game's business).
package net.minecraft.world.item;

public class ArrowItem extends Item {
    public ArrowItem(Item.Properties properties) {
        super(properties);
    }
}
