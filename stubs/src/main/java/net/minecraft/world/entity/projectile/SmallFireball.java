// Stand-in for Minecraft's SmallFireball: only the members this mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SmallFireball extends Fireball {
    public SmallFireball(EntityType<? extends SmallFireball> type, Level level) {
        super(type, level);
    }

    /** Vanilla: sets the target on fire for 5 s and deals 5 as fireball (unattributed without a shooter). */
    @Override
    protected void onHitEntity(Entity target) {
        int fireTicks = target.getRemainingFireTicks();
        target.setSecondsOnFire(5);
        if (!target.hurt(damageSources().fireball(this, getOwner()), 5.0F)) target.setRemainingFireTicks(fireTicks);
        discard();
    }

    @Override
    protected void onHitBlock(BlockPos pos) {
        discard();
    }
}
