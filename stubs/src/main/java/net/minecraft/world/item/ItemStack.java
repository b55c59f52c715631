// Stand-in for Minecraft's ItemStack: only the members this mod calls, plus what the game uses.
package net.minecraft.world.item;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import com.google.common.collect.Multimap;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null);
    public static final String TAG_ENCH = "Enchantments";
    public static final String TAG_DISPLAY = "display";
    public static final String TAG_DISPLAY_NAME = "Name";
    public static final String TAG_DAMAGE = "Damage";
    private static final DecimalFormat ATTRIBUTE_MODIFIER_FORMAT = new DecimalFormat("#.##");

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    // ---- item and count ----

    /** getItem (air when empty) */
    public Item m_41720_() {
        return isEmptyStack() ? Items.AIR : item;
    }

    public Item getItem() {
        return m_41720_();
    }

    private boolean isEmptyStack() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    /** isEmpty */
    public boolean m_41619_() {
        return isEmptyStack();
    }

    public boolean isEmpty() {
        return m_41619_();
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    /** getTags: the item tags this stack's item is in */
    public Stream<TagKey<Item>> m_204131_() {
        return BuiltInRegistries.f_257033_.wrapAsHolder(getItem()).m_203616_();
    }

    public int getCount() {
        return isEmptyStack() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int n) {
        setCount(count + n);
    }

    public void shrink(int n) {
        grow(-n);
    }

    public boolean isEdible() {
        return getItem().isEdible();
    }

    // ---- NBT ----

    /** getTag (may be null) */
    public CompoundTag m_41783_() {
        return tag;
    }

    public boolean hasTag() {
        return !isEmptyStack() && tag != null && !tag.m_128456_();
    }

    public CompoundTag getOrCreateTag() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    public CompoundTag getOrCreateTagElement(String key) {
        CompoundTag root = getOrCreateTag();
        if (!root.contains(key, Tag.TAG_COMPOUND)) root.m_128365_(key, new CompoundTag());
        return root.m_128469_(key);
    }

    @Nullable
    public CompoundTag getTagElement(String key) {
        return tag != null && tag.contains(key, Tag.TAG_COMPOUND) ? tag.m_128469_(key) : null;
    }

    public void addTagElement(String key, Tag value) {
        getOrCreateTag().m_128365_(key, value);
    }

    public void removeTagKey(String key) {
        if (tag != null && tag.m_128441_(key)) {
            tag.m_128473_(key);
            if (tag.m_128456_()) tag = null;
        }
    }

    /** copy (tag included) */
    public ItemStack m_41777_() {
        if (isEmptyStack()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        if (tag != null) copy.tag = tag.copy();
        return copy;
    }

    public ItemStack copy() {
        return m_41777_();
    }

    public static boolean isSameItemSameTags(ItemStack a, ItemStack b) {
        if (a.getItem() != b.getItem()) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        return a.tag == null ? b.tag == null : a.tag.equals(b.tag);
    }

    // ---- durability ----

    public int getMaxDamage() {
        return getItem().getMaxDamage(this);
    }

    public boolean isDamageableItem() {
        return !isEmptyStack() && getItem().canBeDepleted() && (tag == null || !tag.getBoolean("Unbreakable"));
    }

    /** isDamaged */
    public boolean m_41768_() {
        return isDamageableItem() && m_41773_() > 0;
    }

    /** getDamageValue */
    public int m_41773_() {
        return tag == null ? 0 : tag.m_128451_(TAG_DAMAGE);
    }

    /** setDamageValue */
    public void m_41721_(int damage) {
        getOrCreateTag().m_128405_(TAG_DAMAGE, Math.max(0, damage));
    }

    /** Wears the stack by {@code amount}; when it breaks, it shrinks by one and {@code onBroken} runs. */
    public <T extends LivingEntity> void hurtAndBreak(int amount, T entity, Consumer<T> onBroken) {
        // Unlike vanilla, no Unbreaking roll, no skip for creative players or the client side and
        // no Forge damage hook happen here, so the whole amount is added.
        if (!isDamageableItem() || amount <= 0) return;
        int damage = m_41773_() + amount;
        m_41721_(damage);
        if (damage >= getMaxDamage()) {
            onBroken.accept(entity);
            shrink(1);
            m_41721_(0);
        }
    }

    // ---- attributes ----

    /** getAttributeModifiers */
    public Multimap<Attribute, AttributeModifier> m_41638_(EquipmentSlot slot) {
        return getItem().getAttributeModifiers(slot, this);
    }

    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot) {
        return m_41638_(slot);
    }

    // ---- enchantments ----

    public ListTag getEnchantmentTags() {
        return tag != null ? tag.getList(TAG_ENCH, Tag.TAG_COMPOUND) : new ListTag();
    }

    public boolean isEnchanted() {
        return tag != null && tag.contains(TAG_ENCH, Tag.TAG_LIST) && !tag.getList(TAG_ENCH, Tag.TAG_COMPOUND).isEmpty();
    }

    public void enchant(net.minecraft.world.item.enchantment.Enchantment enchantment, int level) {
        CompoundTag root = getOrCreateTag();
        if (!root.contains(TAG_ENCH, Tag.TAG_LIST)) root.m_128365_(TAG_ENCH, new ListTag());
        root.getList(TAG_ENCH, Tag.TAG_COMPOUND).add(
                EnchantmentHelper.storeEnchantment(EnchantmentHelper.getEnchantmentId(enchantment), level));
    }

    // ---- names and tooltip ----

    /** getHoverName: the custom name, else the item's name */
    public Component m_41786_() {
        CompoundTag display = getTagElement(TAG_DISPLAY);
        if (display != null && display.contains(TAG_DISPLAY_NAME, Tag.TAG_STRING)) {
            try {
                // Only a JSON object's text field is read here, and an unreadable name stays
                // stored; vanilla parses the full text component and removes a name it cannot
                // parse.
                JsonObject json = JsonParser.parseString(display.getString(TAG_DISPLAY_NAME)).getAsJsonObject();
                if (json.has("text")) return Component.literal(json.get("text").getAsString());
            } catch (RuntimeException ignored) {
                // an unreadable name falls back to the item's own
            }
        }
        return getItem().getName(this);
    }

    public Component getHoverName() {
        return m_41786_();
    }

    /** setHoverName: stores the name's text as JSON in display.Name (null removes it) */
    public ItemStack m_41714_(@Nullable Component name) {
        if (name == null) {
            CompoundTag display = getTagElement(TAG_DISPLAY);
            if (display != null) display.m_128473_(TAG_DISPLAY_NAME);
            return this;
        }
        // Only the name's plain string is stored, so its style and any translation are lost;
        // vanilla writes the whole component as JSON.
        JsonObject json = new JsonObject();
        json.addProperty("text", name.getString());
        getOrCreateTagElement(TAG_DISPLAY).putString(TAG_DISPLAY_NAME, json.toString());
        return this;
    }

    public boolean hasCustomHoverName() {
        CompoundTag display = getTagElement(TAG_DISPLAY);
        return display != null && display.contains(TAG_DISPLAY_NAME, Tag.TAG_STRING);
    }

    public Rarity getRarity() {
        return getItem().getRarity(this);
    }

    /**
     * The tooltip as the game builds it: name, the item's own lines, enchantments, attribute
     * modifiers per slot, durability (advanced), then Forge's {@link ItemTooltipEvent}.
     */
    public List<Component> getTooltipLines(@Nullable Player player, TooltipFlag flag) {
        List<Component> list = new ArrayList<>();
        MutableComponent name = Component.empty().append(m_41786_()).withStyle(getRarity().color);
        if (hasCustomHoverName()) name.withStyle(ChatFormatting.ITALIC);
        list.add(name);
        getItem().m_7373_(this, player == null ? null : player.m_9236_(), list, flag);
        // Vanilla also reads HideFlags, dye colour, lore, Unbreakable and the CanDestroy and
        // CanPlaceOn lists around this point; this stub builds none of those lines.
        if (hasTag()) appendEnchantmentNames(list, getEnchantmentTags());
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            Multimap<Attribute, AttributeModifier> modifiers = m_41638_(slot);
            if (modifiers.isEmpty()) continue;
            list.add(Component.empty());
            list.add(Component.translatable("item.modifiers." + slot.getName()).withStyle(ChatFormatting.GRAY));
            for (Map.Entry<Attribute, AttributeModifier> e : modifiers.entries()) {
                AttributeModifier mod = e.getValue();
                double amount = mod.m_22218_();
                boolean base = false;
                // Vanilla also adds the enchantment damage bonus here and treats the base
                // attack-speed modifier as a base value too; this stub handles only attack damage.
                if (player != null && Item.BASE_ATTACK_DAMAGE_UUID.equals(mod.getId())) {
                    AttributeInstance attackDamage = player.getAttribute(Attributes.f_22281_);
                    if (attackDamage != null) amount += attackDamage.getBaseValue();
                    base = true;
                }
                int op = mod.getOperation().ordinal();
                // Vanilla shows knockback-resistance additions multiplied by ten; here every
                // addition shows as stored.
                double shown = op == 0 ? amount : amount * 100.0;
                Component attrName = Component.translatable(e.getKey().getDescriptionId());
                if (base) {
                    list.add(Component.literal(" ").append(Component.translatable("attribute.modifier.equals." + op,
                            ATTRIBUTE_MODIFIER_FORMAT.format(shown), attrName)).withStyle(ChatFormatting.DARK_GREEN));
                } else if (amount > 0.0) {
                    list.add(Component.translatable("attribute.modifier.plus." + op,
                            ATTRIBUTE_MODIFIER_FORMAT.format(shown), attrName).withStyle(ChatFormatting.BLUE));
                } else if (amount < 0.0) {
                    list.add(Component.translatable("attribute.modifier.take." + op,
                            ATTRIBUTE_MODIFIER_FORMAT.format(-shown), attrName).withStyle(ChatFormatting.RED));
                }
            }
        }
        // Vanilla's advanced tooltip also counts the NBT tags after the id; this stub adds only
        // durability and the id.
        if (flag.isAdvanced()) {
            if (m_41768_()) list.add(Component.translatable("item.durability", getMaxDamage() - m_41773_(), getMaxDamage()));
            list.add(Component.literal(BuiltInRegistries.f_257033_.m_7981_(getItem()).toString()).withStyle(ChatFormatting.DARK_GRAY));
        }
        MinecraftForge.EVENT_BUS.post(new ItemTooltipEvent(this, player, list, flag));
        return list;
    }

    /** Adds one line per stored enchantment ("Name Level"), as tooltips show them. */
    public static void appendEnchantmentNames(List<Component> tooltip, ListTag enchantments) {
        for (int i = 0; i < enchantments.size(); i++) {
            CompoundTag entry = enchantments.getCompound(i);
            BuiltInRegistries.f_256876_.getOptional(EnchantmentHelper.getEnchantmentId(entry))
                    .ifPresent(e -> tooltip.add(e.getFullname(EnchantmentHelper.getEnchantmentLevel(entry))));
        }
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
