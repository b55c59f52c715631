// Stand-in for Minecraft's PathNavigation: only the members this mod calls.
package net.minecraft.world.entity.ai.navigation;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/** A straight-line path (the stand-in world has no obstacles): steers the mob's yaw and forward input. */
public class PathNavigation {
    protected final Mob mob;
    @Nullable
    private Vec3 destination;
    private double speedModifier;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    /**
     * Always returns true and only records where the entity is now, unlike Minecraft, which
     * computes a path and returns false when none is found.
     */
    public boolean moveTo(Entity entity, double speedModifier) {
        this.destination = entity.position();
        this.speedModifier = speedModifier;
        return true;
    }

    public boolean isDone() { return destination == null; }
    public boolean isInProgress() { return destination != null; }

    public void stop() {
        destination = null;
    }

    public void tick() {
        if (destination == null) {
            mob.m_21564_(0.0F);
            return;
        }
        double dx = destination.x - mob.getX();
        double dz = destination.z - mob.getZ();
        if (dx * dx + dz * dz < 0.25) {
            stop();
            mob.m_21564_(0.0F);
            return;
        }
        mob.setYRot((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0));
        mob.m_21564_((float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED)));
    }
}
