// Stand-in for Forge's ItemTooltipEvent: posted after an item stack's own tooltip lines are built.
package net.minecraftforge.event.entity.player;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public class ItemTooltipEvent extends PlayerEvent {
    private final ItemStack itemStack;
    private final List<Component> toolTip;

    /**
     * The flags argument is dropped; Forge's event keeps it for getFlags.
     */
    public ItemTooltipEvent(ItemStack itemStack, Player entity, List<Component> list, TooltipFlag flags) {
        super(entity);
        this.itemStack = itemStack;
        this.toolTip = list;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    public List<Component> getToolTip() {
        return toolTip;
    }
}
