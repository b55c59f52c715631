// Stand-in for Minecraft's EnchantedBookItem: a book that stores enchantments under "StoredEnchantments".
package net.minecraft.world.item;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.level.Level;

public class EnchantedBookItem extends Item {
    public static final String TAG_STORED_ENCHANTMENTS = "StoredEnchantments";

    public EnchantedBookItem(Item.Properties properties) {
        super(properties);
    }

    public static ListTag getEnchantments(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null ? tag.getList(TAG_STORED_ENCHANTMENTS, Tag.TAG_COMPOUND) : new ListTag();
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        ItemStack.appendEnchantmentNames(tooltip, getEnchantments(stack));
    }

    /** Stores {@code instance} on the book; an enchantment already there keeps the higher level. */
    public static void addEnchantment(ItemStack stack, EnchantmentInstance instance) {
        ListTag list = getEnchantments(stack);
        ResourceLocation id = EnchantmentHelper.getEnchantmentId(instance.enchantment);
        boolean add = true;
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            ResourceLocation entryId = EnchantmentHelper.getEnchantmentId(entry);
            if (entryId != null && entryId.equals(id)) {
                if (EnchantmentHelper.getEnchantmentLevel(entry) < instance.level) {
                    EnchantmentHelper.setEnchantmentLevel(entry, instance.level);
                }
                add = false;
                break;
            }
        }
        if (add) list.add(EnchantmentHelper.storeEnchantment(id, instance.level));
        stack.getOrCreateTag().m_128365_(TAG_STORED_ENCHANTMENTS, list);
    }

    public static ItemStack createForEnchantment(EnchantmentInstance instance) {
        ItemStack stack = new ItemStack(Items.ENCHANTED_BOOK);
        addEnchantment(stack, instance);
        return stack;
    }
}
