// Stand-in for Forge's PlayerEvent and the player events this mod listens to.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingEvent;

public class PlayerEvent extends LivingEvent {
    private final Player player;

    public PlayerEvent(Player player) {
        super(player);
        this.player = player;
    }

    @Override
    public Player getEntity() {
        return player;
    }

    public static class PlayerLoggedInEvent extends PlayerEvent {
        public PlayerLoggedInEvent(Player player) {
            super(player);
        }
    }

    public static class PlayerLoggedOutEvent extends PlayerEvent {
        public PlayerLoggedOutEvent(Player player) {
            super(player);
        }
    }

    public static class PlayerRespawnEvent extends PlayerEvent {
        public PlayerRespawnEvent(Player player, boolean endConquered) {
            super(player);
        }
    }

    public static class PlayerChangedDimensionEvent extends PlayerEvent {
        public PlayerChangedDimensionEvent(Player player) {
            super(player);
        }
    }

    /** Posted when a player is copied into a new player object (respawn or return from the End). */
    public static class Clone extends PlayerEvent {
        private final Player original;

        public Clone(Player newPlayer, Player oldPlayer, boolean wasDeath) {
            super(newPlayer);
            this.original = oldPlayer;
        }

        public Player getOriginal() {
            return original;
        }
    }

    /** Posted when a player takes a crafted item out of a crafting result slot. */
    public static class ItemCraftedEvent extends PlayerEvent {
        public ItemCraftedEvent(Player player) {
            super(player);
        }
    }
}
