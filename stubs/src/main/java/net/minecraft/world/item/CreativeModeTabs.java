// Stand-in for Minecraft's CreativeModeTabs: the combat tab and the ingredients tab (with the enchanted books).
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentInstance;

public final class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> COMBAT = key("combat");
    public static final ResourceKey<CreativeModeTab> INGREDIENTS = key("ingredients");

    static {
        Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, COMBAT, CreativeModeTab.builder()
                .title(Component.translatable("itemGroup.combat"))
                .displayItems((parameters, output) -> {
                    // Every registered item of the listed classes joins the combat tab here, in
                    // registry order; vanilla lists fixed items in a fixed order, and its
                    // ingredients tab holds far more than the enchanted books below.
                    for (Item item : BuiltInRegistries.f_257033_) {
                        if (item instanceof SwordItem || item instanceof AxeItem || item instanceof ArmorItem
                                || item instanceof ProjectileWeaponItem || item instanceof TridentItem
                                || item instanceof ArrowItem || item instanceof SnowballItem || item instanceof EggItem) {
                            output.accept(item);
                        }
                    }
                })
                .build());
        Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, INGREDIENTS, CreativeModeTab.builder()
                .title(Component.translatable("itemGroup.ingredients"))
                .displayItems((parameters, output) -> {
                    // as vanilla: the max-level book in the tab, every level in the search tab
                    for (Enchantment e : BuiltInRegistries.f_256876_) {
                        output.accept(EnchantedBookItem.createForEnchantment(new EnchantmentInstance(e, e.m_6586_())),
                                CreativeModeTab.TabVisibility.PARENT_TAB_ONLY);
                    }
                    for (Enchantment e : BuiltInRegistries.f_256876_) {
                        for (int level = e.getMinLevel(); level <= e.m_6586_(); level++) {
                            output.accept(EnchantedBookItem.createForEnchantment(new EnchantmentInstance(e, level)),
                                    CreativeModeTab.TabVisibility.SEARCH_TAB_ONLY);
                        }
                    }
                })
                .build());
    }

    /** Host: registers the tabs (once). */
    public static void bootstrap() {
    }

    private static ResourceKey<CreativeModeTab> key(String name) {
        return ResourceKey.create(Registries.CREATIVE_MODE_TAB, new ResourceLocation(name));
    }
}
