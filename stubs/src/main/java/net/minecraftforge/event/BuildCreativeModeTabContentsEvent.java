// Stand-in for Forge's BuildCreativeModeTabContentsEvent: posted on the mod bus with a tab's entries
// (ForgeHooks.onCreativeModeTabBuildContents), which listeners may add to or remove from.
package net.minecraftforge.event;

import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.MutableHashedLinkedMap;
import net.minecraftforge.eventbus.api.Event;

public class BuildCreativeModeTabContentsEvent extends Event {
    private final MutableHashedLinkedMap<ItemStack, CreativeModeTab.TabVisibility> entries;

    public BuildCreativeModeTabContentsEvent(MutableHashedLinkedMap<ItemStack, CreativeModeTab.TabVisibility> entries) {
        this.entries = entries;
    }

    public MutableHashedLinkedMap<ItemStack, CreativeModeTab.TabVisibility> getEntries() {
        return entries;
    }
}
