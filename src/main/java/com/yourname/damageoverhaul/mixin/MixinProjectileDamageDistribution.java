/*
 * Adds to every Projectile a custom damage distribution map, read and written through the two
 * added accessors.
 */
package com.yourname.damageoverhaul.mixin;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.projectile.Projectile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * 让投射物携带一份自定义的伤害分布；为空或 null 时不覆盖。
 */
@Mixin(Projectile.class)
public abstract class MixinProjectileDamageDistribution {

    @Unique
    private Map<String, Float> damageoverhaul$damageDistributionOverride;

    @Unique
    public Map<String, Float> damageoverhaul$getDamageDistributionOverride() {
        return this.damageoverhaul$damageDistributionOverride;
    }

    @Unique
    public void damageoverhaul$setDamageDistributionOverride(Map<String, Float> distribution) {
        if (distribution != null && !distribution.isEmpty()) {
            // Keeps its own copy, so later edits to the caller's map do not reach the projectile;
            // an empty map is stored as null, so readers need only test for null.
            this.damageoverhaul$damageDistributionOverride = new HashMap<>(distribution);
        } else {
            this.damageoverhaul$damageDistributionOverride = null;
        }
    }
}
