// Stand-in for Minecraft's BlockState: only the members this mod calls (one state per block).
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

public class BlockState {
    private final Block owner;

    public BlockState(Block owner) {
        this.owner = owner;
    }

    public Block getBlock() { return owner; }
    public boolean isAir() { return owner.isAirBlock(); }
}
