// Stand-in for Minecraft's EnchantmentHelper: enchantments kept in item NBT as vanilla does
// ("Enchantments", or "StoredEnchantments" on enchanted books: a list of {id: "ns:path", lvl: int}).
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class EnchantmentHelper {
    private static final String TAG_ENCH_ID = "id";
    private static final String TAG_ENCH_LEVEL = "lvl";

    public static CompoundTag storeEnchantment(ResourceLocation id, int level) {
        CompoundTag tag = new CompoundTag();
        tag.putString(TAG_ENCH_ID, String.valueOf(id));
        // The level is written as an int tag here, whereas vanilla's storeEnchantment writes it as
        // a short; getEnchantmentLevel reads either way, but the stored tag type differs from the
        // game's.
        tag.m_128405_(TAG_ENCH_LEVEL, level);
        return tag;
    }

    public static void setEnchantmentLevel(CompoundTag tag, int level) {
        // Like storeEnchantment, this writes an int where vanilla's setEnchantmentLevel writes a
        // short.
        tag.m_128405_(TAG_ENCH_LEVEL, level);
    }

    public static int getEnchantmentLevel(CompoundTag tag) {
        return Math.max(0, Math.min(255, tag.m_128451_(TAG_ENCH_LEVEL)));
    }

    public static ResourceLocation getEnchantmentId(CompoundTag tag) {
        return ResourceLocation.tryParse(tag.getString(TAG_ENCH_ID));
    }

    public static ResourceLocation getEnchantmentId(Enchantment enchantment) {
        return BuiltInRegistries.f_256876_.m_7981_(enchantment);
    }

    /** getEnchantments: enchantment to level, in stored order (an enchanted book's stored ones). */
    public static Map<Enchantment, Integer> m_44831_(ItemStack stack) {
        ListTag list = stack.is(Items.ENCHANTED_BOOK) ? EnchantedBookItem.getEnchantments(stack) : stack.getEnchantmentTags();
        return deserializeEnchantments(list);
    }

    public static Map<Enchantment, Integer> getEnchantments(ItemStack stack) {
        return m_44831_(stack);
    }

    public static Map<Enchantment, Integer> deserializeEnchantments(ListTag list) {
        Map<Enchantment, Integer> map = new LinkedHashMap<>();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            BuiltInRegistries.f_256876_.getOptional(getEnchantmentId(entry))
                    .ifPresent(e -> map.put(e, getEnchantmentLevel(entry)));
        }
        return map;
    }

    /** setEnchantments: writes {@code enchantments} as the stack's "Enchantments" (a book gets them stored). */
    public static void m_44865_(Map<Enchantment, Integer> enchantments, ItemStack stack) {
        ListTag list = new ListTag();
        for (Map.Entry<Enchantment, Integer> e : enchantments.entrySet()) {
            Enchantment enchantment = e.getKey();
            if (enchantment == null) continue;
            int level = e.getValue();
            list.add(storeEnchantment(getEnchantmentId(enchantment), level));
            if (stack.is(Items.ENCHANTED_BOOK)) {
                EnchantedBookItem.addEnchantment(stack, new EnchantmentInstance(enchantment, level));
            }
        }
        if (list.isEmpty()) {
            stack.removeTagKey(ItemStack.TAG_ENCH);
        } else if (!stack.is(Items.ENCHANTED_BOOK)) {
            stack.addTagElement(ItemStack.TAG_ENCH, list);
        }
    }
}
