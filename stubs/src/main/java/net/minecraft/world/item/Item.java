// Stand-in for Minecraft's Item: only the members this mod calls or overrides, plus what the game uses.
package net.minecraft.world.item;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.Level;

public class Item {
    protected static final UUID BASE_ATTACK_DAMAGE_UUID = UUID.fromString("CB3F55D3-645C-4F38-A497-9C13A33DB5CF");

    private final int maxDamage;
    private final Rarity rarity;
    @Nullable
    private final FoodProperties foodProperties;
    private String descriptionId;

    public Item(Item.Properties properties) {
        this.maxDamage = properties.maxDamage;
        this.rarity = properties.rarity;
        this.foodProperties = properties.foodProperties;
    }

    public int getMaxDamage() {
        return maxDamage;
    }

    /** Forge: the durability of this stack of the item. */
    public int getMaxDamage(ItemStack stack) {
        return getMaxDamage();
    }

    public boolean canBeDepleted() {
        return maxDamage > 0;
    }

    public boolean isEdible() {
        return foodProperties != null;
    }

    /** Ticks a use of the item lasts: 32 for food (not fast food), 0 (not usable) otherwise. */
    public int getUseDuration(ItemStack stack) {
        return isEdible() ? 32 : 0;
    }

    /** A finished use: food is eaten (vanilla's LivingEntity.eat takes one; the stand-in has no hunger). */
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        if (isEdible()) stack.shrink(1);
        return stack;
    }

    public Rarity getRarity(ItemStack stack) {
        if (!stack.isEnchanted()) return rarity;
        return switch (rarity) {
            case COMMON, UNCOMMON -> Rarity.RARE;
            case RARE -> Rarity.EPIC;
            default -> rarity;
        };
    }

    /** The attribute modifiers the item gives when in {@code slot}. */
    public Multimap<Attribute, AttributeModifier> getDefaultAttributeModifiers(EquipmentSlot slot) {
        return ImmutableMultimap.of();
    }

    /** Forge: the attribute modifiers of this stack in {@code slot}. */
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        return getDefaultAttributeModifiers(slot);
    }

    /** appendHoverText: the item's own tooltip lines. */
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
    }

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(this);
            descriptionId = "item." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
        }
        return descriptionId;
    }

    public String getDescriptionId(ItemStack stack) {
        return getDescriptionId();
    }

    public Component getName(ItemStack stack) {
        return Component.translatable(getDescriptionId(stack));
    }

    @Override
    public String toString() {
        return BuiltInRegistries.f_257033_.m_7981_(this).m_135815_();
    }

    public static class Properties {
        int maxDamage;
        Rarity rarity = Rarity.COMMON;
        @Nullable
        FoodProperties foodProperties;

        /** stacksTo */
        public Item.Properties m_41487_(int size) {
            if (maxDamage > 0) throw new RuntimeException("Unable to have damage AND stack.");
            return this;
        }

        public Item.Properties defaultDurability(int durability) {
            return maxDamage == 0 ? durability(durability) : this;
        }

        public Item.Properties durability(int durability) {
            this.maxDamage = durability;
            return this;
        }

        public Item.Properties rarity(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }

        public Item.Properties food(FoodProperties food) {
            this.foodProperties = food;
            return this;
        }
    }
}
