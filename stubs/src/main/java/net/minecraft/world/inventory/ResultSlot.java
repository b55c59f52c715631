// Stand-in for Minecraft's ResultSlot: only the members this mod calls (the game's crafting result slot).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class ResultSlot {
    /** The player takes the crafted result (vanilla's checkTakeAchievements posts Forge's ItemCraftedEvent). */
    public void onTake(Player player, ItemStack stack) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(player));
    }
}
