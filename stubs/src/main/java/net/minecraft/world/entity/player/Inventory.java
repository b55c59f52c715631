// Stand-in for Minecraft's Inventory: only the members this mod calls.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int INVENTORY_SIZE = 36;
    public final List<ItemStack> items = stacks(INVENTORY_SIZE);
    public final List<ItemStack> armor = stacks(4);
    public final List<ItemStack> offhand = stacks(1);
    public int selected;

    /**
     * Plain ArrayLists accept null stacks, where vanilla's NonNullList would throw.
     */
    private static List<ItemStack> stacks(int size) {
        List<ItemStack> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) list.add(ItemStack.EMPTY);
        return list;
    }

    public ItemStack getSelected() {
        return selected >= 0 && selected < 9 ? items.get(selected) : ItemStack.EMPTY;
    }

    /** getContainerSize: main inventory, then armour (feet..head), then offhand. */
    public int m_6643_() {
        return items.size() + armor.size() + offhand.size();
    }

    /** getItem */
    public ItemStack m_8020_(int slot) {
        if (slot < items.size()) return items.get(slot);
        slot -= items.size();
        if (slot < armor.size()) return armor.get(slot);
        slot -= armor.size();
        return slot < offhand.size() ? offhand.get(slot) : ItemStack.EMPTY;
    }

    public void setItem(int slot, ItemStack stack) {
        if (slot < items.size()) {
            items.set(slot, stack);
            return;
        }
        slot -= items.size();
        if (slot < armor.size()) {
            armor.set(slot, stack);
            return;
        }
        slot -= armor.size();
        if (slot < offhand.size()) offhand.set(slot, stack);
    }
}
