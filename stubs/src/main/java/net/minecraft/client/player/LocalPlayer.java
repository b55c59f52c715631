// Stand-in for Minecraft's LocalPlayer: the client's own player and its movement input.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    /** input */
    public Input f_108618_ = new Input();

    public LocalPlayer(ClientLevel level, String name) {
        super(level, name);
    }
}
