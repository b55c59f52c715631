/*
 * Builds this mod's damage-type enchantments from a list of type names and wires them into anvil
 * merging and the creative tab. The type list and a level cap are each read once from
 * damage_types.json in the config folder, with fallbacks of eight built-in names and 255, and are
 * cached in static fields. registerAll queues three enchantments per type on the deferred register
 * and keeps their handles in three maps keyed by type, and registerBus then binds that register to
 * a bus. The projectile variant fits only items that pass isPureProjectileItem, and the anvil
 * handler merges enchanted books onto such items using its own cost rule.
 */
package com.yourname.damageoverhaul.registry;

import com.google.common.collect.Multimap;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentCategory;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.common.util.MutableHashedLinkedMap;
import net.minecraftforge.event.AnvilUpdateEvent;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 伤害附魔注册类
 * <p>
 * 防护 / 打击 / 射弹打击 三种基础附魔，动态生成 3×N 个（N = types.size()）
 */
public class ModEnchantments {

    private static final Logger LOGGER = LoggerFactory.getLogger("DamageOverhaul|AnvilEnchant");

    public static final DeferredRegister<Enchantment> ENCHANTMENTS =
            DeferredRegister.create(ForgeRegistries.ENCHANTMENTS, "damageoverhaul");

    /**
     * Handles per damage type, kept in the order the types were read; these maps are filled by
     * registerAll and stay empty until it runs.
     */
    public static final Map<String, RegistryObject<DamageTypeProtectionEnchantment>> PROTECTION_ENCHANTMENTS =
            new LinkedHashMap<>();

    public static final Map<String, RegistryObject<DamageTypeStrikeEnchantment>> STRIKE_ENCHANTMENTS =
            new LinkedHashMap<>();

    public static final Map<String, RegistryObject<DamageTypeProjectileStrikeEnchantment>> PROJECTILE_STRIKE_ENCHANTMENTS =
            new LinkedHashMap<>();

    /**
     * Cached result of getInitialDamageTypes; it is null until the first call, and after that the
     * config file is not read again for types.
     */
    private static List<String> INITIAL_DAMAGE_TYPES;

    private static Integer INITIAL_MAX_ENCHANT_LEVEL;

