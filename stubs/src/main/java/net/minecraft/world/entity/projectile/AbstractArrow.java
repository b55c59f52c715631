// Stand-in for Minecraft's AbstractArrow: only the members this mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractArrow extends Projectile {
    private double baseDamage = 2.0;
    protected boolean inGround;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity shooter, Level level) {
        this(type, level);
        setPos(shooter.getX(), shooter.getEyeY() - 0.1, shooter.getZ());
        setOwner(shooter);
    }

    /** The item a player picks up from this arrow (protected, as in vanilla). */
    protected abstract ItemStack getPickupItem();

    @Override
    public void tick() {
        super.tick();
        if (inGround) return;
        moveAndCollide();
        if (!isRemoved() && !inGround) {
            // Only air drag is applied; vanilla slows arrows to 0.6 per tick in water.
            Vec3 v = getDeltaMovement().scale(0.99);
            setDeltaMovement(v.x, v.y - 0.05, v.z);
        }
    }

    /** Vanilla: damage = ceil(speed x base damage), dealt as arrow with the shooter as cause. */
    @Override
    protected void onHitEntity(Entity target) {
        float speed = (float) getDeltaMovement().length();
        int damage = (int) Math.ceil(Math.max(0.0, Math.min(speed * baseDamage, Integer.MAX_VALUE)));
        Entity owner = getOwner();
        DamageSource source = damageSources().arrow(this, owner == null ? this : owner);
        // Unlike vanilla, no knockback, flame or critical bonus is applied to the target.
        if (target.hurt(source, damage)) {
            discard();
        } else {
            setDeltaMovement(getDeltaMovement().scale(-0.1));
            setYRot(getYRot() + 180.0F);
            if (getDeltaMovement().lengthSqr() < 1.0E-7) discard();
        }
    }

    @Override
    protected void onHitBlock(BlockPos pos) {
        inGround = true;
        setDeltaMovement(Vec3.ZERO);
    }
}
