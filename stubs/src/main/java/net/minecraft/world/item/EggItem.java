// Stand-in for Minecraft's EggItem: a throwable/shootable item (the entity it makes is the game's business).
package net.minecraft.world.item;

public class EggItem extends Item {
    public EggItem(Item.Properties properties) {
        super(properties);
    }
}
