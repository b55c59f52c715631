// Stand-in for Minecraft's Blocks: only the members this mod calls (vanilla's CactusBlock and
// MagmaBlock behaviour is in the anonymous subclasses).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class Blocks {
    public static final Block AIR = register("air", new Block(BlockBehaviour.Properties.of().noCollission().air()));
    public static final Block STONE = register("stone", new Block(BlockBehaviour.Properties.of()));
    public static final Block CACTUS = register("cactus", new Block(BlockBehaviour.Properties.of()) {
        @Override
        public double getCollisionHeight() { return 15.0 / 16.0; }

        @Override
        public void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
            entity.hurt(level.damageSources().cactus(), 1.0F);
        }
    });
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(BlockBehaviour.Properties.of()) {
        @Override
        public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
            // This stub hurts any living entity on the block, while Minecraft's magma block spares
            // one that is stepping carefully (sneaking) or wears Frost Walker boots.
            if (entity instanceof LivingEntity) entity.hurt(level.damageSources().hotFloor(), 1.0F);
        }
    });

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, new ResourceLocation("minecraft", id), block);
    }
}
