// Stand-in for Minecraft's ThrowableItemProjectile: only the members this mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class ThrowableItemProjectile extends ThrowableProjectile {
    private ItemStack item = ItemStack.EMPTY;

    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, LivingEntity shooter, Level level) {
        super(type, shooter, level);
    }

    /** Keeps a one-item copy of the thrown stack when it differs from the default item or has NBT (vanilla). */
    public void setItem(ItemStack stack) {
        if (!stack.is(getDefaultItem()) || stack.hasTag()) {
            ItemStack copy = stack.m_41777_();
            copy.setCount(1);
            // Kept in a plain field, where vanilla keeps it in synced entity data.
            item = copy;
        }
    }

    protected abstract Item getDefaultItem();

    public ItemStack getItem() {
        return item.m_41619_() ? new ItemStack(getDefaultItem()) : item;
    }
}
