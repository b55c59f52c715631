// Stand-in for Minecraft's Enchantment: only the members this mod calls or overrides, plus what the game uses.
package net.minecraft.world.item.enchantment;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public abstract class Enchantment {
    private final Enchantment.Rarity rarity;
    public final EnchantmentCategory category;
    protected String descriptionId;

    /**
     * The slots argument is ignored, whereas Minecraft's Enchantment stores it to find the
     * equipped items the enchantment applies to.
     */
    protected Enchantment(Enchantment.Rarity rarity, EnchantmentCategory category, EquipmentSlot[] slots) {
        this.rarity = rarity;
        this.category = category;
    }

    /** getRarity */
    public Enchantment.Rarity m_44699_() {
        return rarity;
    }

    public int getMinLevel() {
        return 1;
    }

    /** getMaxLevel */
    public int m_6586_() {
        return 1;
    }

    /** getMinCost */
    public int m_6183_(int level) {
        return 1 + level * 10;
    }

    /** getMaxCost */
    public int m_6175_(int level) {
        return m_6183_(level) + 5;
    }

    public final boolean isCompatibleWith(Enchantment other) {
        return checkCompatibility(other) && other.checkCompatibility(this);
    }

    protected boolean checkCompatibility(Enchantment other) {
        return this != other;
    }

    public boolean canEnchant(ItemStack stack) {
        return category.canEnchant(stack.getItem());
    }

    /** Forge: whether an enchanting table may put this on {@code stack}. */
    public boolean canApplyAtEnchantingTable(ItemStack stack) {
        return category.canEnchant(stack.getItem());
    }

    public boolean isCurse() {
        return false;
    }

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.f_256876_.m_7981_(this);
            // An unregistered enchantment gets "enchantment.unregistered" here, while Minecraft's
            // name-building helper gives "enchantment.unregistered_sadface".
            descriptionId = id == null ? "enchantment.unregistered" : "enchantment." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
        }
        return descriptionId;
    }

    /** "Name Level" as tooltips show it (grey, red for curses; no level for a single-level enchantment). */
    public Component getFullname(int level) {
        MutableComponent name = Component.translatable(getDescriptionId());
        name.withStyle(isCurse() ? ChatFormatting.RED : ChatFormatting.GRAY);
        if (level != 1 || m_6586_() != 1) {
            name.append(Component.literal(" ")).append(Component.translatable("enchantment.level." + level));
        }
        return name;
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.f_256876_.m_7981_(this);
        return id == null ? getClass().getSimpleName() : id.toString();
    }

    public enum Rarity {
        COMMON,
        UNCOMMON,
        RARE,
        VERY_RARE
    }
}
