// Stand-in for Minecraft's AbstractArrow: only the members this mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractArrow extends Projectile {
    private double baseDamage = 2.0;
    private boolean crit;
    private int knockback;
    protected boolean inGround;
    protected int inGroundTime;
    public Pickup pickup = Pickup.DISALLOWED;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level) {
        this(type, level);
        setPos(x, y, z);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity shooter, Level level) {
        this(type, shooter.getX(), shooter.getEyeY() - 0.1, shooter.getZ(), level);
        setOwner(shooter);
        if (shooter instanceof Player) pickup = Pickup.ALLOWED;
    }

    /** The item a player picks up from this arrow (protected, as in vanilla). */
    protected abstract ItemStack getPickupItem();

    public void setBaseDamage(double baseDamage) { this.baseDamage = baseDamage; }
    public double getBaseDamage() { return baseDamage; }
    public void setCritArrow(boolean crit) { this.crit = crit; }
    public boolean isCritArrow() { return crit; }
    public void setKnockback(int knockback) { this.knockback = knockback; }
    public boolean isInGround() { return inGround; }

    @Override
    public void tick() {
        super.tick();
        if (inGround) {
            if (++inGroundTime >= 1200) discard();
            return;
        }
        moveAndCollide();
        if (!isRemoved() && !inGround) {
            Vec3 v = getDeltaMovement().scale(0.99);
            setDeltaMovement(v.x, v.y - 0.05, v.z);
        }
    }

    /** Vanilla: damage = ceil(speed x base damage) (+ random crit bonus), dealt as arrow with the shooter as cause. */
    @Override
    protected void onHitEntity(Entity target) {
        float speed = (float) getDeltaMovement().length();
        int damage = (int) Math.ceil(Math.max(0.0, Math.min(speed * baseDamage, Integer.MAX_VALUE)));
        if (crit) damage = (int) Math.min((long) random.nextInt(damage / 2 + 2) + damage, Integer.MAX_VALUE);
        Entity owner = getOwner();
        DamageSource source = damageSources().arrow(this, owner == null ? this : owner);
        if (target.hurt(source, damage)) {
            if (target instanceof LivingEntity living) {
                if (knockback > 0) {
                    Vec3 push = getDeltaMovement().multiply(1.0, 0.0, 1.0).normalize().scale(knockback * 0.6);
                    if (push.lengthSqr() > 0.0) living.push(push.x, 0.1, push.z);
                }
                doPostHurtEffects(living);
            }
            discard();
        } else {
            setDeltaMovement(getDeltaMovement().scale(-0.1));
            setYRot(getYRot() + 180.0F);
            if (getDeltaMovement().lengthSqr() < 1.0E-7) discard();
        }
    }

    protected void doPostHurtEffects(LivingEntity target) {}

    @Override
    protected void onHitBlock(BlockPos pos) {
        inGround = true;
        crit = false;
        setDeltaMovement(Vec3.ZERO);
    }

    public enum Pickup { DISALLOWED, ALLOWED, CREATIVE_ONLY }
}