    public static List<String> getInitialDamageTypes() {
        if (INITIAL_DAMAGE_TYPES != null) return INITIAL_DAMAGE_TYPES;

        List<String> types = new ArrayList<>();
        try {
            Path configDir = FMLPaths.CONFIGDIR.get().resolve("damageoverhaul");
            Path typesFile = configDir.resolve("damage_types.json");
            // A missing file is not an error: the list stays empty, and the defaults below apply.
            if (Files.exists(typesFile)) {
                try (var reader = new InputStreamReader(
                        Files.newInputStream(typesFile), StandardCharsets.UTF_8)) {
                    JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                    JsonArray arr = root.getAsJsonArray("damage_types");
                    if (arr != null) {
                        for (JsonElement e : arr) {
                            String name = e.getAsString();
                            // Blank and repeated names are dropped, so ["fire", "", "fire",
                            // "dark"] yields [fire, dark]. A non-string element throws inside the
                            // loop, and the names read before it are kept.
                            if (!name.isEmpty() && !types.contains(name)) types.add(name);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, from a malformed file to a root that is not an object, is only logged,
            // and whatever names were collected before it are still used.
            LOGGER.warn("[Enchant] 读取 damage_types.json 的伤害类型失败，按默认伤害类型注册附魔: {}", e.getMessage());
        }

        // The list is empty here when there is no file, no damage_types array, no usable name, or
        // a failure before the first name; in each case the eight defaults are registered instead.
        if (types.isEmpty()) {
            types.addAll(Arrays.asList(
                    "slashing", "blunt", "piercing",
                    "magic", "fire", "lightning", "dark", "holy"
            ));
        }

        INITIAL_DAMAGE_TYPES = types;
        return types;
    }

    public static int getMaxEnchantLevel() {
        if (INITIAL_MAX_ENCHANT_LEVEL != null) return INITIAL_MAX_ENCHANT_LEVEL;

        // Default cap, used when the file or its max_enchant_level key is absent.
        int result = 255;
        try {
            Path configDir = FMLPaths.CONFIGDIR.get().resolve("damageoverhaul");
            Path typesFile = configDir.resolve("damage_types.json");
            if (Files.exists(typesFile)) {
                try (var reader = new InputStreamReader(
                        Files.newInputStream(typesFile), StandardCharsets.UTF_8)) {
                    JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                    if (root.has("max_enchant_level")) {
                        // Values below 1 are raised to 1, so 0 or -5 becomes 1; a non-numeric
                        // value throws before the assignment, so 255 is kept.
                        result = Math.max(1, root.get("max_enchant_level").getAsInt());
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.warn("[Enchant] 读取 damage_types.json 的 max_enchant_level 失败，使用 {}: {}", result, e.getMessage());
        }
        // The result is cached even when reading failed, so every enchantment reports the same cap
        // for the rest of the run.
        INITIAL_MAX_ENCHANT_LEVEL = result;
        return result;
    }

    public static void registerAll() {
        // Each lambda below creates its enchantment only when the deferred register resolves the
        // entry, not during this loop.
        List<String> types = getInitialDamageTypes();
        // A single array shared by every protection enchantment.
        final EquipmentSlot[] ARMOR_SLOTS = {
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
        };

        // Each type gives three registry names; for example, fire gives protect_fire, strike_fire
        // and projectile_strike_fire, so the eight defaults produce 24 enchantments.
        for (String type : types) {
            String protectKey = "protect_" + type;
            PROTECTION_ENCHANTMENTS.put(type, ENCHANTMENTS.register(protectKey,
                    () -> new DamageTypeProtectionEnchantment(type, ARMOR_SLOTS)));

            String strikeKey = "strike_" + type;
            STRIKE_ENCHANTMENTS.put(type, ENCHANTMENTS.register(strikeKey,
                    () -> new DamageTypeStrikeEnchantment(type)));

            String projStrikeKey = "projectile_strike_" + type;
            PROJECTILE_STRIKE_ENCHANTMENTS.put(type, ENCHANTMENTS.register(projStrikeKey,
                    () -> new DamageTypeProjectileStrikeEnchantment(type)));
        }
    }

    /**
     * The entries queued by registerAll are created when this bus fires the enchantment registry
     * event.
     */
    public static void registerBus(IEventBus bus) {
        ENCHANTMENTS.register(bus);
    }

    /**
     * Armor enchantment that carries the damage type it targets; its level cap comes from the
     * shared config value.
     */
    public static class DamageTypeProtectionEnchantment extends Enchantment {
        public final String damageType;

        public DamageTypeProtectionEnchantment(String damageType, EquipmentSlot[] slots) {
            super(Rarity.RARE, EnchantmentCategory.ARMOR, slots);
            this.damageType = damageType;
        }

        @Override
        public int m_6586_() {
            return getMaxEnchantLevel();
        }

        @Override
        public int m_6183_(int level) {
            // Rises by 6 per level starting from 1, so level 3 gives 13.
            return 1 + (level - 1) * 6;
        }

        @Override
        public int m_6175_(int level) {
            // Always 15 above m_6183_, so level 3 gives 28.
            return m_6183_(level) + 15;
        }

        public float getResistancePerLevel() {
            return 5.0f;
        }
    }

    /**
     * Main-hand weapon enchantment for one damage type, with the same rarity and cap as the
     * protection one.
     */
    public static class DamageTypeStrikeEnchantment extends Enchantment {
        public final String damageType;

        public DamageTypeStrikeEnchantment(String damageType) {
            super(Rarity.RARE, EnchantmentCategory.WEAPON, new EquipmentSlot[]{EquipmentSlot.MAINHAND});
            this.damageType = damageType;
        }

        @Override
        public int m_6586_() {
            return getMaxEnchantLevel();
        }

        @Override
        public int m_6183_(int level) {
            // Steps of 8 starting from 1, so level 4 gives 25; m_6175_ adds 20 to that, giving 45.
            return 1 + (level - 1) * 8;
        }

        @Override
        public int m_6175_(int level) {
            return m_6183_(level) + 20;
        }

        public float getRatioPerLevel() {
            return 0.10f;
        }
    }

    public static class DamageTypeProjectileStrikeEnchantment extends Enchantment {
        public final String damageType;
        /**
         * The category predicate accepts no item, so whether this enchantment fits an item comes
         * from canApplyAtEnchantingTable and from the anvil handler instead.
         */
        private static final EnchantmentCategory PROJ_CATEGORY =
                EnchantmentCategory.create("damageoverhaul_projectile", item -> false);

        public DamageTypeProjectileStrikeEnchantment(String damageType) {
            super(Rarity.RARE, PROJ_CATEGORY, new EquipmentSlot[]{EquipmentSlot.MAINHAND});
            this.damageType = damageType;
        }

        @Override
        public int m_6586_() {
            return getMaxEnchantLevel();
        }

        @Override
        public int m_6183_(int level) {
            return 1 + (level - 1) * 8;
        }

        @Override
        public int m_6175_(int level) {
            return m_6183_(level) + 20;
        }

        public float getRatioPerLevel() {
            return 0.10f;
        }

        @Override
        public boolean canApplyAtEnchantingTable(ItemStack stack) {
            // Accepts exactly the items that isPureProjectileItem approves, so swords, bows and
            // the other listed tool classes are refused.
            return isPureProjectileItem(stack);
        }
    }

    /**
     * Decides whether a stack counts as a projectile item. The item must not belong to any of the
     * listed tool or weapon classes, its main-hand modifiers for the attribute read below must sum
     * to zero or less, and its item id must also exist in the registry checked at the end. Each
     * refusal is logged at info level.
     */
    public static boolean isPureProjectileItem(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;

        Item item = stack.m_41720_();

        ResourceLocation itemId = BuiltInRegistries.f_257033_.m_7981_(item);
        // An item without a registry id could not pass the id check at the end, so it is refused
        // early.
        if (itemId == null) return false;

        boolean isTraditionalWeapon = (item instanceof SwordItem)
                || (item instanceof AxeItem)
                || (item instanceof BowItem)
                || (item instanceof CrossbowItem)
                || (item instanceof TridentItem)
                || (item instanceof PickaxeItem)
                || (item instanceof ShovelItem)
                || (item instanceof HoeItem);

        if (isTraditionalWeapon) {
            LOGGER.info("[isPureProjectileItem] {} → false (传统武器)", itemId);
            return false;
        }

        Multimap<Attribute, AttributeModifier> mods = stack.m_41638_(EquipmentSlot.MAINHAND);
        float dmg = 0f;
        // Sums every modifier amount for that attribute, so a +3 and a -3 modifier cancel out to
        // 0, and the stack still passes this check.
        for (AttributeModifier mod : mods.get(Attributes.f_22281_)) dmg += (float) mod.m_22218_();

        if (dmg > 0) {
            LOGGER.info("[isPureProjectileItem] {} → false (ATTACK_DAMAGE={} > 0)", itemId, dmg);
            return false;
        }

        // The item passes only if this registry holds an entry under exactly the same id as the
        // item.
        if (!BuiltInRegistries.f_256780_.m_7804_(itemId)) {
            LOGGER.info("[isPureProjectileItem] {} → false (ENTITY_TYPE 无此 ID)", itemId);
            return false;
        }
        return true;
    }

    /**
     * Total level of all this mod's projectile strike enchantments on the stack; for example,
     * projectile_strike_fire III plus projectile_strike_dark II gives 5. It calls get() on each
     * handle, so the registry must already be populated.
     */
    public static int countProjectileStrikeEnchantments(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return 0;
        int total = 0;
        Map<Enchantment, Integer> enchants = EnchantmentHelper.m_44831_(stack);
        for (Map.Entry<String, RegistryObject<DamageTypeProjectileStrikeEnchantment>> entry
                : PROJECTILE_STRIKE_ENCHANTMENTS.entrySet()) {
            Enchantment enc = entry.getValue().get();
            total += enchants.getOrDefault(enc, 0);
        }
        return total;
    }

    @Mod.EventBusSubscriber(modid = "damageoverhaul", bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static class ForgeBusHandlers {

        @SubscribeEvent
        public static void onAnvilUpdate(AnvilUpdateEvent event) {
            ItemStack left = event.getLeft();
            ItemStack right = event.getRight();
            // Returning without setting an output leaves the anvil to its normal behaviour.
            if (left == null || left.m_41619_() || right == null || right.m_41619_()) return;

            if (!isPureProjectileItem(left)) return;

            if (!(right.m_41720_() instanceof EnchantedBookItem)) return;
            Map<Enchantment, Integer> bookEnchants =
                    EnchantmentHelper.m_44831_(right);
            if (bookEnchants == null || bookEnchants.isEmpty()) return;

            Map<Enchantment, Integer> applicable = new LinkedHashMap<>();
            for (Map.Entry<Enchantment, Integer> e : bookEnchants.entrySet()) {
                Enchantment enc = e.getKey();
                int level = e.getValue();

                // The mod's projectile enchantments are taken at any level; any other enchantment
                // is taken only if it would be allowed at the enchanting table for the left item.
                if (enc instanceof DamageTypeProjectileStrikeEnchantment) {
                    applicable.put(enc, level);
                } else if (enc.canApplyAtEnchantingTable(left)) {
                    applicable.put(enc, level);
                }
            }
            if (applicable.isEmpty()) return;

            ItemStack output = left.m_41777_();

            // Mutable copy of the output's enchantments; the loop updates it, and it is then
            // written back onto the output.
            Map<Enchantment, Integer> currentEnchants = new LinkedHashMap<>(
                    EnchantmentHelper.m_44831_(output));
            int cost = 0;

            for (Map.Entry<Enchantment, Integer> newEntry : applicable.entrySet()) {
                Enchantment enc = newEntry.getKey();
                int newLvl = newEntry.getValue();
                // A missing enchantment counts as level 0, so a level-2 book on a bare item gives
                // level 2.
                int curLvl = currentEnchants.getOrDefault(enc, 0);

                // Minecraft-style merge:
                // same level -> +1, higher target level -> override.
                int merged = (newLvl == curLvl)
                        ? Math.min(newLvl + 1, enc.m_6586_())
                        : Math.max(newLvl, curLvl);

                // With a cap of 255, book III on item III gives IV, book II on item V keeps V, and
                // book V on item II gives V; when equal levels are already at the cap, the result
                // stays at the cap.
                currentEnchants.put(enc, merged);

                // Cost weight by rarity; all three of this mod's enchantment kinds are RARE, so
                // each of their merged levels costs 4.
                int rarityMultiplier = switch (enc.m_44699_()) {
                    case COMMON -> 1;
                    case UNCOMMON -> 2;
                    case RARE -> 4;
                    case VERY_RARE -> 8;
                };
                // Cost counts the full merged level, not only the gain, so merging to IV adds 16
                // even if the item already had III.
                cost += Math.abs(merged) * rarityMultiplier;
            }

            String newName = event.getName();
            // Renaming adds one level of cost, and only when the text is non-blank and differs
            // from the current display name.
            if (newName != null && !newName.isBlank() && !newName.equals(output.m_41786_().getString())) {
                output.m_41714_(Component.m_237113_(newName));
                cost += 1;
            }

            cost = Math.max(1, cost);

            // Writes the merged map onto the output, so it carries the old enchantments combined
            // with the book's applicable ones.
            EnchantmentHelper.m_44865_(currentEnchants, output);

            int projCount = countProjectileStrikeEnchantments(output);
            LOGGER.info("[Anvil] 合并射弹附魔: 左={}, 附魔书投射附魔数={}, 输出射弹附魔总等级={}, 经验消耗={}lv",
                    left.m_41720_(),
                    countProjectileStrikeEnchantments(right),
                    projCount, cost);

            event.setOutput(output);
            event.setCost(cost);
            // Only one book is consumed from the right slot.
            event.setMaterialCost(1);
        }
    }

    /**
     * Mod 总线事件处理器。
     * - onCreativeTabContents: 隐藏含 >4 级本模组附魔的附魔书
     */
    @Mod.EventBusSubscriber(modid = "damageoverhaul", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static class ModBusHandlers {

        /**
         * Removes, from each tab being built, enchanted books that carry any of this mod's
         * enchantments above level 4; for example, a strike_fire V book is removed while a
         * strike_fire IV book stays.
         */
        @SubscribeEvent
        public static void onCreativeTabContents(BuildCreativeModeTabContentsEvent event) {
            // 直接在 MutableHashedLinkedMap 上迭代并删除
            MutableHashedLinkedMap<ItemStack,
                    CreativeModeTab.TabVisibility> entries = event.getEntries();

            Iterator<Map.Entry<ItemStack, CreativeModeTab.TabVisibility>> it = entries.iterator();

            while (it.hasNext()) {
                ItemStack stack = it.next().getKey();
                if (!(stack.m_41720_() instanceof EnchantedBookItem)) continue;

                Map<Enchantment, Integer> enchants = EnchantmentHelper.m_44831_(stack);
                boolean hide = false;
                for (Map.Entry<Enchantment, Integer> e : enchants.entrySet()) {
                    if (e.getValue() != null && e.getValue() > 4) {
                        if (isModEnchantment(e.getKey())) {
                            hide = true;
                            break;
                        }
                    }
                }
                // Removal goes through the iterator, so the map is not changed behind the running
                // loop.
                if (hide) it.remove();
            }
        }

        /** 判断附魔是否属于本模组注册 */
        private static boolean isModEnchantment(Enchantment enc) {
            // An enchantment belongs to this mod when its registry namespace is damageoverhaul;
            // one without an id does not.
            ResourceLocation id = BuiltInRegistries.f_256876_.m_7981_(enc);
            return id != null && "damageoverhaul".equals(id.m_135827_());
        }
    }
}
