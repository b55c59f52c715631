// Stand-in for Minecraft's LivingEntity: only the members this mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

/**
 * Cut-down LivingEntity: its damage, effect, item-use and movement steps leave out parts of
 * Minecraft's and several Forge events.
 */
public abstract class LivingEntity extends Entity {
    private float health;
    /** Amount of the last hurt inside the invulnerability window (vanilla's lastHurt). */
    protected float lastHurt;
    public float xxa;
    public float zza;
    public boolean jumping;
    public int deathTime;
    private int noJumpDelay;
    private ItemStack useItem = ItemStack.EMPTY;
    private int useItemRemaining;
    private final AttributeMap attributes = new AttributeMap();
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, Multimap<Attribute, AttributeModifier>> appliedModifiers = new EnumMap<>(EquipmentSlot.class);

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        attributes.add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE).add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS);
        defineAttributes(attributes);
        health = (float) attributes.getValue(Attributes.MAX_HEALTH);
    }

    /** Host side (vanilla's createAttributes suppliers): the entity's own attribute base values. */
    protected void defineAttributes(AttributeMap attributes) {}

    // ---- attributes ----
    @Nullable
    public AttributeInstance getAttribute(Attribute attribute) {
        // Re-checks equipment on every attribute read; Minecraft does this once per tick and posts
        // LivingEquipmentChangeEvent, which this stub never posts.
        detectEquipmentUpdates();
        return attributes.getInstance(attribute);
    }

    public double getAttributeValue(Attribute attribute) {
        detectEquipmentUpdates();
        return attributes.getValue(attribute);
    }

    /** Vanilla's collectEquipmentChanges: worn and held items add their attribute modifiers. */
    protected void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack now = m_6844_(slot);
            // Compares stacks by identity, so a stack changed in place is missed; Minecraft
            // compares against stored copies by content.
            if (lastEquipment.get(slot) == now) continue;
            Multimap<Attribute, AttributeModifier> old = appliedModifiers.remove(slot);
            if (old != null) attributes.removeAttributeModifiers(old);
            lastEquipment.put(slot, now);
            if (!now.m_41619_()) {
                Multimap<Attribute, AttributeModifier> mods = HashMultimap.create(now.m_41638_(slot));
                attributes.addTransientAttributeModifiers(mods);
                appliedModifiers.put(slot, mods);
            }
        }
    }

    // ---- health ----
    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0.0F, Math.min(health, getMaxHealth())); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }

    /** heal */
    public void m_5634_(float amount) {
        float current = getHealth();
        // Minecraft first posts Forge's LivingHealEvent, which can cancel or change the amount;
        // this stub heals directly.
        if (current > 0.0F) setHealth(current + amount);
    }

    public boolean isDeadOrDying() { return getHealth() <= 0.0F; }

    @Override
    public boolean isAlive() { return !isRemoved() && getHealth() > 0.0F; }

    public int getArmorValue() { return (int) Math.floor(getAttributeValue(Attributes.ARMOR)); }

    // ---- equipment ----
    /** getItemBySlot */
    public abstract ItemStack m_6844_(EquipmentSlot slot);
    public abstract Iterable<ItemStack> getArmorSlots();

    public ItemStack getMainHandItem() { return m_6844_(EquipmentSlot.MAINHAND); }
    public ItemStack m_21205_() { return getMainHandItem(); }
    public ItemStack getOffhandItem() { return m_6844_(EquipmentSlot.OFFHAND); }
    public ItemStack m_21206_() { return getOffhandItem(); }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem();
    }

    // ---- using an item (eating) ----
    /** Starts using the held item for its use duration (an item with none cannot be used). */
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || !useItem.isEmpty()) return;
        int duration = stack.getItem().getUseDuration(stack);
        if (duration <= 0) return;
        useItem = stack;
        useItemRemaining = duration;
    }

    /** Each tick counts the use down; at 0 the use completes. */
    protected void updatingUsingItem() {
        if (!useItem.isEmpty() && --useItemRemaining == 0 && !level().isClientSide) completeUsingItem();
    }

    /** Vanilla + Forge: the item finishes its use, then LivingEntityUseItemEvent.Finish with the stack as it was. */
    protected void completeUsingItem() {
        ItemStack before = useItem.copy();
        // The stack finishUsingItem returns and the Finish event's result are never put back in
        // the hand, unlike Minecraft.
        useItem.getItem().finishUsingItem(useItem, level(), this);
        useItem = ItemStack.EMPTY;
        MinecraftForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(this, before));
    }

    /** Attack damage of the held item: the attack damage attribute with the main hand's modifiers. */
    protected float getAttackDamage() {
        return attributes.hasAttribute(Attributes.ATTACK_DAMAGE) ? (float) getAttributeValue(Attributes.ATTACK_DAMAGE) : 0.0F;
    }

    // ---- effects ----
    public boolean addEffect(MobEffectInstance instance) {
        MobEffectInstance old = activeEffects.get(instance.getEffect());
        if (old == null) {
            activeEffects.put(instance.getEffect(), instance);
            return true;
        }
        return old.update(instance);
    }

    /** getEffect */
    @Nullable
    public MobEffectInstance m_21124_(MobEffect effect) { return activeEffects.get(effect); }

    public boolean removeEffect(MobEffect effect) { return activeEffects.remove(effect) != null; }

    protected void tickEffects() {
        for (MobEffectInstance instance : new ArrayList<>(activeEffects.values())) {
            if (!instance.tick(this, () -> {})) activeEffects.remove(instance.getEffect());
        }
    }

    // ---- damage pipeline (vanilla order) ----
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        if (isInvulnerableTo(source)) return false;
        if (level().isClientSide) return false;
        if (isDeadOrDying()) return false;
        boolean fullHit = true;
        if (invulnerableTime > 10.0F && !source.m_269533_(DamageTypes.BYPASSES_COOLDOWN)) {
            if (amount <= lastHurt) return false;
            actuallyHurt(source, amount - lastHurt);
            lastHurt = amount;
            fullHit = false;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            actuallyHurt(source, amount);
        }
        Entity attacker = source.getEntity();
        if (fullHit && attacker != null && !source.m_269533_(DamageTypes.IS_EXPLOSION)) {
            double dx = attacker.getX() - getX();
            double dz = attacker.getZ() - getZ();
            while (dx * dx + dz * dz < 1.0E-4) {
                dx = (random.nextDouble() - random.nextDouble()) * 0.01;
                dz = (random.nextDouble() - random.nextDouble()) * 0.01;
            }
            knockback(0.4F, dx, dz);
        }
        // Minecraft's checkTotemDeathProtection can keep the entity alive first; this stub always
        // calls die.
        if (isDeadOrDying()) die(source);
        return true;
    }

    protected void actuallyHurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return;
        LivingHurtEvent hurtEvent = new LivingHurtEvent(this, source, amount);
        amount = MinecraftForge.EVENT_BUS.post(hurtEvent) ? 0.0F : hurtEvent.getAmount();
        if (amount <= 0.0F) return;
        amount = getDamageAfterArmorAbsorb(source, amount);
        // Minecraft also applies getDamageAfterMagicAbsorb (Resistance, protection enchantments)
        // and absorption hearts before this event; this stub does neither.
        LivingDamageEvent damageEvent = new LivingDamageEvent(this, source, amount);
        amount = MinecraftForge.EVENT_BUS.post(damageEvent) ? 0.0F : damageEvent.getAmount();
        if (amount != 0.0F) setHealth(getHealth() - amount);
    }

    protected float getDamageAfterArmorAbsorb(DamageSource source, float amount) {
        if (!source.m_269533_(DamageTypes.BYPASSES_ARMOR)) {
            hurtArmor(source, amount);
            amount = CombatRules.getDamageAfterAbsorb(amount, getArmorValue(),
                    (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS));
        }
        return amount;
    }

    protected void hurtArmor(DamageSource source, float amount) {}

    /**
     * Unlike Minecraft, posts no LivingKnockBackEvent, so listeners cannot cancel or change the
     * knockback.
     */
    public void knockback(double strength, double x, double z) {
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0.0) return;
        hasImpulse = true;
        Vec3 motion = getDeltaMovement();
        Vec3 push = new Vec3(x, 0.0, z).normalize().scale(strength);
        setDeltaMovement(motion.x / 2.0 - push.x, onGround ? Math.min(0.4, motion.y / 2.0 + strength) : motion.y,
                motion.z / 2.0 - push.z);
    }

    public void die(DamageSource source) {
        // Ignores cancellation of LivingDeathEvent and drops nothing, whereas Minecraft returns
        // early when it is cancelled and drops loot.
        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source));
    }

    // ---- ticking ----
    @Override
    public void tick() {
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) return;
        super.tick();
        updatingUsingItem();
        aiStep();
    }

    @Override
    public void baseTick() {
        super.baseTick();
        detectEquipmentUpdates();
        if (invulnerableTime > 0) --invulnerableTime;
        if (isDeadOrDying()) tickDeath();
        tickEffects();
    }

    protected void tickDeath() {
        ++deathTime;
        if (deathTime >= 20 && !level().isClientSide && !isRemoved() && !(this instanceof Player)) {
            remove(RemovalReason.KILLED);
        }
    }

    public void aiStep() {
        if (noJumpDelay > 0) --noJumpDelay;
        if (isDeadOrDying()) {
            jumping = false;
            xxa = 0.0F;
            zza = 0.0F;
        } else {
            serverAiStep();
        }
        if (jumping) {
            if (onGround && noJumpDelay == 0) {
                jumpFromGround();
                noJumpDelay = 10;
            }
        } else {
            noJumpDelay = 0;
        }
        travel(new Vec3(xxa, 0.0, zza));
    }

    /** The entity's own AI; players are driven by their input instead. */
    protected void serverAiStep() {}

    public void setJumping(boolean jumping) { this.jumping = jumping; }
    /** setJumping under its SRG name */
    public void m_6862_(boolean jumping) { setJumping(jumping); }

    protected void jumpFromGround() {
        Vec3 motion = getDeltaMovement();
        // Always 0.42; Minecraft adds Jump Boost, the block's jump factor and a sprint push.
        setDeltaMovement(motion.x, 0.42, motion.z);
        hasImpulse = true;
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingJumpEvent(this));
    }

    public float getSpeed() {
        return (float) getAttributeValue(Attributes.MOVEMENT_SPEED);
    }

    /** Input (xxa, 0, zza) turned by the body's yaw accelerates; gravity, then drag and friction. */
    public void travel(Vec3 input) {
        float speed = onGround ? getSpeed() : 0.02F;
        Vec3 accel = input.lengthSqr() < 1.0E-7 ? Vec3.ZERO
                : (input.lengthSqr() > 1.0 ? input.normalize() : input).scale(speed);
        double sin = Math.sin(Math.toRadians(getYRot()));
        double cos = Math.cos(Math.toRadians(getYRot()));
        setDeltaMovement(getDeltaMovement().add(accel.x * cos - accel.z * sin, accel.y, accel.z * cos + accel.x * sin));
        move(getDeltaMovement());
        Vec3 motion = getDeltaMovement();
        // Fixed friction as for a default block (0.6 × 0.91); Minecraft reads the block below and
        // moves differently in fluids.
        double friction = onGround ? 0.546 : 0.91;
        setDeltaMovement(motion.x * friction, (motion.y - 0.08) * 0.98, motion.z * friction);
    }

    // ---- saving ----
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Saves only Health; Minecraft also saves effects, attributes and hurt and death timers.
        tag.putFloat("Health", getHealth());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.m_128441_("Health")) setHealth(tag.m_128457_("Health"));
    }

    protected static List<ItemStack> emptyStacks(int size) {
        List<ItemStack> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) list.add(ItemStack.EMPTY);
        return list;
    }
}
