// Stand-in for Curios' CuriosApi: only the members this mod calls, over a per-entity list of worn
// curio stacks that the game fills with equip (players always have an inventory, other
// entities once something is equipped on them).
package top.theillusivec4.curios.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.LazyOptional;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.util.ICuriosHelper;

/**
 * Keeps each entity's worn stacks in a weakly keyed map, locked on that map. equip appends to a
 * slot's list after asking an ICurioItem's canEquip, passing the index the stack would take.
 * findCurios, reached directly or through the helper, scans slots in first-use order and reports
 * each matching stack with its slot name and index.
 */
public final class CuriosApi {
    private static final Map<LivingEntity, WornCurios> INVENTORIES = Collections.synchronizedMap(new WeakHashMap<>());

    private static final ICuriosHelper HELPER = (entity, filter) ->
            getCuriosInventory(entity).resolve().map(inv -> inv.findCurios(filter)).orElse(List.of());

    public static LazyOptional<ICuriosItemHandler> getCuriosInventory(LivingEntity livingEntity) {
        WornCurios inventory = inventory(livingEntity, livingEntity instanceof Player);
        return inventory == null ? LazyOptional.empty() : LazyOptional.of(() -> inventory);
    }

    @Deprecated
    public static ICuriosHelper getCuriosHelper() {
        return HELPER;
    }

    /**
     * Game side: wears {@code stack} in the next index of slot {@code identifier}. A curio item
     * that refuses (ICurioItem.canEquip) is not worn. Returns whether it was worn.
     */
    public static boolean equip(LivingEntity entity, String identifier, ItemStack stack) {
        WornCurios inventory = inventory(entity, true);
        synchronized (inventory) {
            List<ItemStack> stacks = inventory.slots.computeIfAbsent(identifier, k -> new ArrayList<>());
            SlotContext context = new SlotContext(identifier, entity, stacks.size(), false, true);
            if (stack.m_41720_() instanceof ICurioItem curio && !curio.canEquip(context, stack)) {
                return false;
            }
            stacks.add(stack);
            return true;
        }
    }

    private static WornCurios inventory(LivingEntity entity, boolean create) {
        synchronized (INVENTORIES) {
            WornCurios inventory = INVENTORIES.get(entity);
            if (inventory == null && create) {
                inventory = new WornCurios(entity);
                INVENTORIES.put(entity, inventory);
            }
            return inventory;
        }
    }

    private static final class WornCurios implements ICuriosItemHandler {
        private final LivingEntity wearer;
        private final Map<String, List<ItemStack>> slots = new LinkedHashMap<>();

        private WornCurios(LivingEntity wearer) {
            this.wearer = wearer;
        }

        @Override
        public synchronized List<SlotResult> findCurios(Predicate<ItemStack> filter) {
            List<SlotResult> found = new ArrayList<>();
            for (Map.Entry<String, List<ItemStack>> slot : slots.entrySet()) {
                List<ItemStack> stacks = slot.getValue();
                for (int i = 0; i < stacks.size(); i++) {
                    ItemStack stack = stacks.get(i);
                    if (filter.test(stack)) {
                        found.add(new SlotResult(new SlotContext(slot.getKey(), wearer, i, false, true), stack));
                    }
                }
            }
            return found;
        }
    }
}
