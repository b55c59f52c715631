// Stand-in for Minecraft's Villager: only the members this mod calls (the game's trading).
package net.minecraft.world.entity.npc;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.TradeWithVillagerEvent;

public class Villager extends PathfinderMob {
    @Nullable
    private Player tradingPlayer;

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    /** The player with the trading screen open (null: closed). */
    public void setTradingPlayer(@Nullable Player player) {
        tradingPlayer = player;
    }

    /** A trade taken from the trading screen (vanilla's notifyTrade(offer)): Forge's TradeWithVillagerEvent. */
    public void notifyTrade() {
        if (tradingPlayer != null) MinecraftForge.EVENT_BUS.post(new TradeWithVillagerEvent(tradingPlayer));
    }
}
