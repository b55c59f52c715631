// Stand-in for Minecraft's Fireball: only the members this mod calls (vanilla's AbstractHurtingProjectile
// motion is folded in here).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class Fireball extends Projectile {
    protected Fireball(EntityType<? extends Fireball> type, Level level) {
        super(type, level);
    }

    /** No gravity, inertia 0.95. */
    @Override
    public void tick() {
        super.tick();
        moveAndCollide();
        if (!isRemoved()) setDeltaMovement(getDeltaMovement().scale(0.95));
    }
}
