// Stand-in for Minecraft's Fireball: only the members this mod calls (vanilla's AbstractHurtingProjectile
// motion is folded in here).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Fireball extends Projectile {
    public double xPower;
    public double yPower;
    public double zPower;

    protected Fireball(EntityType<? extends Fireball> type, Level level) {
        super(type, level);
    }

    protected Fireball(EntityType<? extends Fireball> type, double x, double y, double z,
                       double xa, double ya, double za, Level level) {
        this(type, level);
        setPos(x, y, z);
        double d = Math.sqrt(xa * xa + ya * ya + za * za);
        if (d != 0.0) {
            xPower = xa / d * 0.1;
            yPower = ya / d * 0.1;
            zPower = za / d * 0.1;
        }
    }

    protected Fireball(EntityType<? extends Fireball> type, LivingEntity shooter, double xa, double ya, double za, Level level) {
        this(type, shooter.getX(), shooter.getY(), shooter.getZ(), xa, ya, za, level);
        setOwner(shooter);
        setYRot(shooter.getYRot());
        setXRot(shooter.getXRot());
    }

    /** No gravity: the power accelerates it, inertia 0.95. */
    @Override
    public void tick() {
        super.tick();
        moveAndCollide();
        if (!isRemoved()) setDeltaMovement(getDeltaMovement().add(xPower, yPower, zPower).scale(0.95));
    }
}
