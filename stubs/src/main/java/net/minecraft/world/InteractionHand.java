// Stand-in for Minecraft's InteractionHand: only the members this mod calls (the game's item use takes a hand).
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
