// Stand-in for Minecraft's MobEffect: only the members this mod calls or overrides.
package net.minecraft.world.effect;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class MobEffect {
    protected MobEffect(MobEffectCategory category, int color) {
    }

    /** applyEffectTick: what the effect does on a tick where {@link #m_6584_} says so. */
    public void m_6742_(LivingEntity entity, int amplifier) {
    }

    /** isDurationEffectTick: whether the effect acts on this tick (none of the stand-in's own effects do). */
    public boolean m_6584_(int duration, int amplifier) {
        return false;
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.MOB_EFFECT.m_7981_(this);
        return id == null ? super.toString() : id.toString();
    }
}
