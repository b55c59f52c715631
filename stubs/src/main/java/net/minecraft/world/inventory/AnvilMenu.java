// Stand-in for Minecraft's AnvilMenu: only the members this mod calls (none) plus the host side the tests play:
// the two input slots, the name field, createResult (Forge's AnvilUpdateEvent first, then vanilla's enchanted-book
// merge and renaming) and taking the result. Not modelled: repairs with materials or a second item, the repair cost
// that grows per use, experience levels and creative players (a survival player without levels to check).
package net.minecraft.world.inventory;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.common.ForgeHooks;

public class AnvilMenu {
    private final Player player;
    private ItemStack left = ItemStack.EMPTY;
    private ItemStack right = ItemStack.EMPTY;
    private ItemStack result = ItemStack.EMPTY;
    @Nullable
    private String itemName;
    private int cost;
    public int repairItemCountCost;

    public AnvilMenu(Player player) {
        this.player = player;
    }

    /** Host: puts the items in the two input slots; the result is worked out again. */
    public void setInputs(ItemStack left, ItemStack right) {
        this.left = left;
        this.right = right;
        createResult();
    }

    public boolean setItemName(String name) {
        this.itemName = name;
        createResult();
        return true;
    }

    public ItemStack getResult() {
        return result;
    }

    public int getCost() {
        return cost;
    }

    public void setMaximumCost(int cost) {
        this.cost = cost;
    }

    /** Host: takes the result (onTake): the left slot empties, the right one loses the material cost (all if 0). */
    public ItemStack takeResult() {
        ItemStack taken = result;
        left = ItemStack.EMPTY;
        if (repairItemCountCost > 0 && right.getCount() > repairItemCountCost) right.shrink(repairItemCountCost);
        else right = ItemStack.EMPTY;
        createResult();
        return taken;
    }

    public void createResult() {
        cost = 1;
        if (left.isEmpty()) {
            result = ItemStack.EMPTY;
            cost = 0;
            return;
        }
        ItemStack out = left.copy();
        Map<Enchantment, Integer> enchants = new LinkedHashMap<>(EnchantmentHelper.getEnchantments(out));
        repairItemCountCost = 0;
        if (!ForgeHooks.onAnvilChange(this, left, right, stack -> result = stack, itemName, 0, player)) return;
        int price = 0;
        if (!right.isEmpty()) {
            boolean book = right.is(Items.ENCHANTED_BOOK) && !EnchantedBookItem.getEnchantments(right).isEmpty();
            if (!book) { // repairs and item + item merges are not modelled
                result = ItemStack.EMPTY;
                cost = 0;
                return;
            }
            boolean applied = false;
            boolean refused = false;
            for (Map.Entry<Enchantment, Integer> e : EnchantmentHelper.getEnchantments(right).entrySet()) {
                Enchantment enchantment = e.getKey();
                int current = enchants.getOrDefault(enchantment, 0);
                int level = current == e.getValue() ? current + 1 : Math.max(e.getValue(), current);
                boolean fits = enchantment.canEnchant(left) || left.is(Items.ENCHANTED_BOOK);
                for (Enchantment other : enchants.keySet()) {
                    if (other != enchantment && !enchantment.isCompatibleWith(other)) {
                        fits = false;
                        price++;
                    }
                }
                if (!fits) {
                    refused = true;
                    continue;
                }
                applied = true;
                level = Math.min(level, enchantment.m_6586_());
                enchants.put(enchantment, level);
                int weight = switch (enchantment.m_44699_()) {
                    case COMMON -> 1;
                    case UNCOMMON -> 2;
                    case RARE -> 4;
                    case VERY_RARE -> 8;
                };
                price += Math.max(1, weight / 2) * level; // from a book: half
                if (left.getCount() > 1) price = 40;
            }
            if (refused && !applied) {
                result = ItemStack.EMPTY;
                cost = 0;
                return;
            }
        }
        int rename = 0;
        if (itemName == null || itemName.isBlank()) {
            if (left.hasCustomHoverName()) {
                rename = 1;
                out.m_41714_(null);
            }
        } else if (!itemName.equals(left.getHoverName().getString())) {
            rename = 1;
            out.m_41714_(Component.literal(itemName));
        }
        price += rename;
        cost = price;
        if (price <= 0) out = ItemStack.EMPTY;
        if (rename == price && rename > 0 && cost >= 40) cost = 39;
        if (cost >= 40) out = ItemStack.EMPTY;
        if (!out.isEmpty()) EnchantmentHelper.m_44865_(enchants, out);
        result = out;
    }
}
