// Stand-in for Minecraft's Snowball: only the members this mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Snowball extends ThrowableItemProjectile {
    public Snowball(EntityType<? extends Snowball> type, Level level) {
        super(type, level);
    }

    public Snowball(Level level, LivingEntity shooter) {
        super(EntityType.SNOWBALL, shooter, level);
    }

    @Override
    protected Item getDefaultItem() {
        return Items.SNOWBALL;
    }

    /** Vanilla: 0 damage (3 to blazes, which the stand-in lacks) as thrown, shooter as cause. */
    @Override
    protected void onHitEntity(Entity target) {
        target.hurt(damageSources().thrown(this, getOwner()), 0.0F);
        discard();
    }

    @Override
    protected void onHitBlock(BlockPos pos) {
        // Vanilla also shows the snowball's hit particles before discarding; this stub only
        // discards.
        discard();
    }
}
