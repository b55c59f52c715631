/*
 * While a mob's persistent data holds a stun end tick later than the level's current time, its
 * server AI step is cancelled at the start after its movement inputs are cleared. Once that time
 * is reached, the key is removed and the AI runs again.
 */
package com.yourname.damageoverhaul.mixin;

import com.yourname.damageoverhaul.event.ImpactEffectHandler;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 眩晕期间跳过生物 AI：直到持久数据中的结束 tick 之前停止移动与跳跃。
 */
@Mixin(Mob.class)
public abstract class MixinMobStunAI {

    @Inject(method = "serverAiStep", at = @At("HEAD"), cancellable = true)
    private void damageoverhaul$stunAI(CallbackInfo ci) {
        Mob mob = (Mob)(Object)this;
        CompoundTag tag = mob.getPersistentData();
        if (!tag.m_128441_(ImpactEffectHandler.STUN_END_TICK_KEY)) return;
        long endTick = tag.m_128454_(ImpactEffectHandler.STUN_END_TICK_KEY);
        // Reaching the end tick exactly already ends the stun, so no stunned step happens on that
        // tick.
        if (mob.m_9236_().m_46467_() >= endTick) {
            tag.m_128473_(ImpactEffectHandler.STUN_END_TICK_KEY);
            return;
        }
        mob.m_21570_(0);
        mob.m_21564_(0);
        mob.m_6862_(false);
        ci.cancel();
    }
}
