// Stand-in for Forge's TradeWithVillagerEvent: a player completed a trade.
// (Forge also carries the MerchantOffer and the villager; this mod reads only the player.)
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

public class TradeWithVillagerEvent extends PlayerEvent {
    public TradeWithVillagerEvent(Player player) {
        super(player);
    }
}
