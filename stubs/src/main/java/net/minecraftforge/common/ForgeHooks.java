// Stand-in for Forge's ForgeHooks: only the hooks the game's creative tabs and anvil call.
package net.minecraftforge.common;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.MutableHashedLinkedMap;
import net.minecraftforge.event.AnvilUpdateEvent;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public class ForgeHooks {
    /** Item stacks are the same entry when item and tag are the same (vanilla's ItemStackLinkedSet.TYPE_AND_TAG). */
    private static final MutableHashedLinkedMap.Strategy<ItemStack> TYPE_AND_TAG = new MutableHashedLinkedMap.Strategy<>() {
        @Override
        public int hashCode(ItemStack stack) {
            return Objects.hash(stack.m_41720_(), stack.m_41783_());
        }

        @Override
        public boolean equals(ItemStack a, ItemStack b) {
            return a == b || (a != null && b != null && ItemStack.isSameItemSameTags(a, b));
        }
    };

    /** The tab's own items, then BuildCreativeModeTabContentsEvent on the mod bus, then into the tab's output. */
    public static void onCreativeModeTabBuildContents(CreativeModeTab tab, ResourceKey<CreativeModeTab> tabKey,
            CreativeModeTab.DisplayItemsGenerator originalGenerator, CreativeModeTab.ItemDisplayParameters params,
            CreativeModeTab.Output output) {
        // Vanilla adds enchanted books in both visibilities: like Forge, merge them into one entry shown in both.
        MutableHashedLinkedMap<ItemStack, CreativeModeTab.TabVisibility> entries = new MutableHashedLinkedMap<>(
                TYPE_AND_TAG, (key, left, right) -> CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
        originalGenerator.accept(params, (stack, vis) -> {
            if (stack.getCount() != 1) throw new IllegalArgumentException("The stack count must be 1");
            entries.put(stack, vis);
        });
        // The tab and its key are dropped, so listeners see every tab's entries without knowing
        // which tab; Forge's event carries both.
        FMLJavaModLoadingContext.get().getModEventBus().post(new BuildCreativeModeTabContentsEvent(entries));
        for (var entry : entries) output.accept(entry.getKey(), entry.getValue());
    }

    /**
     * The anvil asks Forge first (AnvilMenu.createResult): posts AnvilUpdateEvent; when a listener set an output, it
     * becomes the result with the listener's cost and material cost and the anvil stops (false), as does a
     * cancelled event. The output slot is a setter here (the stand-in has no Container).
     */
    public static boolean onAnvilChange(AnvilMenu container, ItemStack left, ItemStack right, Consumer<ItemStack> outputSlot,
            String name, int baseCost, Player player) {
        // The player is not passed on, unlike Forge's AnvilUpdateEvent, which carries it.
        AnvilUpdateEvent e = new AnvilUpdateEvent(left, right, name, baseCost);
        if (MinecraftForge.EVENT_BUS.post(e)) return false;
        if (e.getOutput().isEmpty()) return true;
        outputSlot.accept(e.getOutput());
        container.setMaximumCost(e.getCost());
        container.repairItemCountCost = e.getMaterialCost();
        return false;
    }
}
