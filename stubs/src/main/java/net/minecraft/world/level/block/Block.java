// Stand-in for Minecraft's Block: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class Block extends BlockBehaviour {
    private final BlockState defaultState = new BlockState(this);

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
    }

    public final BlockState defaultBlockState() { return defaultState; }

    public boolean hasCollision() { return hasCollision; }
    public boolean isAirBlock() { return isAir; }

    /** Top of the collision shape within the cell (1 = full block). */
    public double getCollisionHeight() { return hasCollision ? 1.0 : 0.0; }

    /** An entity's box overlaps this block's cell. */
    public void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {}

    /** An entity stands on this block. */
    public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {}
}
