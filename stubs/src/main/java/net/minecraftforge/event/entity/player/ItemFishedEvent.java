// Stand-in for Forge's ItemFishedEvent: a player reeled in fishing loot.
// (Forge takes the FishingHook and asks it for the player; here the game passes the player.)
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class ItemFishedEvent extends PlayerEvent {
    public ItemFishedEvent(Player player) {
        super(player);
    }
}
