// Stand-in for Minecraft's ThrowableProjectile: only the members this mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class ThrowableProjectile extends Projectile {
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, Level level) {
        super(type, level);
    }

    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, LivingEntity shooter, Level level) {
        this(type, level);
        setPos(shooter.getX(), shooter.getEyeY() - 0.1, shooter.getZ());
        setOwner(shooter);
    }

    protected float getGravity() {
        return 0.03F;
    }

    @Override
    public void tick() {
        super.tick();
        moveAndCollide();
        // Always applies 0.99 drag and gravity; vanilla slows by 0.8 in water and skips gravity
        // for no-gravity projectiles.
        if (!isRemoved()) {
            Vec3 v = getDeltaMovement().scale(0.99);
            setDeltaMovement(v.x, v.y - getGravity(), v.z);
        }
    }
}
