// Stand-in for Minecraft's Entity: only the members this mod calls.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.CapabilityProvider;

public abstract class Entity extends CapabilityProvider<Entity> {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid;
    private Level level;
    protected final RandomSource random = RandomSource.create();
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    /** tickCount */
    public int f_19797_;
    public boolean hasImpulse;
    public int invulnerableTime;
    protected boolean onGround;
    private int remainingFireTicks;
    private boolean sprinting;
    @Nullable
    private RemovalReason removalReason;
    @Nullable
    private CompoundTag persistentData;

    public Entity(EntityType<?> type, Level level) {
        super(Entity.class);
        this.type = type;
        this.level = level;
        // The UUID here is two raw random longs, unlike vanilla, which also sets the version-4 and
        // variant bits.
        this.uuid = new UUID(random.nextLong(), random.nextLong());
        gatherCapabilities();
    }

    // ---- identity ----
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public Level m_9236_() { return level(); }
    public void setLevel(Level level) { this.level = level; }
    public RandomSource getRandom() { return random; }

    /** getName */
    public Component m_7755_() { return Component.m_237115_(type.m_20675_()); }
    public Component getDisplayName() { return m_7755_(); }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // ---- position and motion ----
    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public void setPos(double x, double y, double z) { position = new Vec3(x, y, z); }
    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }

    public BlockPos blockPosition() {
        return new BlockPos((int) Math.floor(getX()), (int) Math.floor(getY()), (int) Math.floor(getZ()));
    }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public Vec3 m_20184_() { return getDeltaMovement(); }
    public void setDeltaMovement(Vec3 motion) { deltaMovement = motion; }
    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }
    public void m_20334_(double x, double y, double z) { setDeltaMovement(x, y, z); }

    public void push(double x, double y, double z) {
        setDeltaMovement(getDeltaMovement().add(x, y, z));
        hasImpulse = true;
    }

    public float getYRot() { return yRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }

    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }

    public float getBbWidth() { return type.getWidth(); }
    public float getBbHeight() { return type.getHeight(); }
    /**
     * Every type here gets 0.85 of its height as eye height, unlike vanilla, where types such as
     * the player override it (1.62 when standing).
     */
    public float getEyeHeight() { return getBbHeight() * 0.85F; }
    public double getEyeY() { return getY() + getEyeHeight(); }

    public AABB getBoundingBox() {
        double w = getBbWidth() / 2.0;
        return new AABB(getX() - w, getY(), getZ() - w, getX() + w, getY() + getBbHeight(), getZ() + w);
    }

    public double distanceToSqr(Entity other) { return position.distanceToSqr(other.position()); }

    /**
     * Moves by the given motion: the stand-in world has no horizontal collisions; falling stops on top
     * of a block that has collision (its collision height counts, e.g. cactus 15/16).
     */
    public void move(Vec3 motion) {
        double x = getX() + motion.x, y = getY() + motion.y, z = getZ() + motion.z;
        boolean landed = false;
        if (motion.y <= 0) {
            BlockPos below = new BlockPos((int) Math.floor(x), (int) Math.floor(y - 1.0E-4), (int) Math.floor(z));
            BlockState state = level.getBlockState(below);
            double top = below.getY() + state.getBlock().getCollisionHeight();
            if (state.getBlock().hasCollision() && y <= top) {
                y = top;
                landed = true;
            }
        }
        setPos(x, y, z);
        onGround = landed;
        if (landed) {
            setDeltaMovement(getDeltaMovement().x, 0, getDeltaMovement().z);
            BlockPos on = new BlockPos((int) Math.floor(x), (int) Math.floor(y - 0.2), (int) Math.floor(z));
            level.getBlockState(on).getBlock().stepOn(level, on, level.getBlockState(on), this);
        }
        checkInsideBlocks();
    }

    /** Blocks whose cell the (slightly shrunk) bounding box overlaps get {@code entityInside}. */
    protected void checkInsideBlocks() {
        AABB box = getBoundingBox().inflate(-1.0E-7);
        for (int bx = (int) Math.floor(box.minX); bx <= (int) Math.floor(box.maxX); bx++) {
            for (int by = (int) Math.floor(box.minY); by <= (int) Math.floor(box.maxY); by++) {
                for (int bz = (int) Math.floor(box.minZ); bz <= (int) Math.floor(box.maxZ); bz++) {
                    BlockPos pos = new BlockPos(bx, by, bz);
                    BlockState state = level.getBlockState(pos);
                    if (!state.isAir()) state.getBlock().entityInside(state, level, pos, this);
                    if (isRemoved()) return;
                }
            }
        }
    }

    // ---- fire ----
    public void setSecondsOnFire(int seconds) {
        // Fire-protection armour does not shorten the burn here, unlike vanilla for living
        // entities.
        remainingFireTicks = Math.max(remainingFireTicks, seconds * 20);
    }
    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void setRemainingFireTicks(int ticks) { remainingFireTicks = ticks; }

    // ---- ticking ----
    public void tick() {
        baseTick();
    }

    public void baseTick() {
        // There is no fire immunity, water or lava check here, unlike vanilla's baseTick.
        if (remainingFireTicks > 0) {
            if (remainingFireTicks % 20 == 0) hurt(damageSources().onFire(), 1.0F);
            --remainingFireTicks;
        }
    }

    // ---- damage ----
    public DamageSources damageSources() { return level.damageSources(); }

    public boolean isInvulnerableTo(DamageSource source) {
        // Only removal counts here, unlike vanilla, which also honours the invulnerable flag,
        // creative players and fire immunity against fire damage.
        return isRemoved();
    }

    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return false;
        // This sets hasImpulse, whereas vanilla's hurt marks the entity as hurt (hurtMarked)
        // instead.
        hasImpulse = true;
        return false;
    }

    public boolean isAlive() { return !isRemoved(); }

    // ---- removal ----
    public enum RemovalReason { KILLED, DISCARDED }

    public void remove(RemovalReason reason) {
        // Here only the reason is recorded and capabilities are invalidated. Vanilla also
        // dismounts riders and tells the level's entity callback, and it has more removal reasons,
        // such as unloading and changing dimension.
        if (removalReason == null) removalReason = reason;
        invalidateCaps();
    }

    public void discard() { remove(RemovalReason.DISCARDED); }
    public void m_146870_() { discard(); }
    public boolean isRemoved() { return removalReason != null; }

    // ---- saving (Forge keeps persistent data and capabilities) ----
    public CompoundTag saveWithoutId(CompoundTag tag) {
        // The UUID is saved as two longs here, unlike vanilla, which writes one "UUID" int array
        // beside position, motion and rotation. load reads only this two-long form.
        tag.putLong("UUIDMost", uuid.getMostSignificantBits());
        tag.putLong("UUIDLeast", uuid.getLeastSignificantBits());
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.copy());
        CompoundTag caps = serializeCaps();
        if (caps != null) tag.m_128365_("ForgeCaps", caps);
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        if (tag.m_128441_("UUIDMost")) uuid = new UUID(tag.m_128454_("UUIDMost"), tag.m_128454_("UUIDLeast"));
        if (tag.m_128441_("ForgeData")) persistentData = tag.m_128469_("ForgeData");
        if (tag.m_128441_("ForgeCaps")) deserializeCaps(tag.m_128469_("ForgeCaps"));
        readAdditionalSaveData(tag);
    }

    protected void addAdditionalSaveData(CompoundTag tag) {}
    protected void readAdditionalSaveData(CompoundTag tag) {}

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getId() + " @ " + position + "]";
    }
}
