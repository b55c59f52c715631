// Stand-in for Minecraft's Projectile: only the members this mod calls.
package net.minecraft.world.entity.projectile;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Projectile extends Entity {
    @Nullable
    private Entity owner;
    private boolean leftOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void setOwner(@Nullable Entity owner) {
        this.owner = owner;
    }

    @Nullable
    public Entity getOwner() {
        return owner;
    }

    /** Sets the motion along (x, y, z) at this speed, spread by a gaussian of the given inaccuracy. */
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 dir = new Vec3(x, y, z).normalize();
        Vec3 motion = dir.add(random.nextGaussian() * 0.0075 * inaccuracy, random.nextGaussian() * 0.0075 * inaccuracy,
                random.nextGaussian() * 0.0075 * inaccuracy).scale(velocity);
        setDeltaMovement(motion);
        // Only yaw is set from the motion; vanilla also sets pitch.
        setYRot((float) Math.toDegrees(Math.atan2(motion.x, motion.z)));
    }

    @Override
    public void tick() {
        if (!leftOwner) leftOwner = owner == null || !owner.getBoundingBox().inflate(1.0).intersects(getBoundingBox());
        super.tick();
    }

    protected boolean canHitEntity(Entity target) {
        return target != this && target.isAlive() && (leftOwner || target != owner);
    }

    /**
     * Moves by the current motion, stopping at the first entity (checked first, as its hit wins) or
     * block with collision on the way.
     */
    protected void moveAndCollide() {
        Vec3 from = position();
        Vec3 motion = getDeltaMovement();
        Vec3 to = from.add(motion);
        BlockPos hitBlock = null;
        // Samples four points per block of travel and tests whole blocks for collision, unlike
        // vanilla, which clips a ray against block shapes.
        int steps = Math.max(1, (int) Math.ceil(motion.length() * 4.0));
        for (int i = 1; i <= steps; i++) {
            Vec3 p = from.add(motion.scale((double) i / steps));
            BlockPos pos = new BlockPos((int) Math.floor(p.x), (int) Math.floor(p.y), (int) Math.floor(p.z));
            if (level().getBlockState(pos).getBlock().hasCollision()) {
                to = p;
                hitBlock = pos;
                break;
            }
        }
        Entity hit = null;
        double best = Double.MAX_VALUE;
        AABB sweep = new AABB(from.x, from.y, from.z, to.x, to.y, to.z).inflate(2.0);
        for (Entity e : level().getEntities(this, sweep)) {
            if (!canHitEntity(e)) continue;
            Vec3 at = e.getBoundingBox().inflate(0.3).clip(from, to).orElse(null);
            if (at != null && from.distanceToSqr(at) < best) {
                best = from.distanceToSqr(at);
                hit = e;
            }
        }
        if (hit != null) {
            onHitEntity(hit);
        } else {
            setPos(to);
            if (hitBlock != null) onHitBlock(hitBlock);
        }
    }

    protected void onHitEntity(Entity target) {}

    protected void onHitBlock(BlockPos pos) {}
}
