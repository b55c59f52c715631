// Stand-in for Minecraft's EnchantmentCategory: which items an enchantment fits (with Forge's create()).
// A final class with enum-like constants rather than an enum, so that Forge's create() can add categories at run time.
package net.minecraft.world.item.enchantment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;

public final class EnchantmentCategory {
    private static final List<EnchantmentCategory> VALUES = new ArrayList<>();

    public static final EnchantmentCategory ARMOR = new EnchantmentCategory("ARMOR", item -> item instanceof ArmorItem);
    public static final EnchantmentCategory ARMOR_FEET = new EnchantmentCategory("ARMOR_FEET", item -> isArmor(item, EquipmentSlot.FEET));
    public static final EnchantmentCategory ARMOR_LEGS = new EnchantmentCategory("ARMOR_LEGS", item -> isArmor(item, EquipmentSlot.LEGS));
    public static final EnchantmentCategory ARMOR_CHEST = new EnchantmentCategory("ARMOR_CHEST", item -> isArmor(item, EquipmentSlot.CHEST));
    public static final EnchantmentCategory ARMOR_HEAD = new EnchantmentCategory("ARMOR_HEAD", item -> isArmor(item, EquipmentSlot.HEAD));
    public static final EnchantmentCategory WEAPON = new EnchantmentCategory("WEAPON", item -> item instanceof SwordItem);
    public static final EnchantmentCategory DIGGER = new EnchantmentCategory("DIGGER", item -> item instanceof DiggerItem);
    public static final EnchantmentCategory FISHING_ROD = new EnchantmentCategory("FISHING_ROD", item -> false);
    public static final EnchantmentCategory TRIDENT = new EnchantmentCategory("TRIDENT", item -> item instanceof TridentItem);
    public static final EnchantmentCategory BREAKABLE = new EnchantmentCategory("BREAKABLE", Item::canBeDepleted);
    public static final EnchantmentCategory BOW = new EnchantmentCategory("BOW", item -> item instanceof BowItem);
    public static final EnchantmentCategory WEARABLE = new EnchantmentCategory("WEARABLE", item -> item instanceof ArmorItem);
    public static final EnchantmentCategory CROSSBOW = new EnchantmentCategory("CROSSBOW", item -> item instanceof CrossbowItem);
    public static final EnchantmentCategory VANISHABLE = new EnchantmentCategory("VANISHABLE", Item::canBeDepleted);

    private final String name;
    private final int ordinal;
    private final Predicate<Item> delegate;

    private EnchantmentCategory(String name, Predicate<Item> delegate) {
        this.name = name;
        this.delegate = delegate;
        synchronized (VALUES) {
            this.ordinal = VALUES.size();
            VALUES.add(this);
        }
    }

    private static boolean isArmor(Item item, EquipmentSlot slot) {
        return item instanceof ArmorItem armor && armor.getEquipmentSlot() == slot;
    }

    /** Forge: a new category that fits the items {@code delegate} accepts. */
    public static EnchantmentCategory create(String name, Predicate<Item> delegate) {
        return new EnchantmentCategory(name, delegate);
    }

    public static EnchantmentCategory[] values() {
        synchronized (VALUES) {
            return VALUES.toArray(new EnchantmentCategory[0]);
        }
    }

    public boolean canEnchant(Item item) {
        return delegate.test(item);
    }

    public String name() {
        return name;
    }

    public int ordinal() {
        return ordinal;
    }

    @Override
    public String toString() {
        return name;
    }
}
