// Stand-in for Curios' ICuriosHelper: only the members this mod calls.
package top.theillusivec4.curios.api.type.util;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.SlotResult;

public interface ICuriosHelper {
    List<SlotResult> findCurios(LivingEntity livingEntity, Predicate<ItemStack> filter);
}
