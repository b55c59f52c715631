/*
 * After every LivingEntity hurt call returns, consumes two pending values that DamageHandler
 * leaves in shared holders. A pending last-damage amount is written into the entity's last-damage
 * field through reflection, and a pending heal is applied only when hurt returned true. Both
 * holders are reset after use (to -1 and 0), so a value left for one hurt call is not picked up by
 * the next.
 */
package com.yourname.damageoverhaul.mixin;

import com.yourname.damageoverhaul.event.DamageHandler;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class MixinLivingEntityLastDamage {

    private static Field lastDamageField = null;
    private static boolean lastDamageFieldInit = false;

    @Inject(method = "hurt", at = @At("RETURN"))
    private void damageoverhaul$fixLastDamage(DamageSource source, float amount,
                                               CallbackInfoReturnable<Boolean> cir) {
        // -- 用调整后的伤害覆盖 lastDamage --
        float adjustedDamage = DamageHandler.PENDING_LAST_DAMAGE.get();
        // A negative value marks "nothing pending", so an adjusted damage of 0 is still written.
        if (adjustedDamage >= 0) {
            // The field lookup runs once and its result, null included, is cached in the static
            // fields and not retried.
            if (!lastDamageFieldInit) {
                lastDamageField = findLastDamageField();
                lastDamageFieldInit = true;
                if (lastDamageField != null) {
                    lastDamageField.setAccessible(true);
                }
            }
            if (lastDamageField != null) {
                try { lastDamageField.setFloat((LivingEntity)(Object)this, adjustedDamage); }
                catch (Exception ignored) {}
            }
            DamageHandler.PENDING_LAST_DAMAGE.set(-1f);
        }

        // -- 待处理的治疗：仅在 hurt 成功（返回 true）时生效 --
        float heal = DamageHandler.PENDING_HEALING.get();
        // The heal is cleared even when hurt returned false, so a rejected hit drops its heal
        // instead of passing it to a later hit.
        if (heal > 0f) {
            DamageHandler.PENDING_HEALING.set(0f);
            if (Boolean.TRUE.equals(cir.getReturnValue())) {
                ((LivingEntity)(Object)this).m_5634_(heal);
            }
        }
    }

    private static Field findLastDamageField() {
        // Tries the two listed names in order before scanning every declared field.
        for (String name : new String[]{"lastHurt", "f_20898_"}) {
            try { return LivingEntity.class.getDeclaredField(name); }
            catch (NoSuchFieldException ignored) {}
        }
        // 回退：取第一个非静态 float 字段
        for (Field f : LivingEntity.class.getDeclaredFields()) {
            if (f.getType() == float.class && !f.getName().equals("invulnerableTime")
                    && !Modifier.isStatic(f.getModifiers())) {
                return f;
            }
        }
        return null;
    }
}
