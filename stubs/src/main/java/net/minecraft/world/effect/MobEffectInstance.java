// Stand-in for Minecraft's MobEffectInstance: only the members this mod calls, plus tick for the game.
package net.minecraft.world.effect;

import net.minecraft.world.entity.LivingEntity;

public class MobEffectInstance {
    private final MobEffect effect;
    private int duration;
    private int amplifier;

    public MobEffectInstance(MobEffect effect, int duration) {
        this(effect, duration, 0);
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public MobEffect getEffect() {
        return effect;
    }

    /** getAmplifier */
    public int m_19564_() {
        return amplifier;
    }

    /**
     * Combines a newly applied instance of the same effect into this one (a higher amplifier wins,
     * an equal amplifier keeps the longer duration); answers whether this one changed.
     */
    public boolean update(MobEffectInstance other) {
        if (other.effect != effect) throw new IllegalArgumentException("This method should only be called for matching effects!");
        boolean changed = false;
        if (other.amplifier > amplifier) {
            amplifier = other.amplifier;
            duration = other.duration;
            changed = true;
        } else if (other.amplifier == amplifier && other.duration > duration) {
            duration = other.duration;
            changed = true;
        }
        return changed;
    }

    /**
     * One game tick: the effect acts when it says so, then the duration counts down; false once it
     * has run out. ({@code onExpire} is for hidden effects, which the stand-in does not keep.)
     */
    public boolean tick(LivingEntity entity, Runnable onExpire) {
        if (duration > 0) {
            if (effect.m_6584_(duration, amplifier)) effect.m_6742_(entity, amplifier);
            --duration;
        }
        return duration > 0;
    }

    @Override
    public String toString() {
        return effect + " x " + (amplifier + 1) + ", Duration: " + duration;
    }
}
