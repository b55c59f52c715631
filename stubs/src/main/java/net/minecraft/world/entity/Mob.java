// Stand-in for Minecraft's Mob: only the members this mod calls.
package net.minecraft.world.entity;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private final List<ItemStack> handItems = emptyStacks(2);
    private final List<ItemStack> armorItems = emptyStacks(4);
    protected final PathNavigation navigation;
    @Nullable
    private LivingEntity target;
    private int attackCooldown;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.navigation = new PathNavigation(this);
    }

    // ---- equipment ----
    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return slot.m_20743_() == EquipmentSlot.Type.HAND ? handItems.get(slot.getIndex()) : armorItems.get(slot.getIndex());
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        (slot.m_20743_() == EquipmentSlot.Type.HAND ? handItems : armorItems).set(slot.getIndex(), stack);
    }

    @Override
    public Iterable<ItemStack> getArmorSlots() { return armorItems; }

    // ---- AI ----
    @Nullable
    public LivingEntity getTarget() { return target; }
    public void setTarget(@Nullable LivingEntity target) { this.target = target; }
    public PathNavigation getNavigation() { return navigation; }

    /** setZza */
    public void m_21564_(float zza) { this.zza = zza; }
    /** setXxa */
    public void m_21570_(float xxa) { this.xxa = xxa; }

    /**
     * The mob's AI step (vanilla runs its goals here): drop a dead target, path toward a live one,
     * hit it when in reach (once a second), and let the navigation steer (yaw and forward input).
     */
    @Override
    protected void serverAiStep() {
        if (attackCooldown > 0) --attackCooldown;
        if (target != null && (!target.isAlive() || target.level() != level())) target = null;
        if (target != null) {
            navigation.moveTo(target, 1.0);
            double reach = getBbWidth() * 2.0F * getBbWidth() * 2.0F + target.getBbWidth();
            if (attackCooldown <= 0 && distanceToSqr(target) <= reach) {
                attackCooldown = 20;
                doHurtTarget(target);
            }
        }
        navigation.tick();
    }

    public boolean doHurtTarget(Entity target) {
        return target.hurt(damageSources().mobAttack(this), getAttackDamage());
    }
}
