// Stand-in for Minecraft's Player: only the members this mod calls.
package net.minecraft.world.entity.player;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory();
    private final String name;

    /** Vanilla takes a GameProfile; the stand-in takes its name and, like an offline server, derives the UUID. */
    public Player(Level level, String name) {
        super(EntityType.PLAYER, level);
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected void defineAttributes(AttributeMap attributes) {
        // Vanilla's player attributes also include attack speed and luck, which are not defined
        // here.
        attributes.add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1);
    }

    /** getInventory */
    public Inventory m_150109_() { return inventory; }

    @Override
    public Component m_7755_() { return Component.m_237113_(name); }

    public String getScoreboardName() { return name; }

    /**
     * Fixed at 1.62, vanilla's standing value; in vanilla the eye height drops when crouching or
     * swimming.
     */
    @Override
    public float getEyeHeight() { return 1.62F; }

    // ---- equipment lives in the inventory ----
    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot.m_20743_()) {
            case HAND -> slot == EquipmentSlot.MAINHAND ? inventory.getSelected() : inventory.offhand.get(0);
            case ARMOR -> inventory.armor.get(slot.getIndex());
        };
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) inventory.items.set(inventory.selected, stack);
        else if (slot == EquipmentSlot.OFFHAND) inventory.offhand.set(0, stack);
        else inventory.armor.set(slot.getIndex(), stack);
    }

    @Override
    public Iterable<ItemStack> getArmorSlots() { return inventory.armor; }

    /** Vanilla: worn armour loses max(1, damage / 4) durability per hit. */
    @Override
    protected void hurtArmor(DamageSource source, float amount) {
        // The damage source is ignored; vanilla spares fire-resistant armour from fire damage.
        if (amount <= 0.0F) return;
        int wear = (int) Math.max(1.0F, amount / 4.0F);
        for (int i = 0; i < inventory.armor.size(); i++) {
            ItemStack stack = inventory.armor.get(i);
            if (stack.m_41720_() instanceof ArmorItem) {
                stack.hurtAndBreak(wear, this, p -> {});
                if (stack.m_41619_()) inventory.armor.set(i, ItemStack.EMPTY);
            }
        }
    }

    /**
     * Vanilla's attack at full strength (no cooldown, crit or sweep): the attack damage attribute, which
     * holds the main-hand item's modifiers, dealt as player_attack.
     */
    public void attack(Entity target) {
        if (!target.isAlive()) return;
        target.hurt(damageSources().playerAttack(this), getAttackDamage());
    }

    public void displayClientMessage(Component message, boolean actionBar) {}

    @Override
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
        super.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
    }
}
