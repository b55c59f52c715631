// Stand-in for Minecraft's EnchantmentCategory: which items an enchantment fits (with Forge's create()).
// A final class with enum-like constants rather than an enum, so that Forge's create() can add categories at run time.
package net.minecraft.world.item.enchantment;

import java.util.function.Predicate;

import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SwordItem;

public final class EnchantmentCategory {
    public static final EnchantmentCategory ARMOR = new EnchantmentCategory("ARMOR", item -> item instanceof ArmorItem);
    public static final EnchantmentCategory WEAPON = new EnchantmentCategory("WEAPON", item -> item instanceof SwordItem);

    private final String name;
    private final Predicate<Item> delegate;

    private EnchantmentCategory(String name, Predicate<Item> delegate) {
        this.name = name;
        this.delegate = delegate;
    }

    /** Forge: a new category that fits the items {@code delegate} accepts. */
    public static EnchantmentCategory create(String name, Predicate<Item> delegate) {
        return new EnchantmentCategory(name, delegate);
    }

    public boolean canEnchant(Item item) {
        return delegate.test(item);
    }

    @Override
    public String toString() {
        return name;
    }
}
