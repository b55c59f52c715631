// Stand-in for Forge's BabyEntitySpawnEvent: two mobs bred; the player who caused it, if any.
// (Forge computes the player from the parents' love cause; here the game passes it. Nothing here posts it.)
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
public class BabyEntitySpawnEvent extends Event {
    private final Player causedByPlayer;

    public BabyEntitySpawnEvent(Player causedByPlayer) {
        this.causedByPlayer = causedByPlayer;
    }

    public Player getCausedByPlayer() {
        return causedByPlayer;
    }
}
