/*
 * Registers one stun effect and, for each damage type from
 * ModEnchantments.getInitialDamageTypes(), four effects named with the resist_, vulnerable_,
 * amplify_ and weaken_ prefixes. All of them go through one shared DeferredRegister, and each
 * kind's registry handles are kept in its own map keyed by damage type. The two getType*Modifier
 * methods check an entity against those maps and add up the configured per-level amounts into one
 * signed value per damage type. registerAll fills the maps and STUN, so it must run before
 * registerBus and before either modifier method; until it runs, both methods return empty maps.
 */
package com.yourname.damageoverhaul.registry;

import com.yourname.damageoverhaul.config.ConfigLoader;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModMobEffects {

    public static final DeferredRegister<MobEffect> MOB_EFFECTS =
        DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "damageoverhaul");

    /**
     * LinkedHashMap keeps iteration in the order getInitialDamageTypes() returned, so result maps
     * list types in that order too.
     */
    public static final Map<String, RegistryObject<DamageTypeMobEffect>> RESISTANCE_UP_EFFECTS   = new LinkedHashMap<>();
    public static final Map<String, RegistryObject<DamageTypeMobEffect>> RESISTANCE_DOWN_EFFECTS = new LinkedHashMap<>();
    public static final Map<String, RegistryObject<DamageTypeMobEffect>> DAMAGE_UP_EFFECTS      = new LinkedHashMap<>();
    public static final Map<String, RegistryObject<DamageTypeMobEffect>> DAMAGE_DOWN_EFFECTS    = new LinkedHashMap<>();

    /**
     * Null until registerAll runs.
     */
    public static RegistryObject<MobEffect> STUN;

    public static void registerAll() {
        STUN = MOB_EFFECTS.register("stun", StunEffect::new);

        for (String type : ModEnchantments.getInitialDamageTypes()) {
            RESISTANCE_UP_EFFECTS.put(type,  MOB_EFFECTS.register("resist_" + type,
                () -> new DamageTypeMobEffect(type, DamageTypeMobEffect.Kind.RESIST_UP)));
            RESISTANCE_DOWN_EFFECTS.put(type, MOB_EFFECTS.register("vulnerable_" + type,
                () -> new DamageTypeMobEffect(type, DamageTypeMobEffect.Kind.RESIST_DOWN)));
            DAMAGE_UP_EFFECTS.put(type,      MOB_EFFECTS.register("amplify_" + type,
                () -> new DamageTypeMobEffect(type, DamageTypeMobEffect.Kind.DAMAGE_UP)));
            DAMAGE_DOWN_EFFECTS.put(type,    MOB_EFFECTS.register("weaken_" + type,
                () -> new DamageTypeMobEffect(type, DamageTypeMobEffect.Kind.DAMAGE_DOWN)));
        }
    }

    public static void registerBus(IEventBus bus) {
        MOB_EFFECTS.register(bus);
    }

    public static class DamageTypeMobEffect extends MobEffect {
        public final String damageType;
        public final Kind kind;

        public enum Kind {
            RESIST_UP(MobEffectCategory.BENEFICIAL, 0x99453A),
            RESIST_DOWN(MobEffectCategory.HARMFUL, 0x484D48),
            DAMAGE_UP(MobEffectCategory.BENEFICIAL, 0x932423),
            DAMAGE_DOWN(MobEffectCategory.HARMFUL, 0x5A6C81);

            public final MobEffectCategory category;
            public final int color;
            Kind(MobEffectCategory c, int col) { this.category=c; this.color=col; }
        }

        protected DamageTypeMobEffect(String type, Kind kind) {
            // The kind alone decides the effect's category and color.
            super(kind.category, kind.color);
            this.damageType = type;
            this.kind = kind;
        }
    }

    /** 按伤害类型汇总药水效果的抗性百分比：抗性提升为正，抗性降低为负。 */
    public static Map<String, Float> getTypeResistanceModifier(LivingEntity entity) {
        // Returns an empty map when the entity is null or mob effects are turned off in the
        // config.
        if (entity == null || !ConfigLoader.isMobEffectsEnabled()) return Collections.emptyMap();
        // Created only when the first matching effect is found, so an entity with none of these
        // effects gets the shared empty map. Callers must not modify the returned map.
        Map<String, Float> total = null;
        for (var e : RESISTANCE_UP_EFFECTS.entrySet()) {
            MobEffectInstance inst = entity.m_21124_(e.getValue().get());
            if (inst == null) continue;
            ConfigLoader.MobEffectValues v = ConfigLoader.getMobEffectValues(e.getKey());
            // Types without configured values add nothing, even if the effect is present.
            if (v == null) continue;
            if (total == null) total = new LinkedHashMap<>();
            // The amount scales with m_19564_() + 1; for example, resistUpPerLevel 5 with
            // m_19564_() returning 1 gives 10.
            total.merge(e.getKey(), v.resistUpPerLevel * (inst.m_19564_() + 1), Float::sum);
        }
        for (var e : RESISTANCE_DOWN_EFFECTS.entrySet()) {
            MobEffectInstance inst = entity.m_21124_(e.getValue().get());
            if (inst == null) continue;
            ConfigLoader.MobEffectValues v = ConfigLoader.getMobEffectValues(e.getKey());
            if (v == null) continue;
            if (total == null) total = new LinkedHashMap<>();
            // Down effects subtract, and Float::sum nets them against the up value for the same
            // type. The 10 above plus a vulnerable effect with resistDownPerLevel 3 and m_19564_()
            // of 0 leaves 7.
            total.merge(e.getKey(), -v.resistDownPerLevel * (inst.m_19564_() + 1), Float::sum);
        }
        return total == null ? Collections.emptyMap() : total;
    }

    /** 按伤害类型汇总药水效果的伤害倍率：伤害增幅为正，伤害削弱为负。 */
    public static Map<String, Float> getTypeDamageModifier(LivingEntity entity) {
        // Same guard and lazy map as the resistance method.
        if (entity == null || !ConfigLoader.isMobEffectsEnabled()) return Collections.emptyMap();
        Map<String, Float> total = null;
        for (var e : DAMAGE_UP_EFFECTS.entrySet()) {
            MobEffectInstance inst = entity.m_21124_(e.getValue().get());
            if (inst == null) continue;
            ConfigLoader.MobEffectValues v = ConfigLoader.getMobEffectValues(e.getKey());
            if (v == null) continue;
            if (total == null) total = new LinkedHashMap<>();
            total.merge(e.getKey(), v.damageUpPerLevel * (inst.m_19564_() + 1), Float::sum);
        }
        for (var e : DAMAGE_DOWN_EFFECTS.entrySet()) {
            MobEffectInstance inst = entity.m_21124_(e.getValue().get());
            if (inst == null) continue;
            ConfigLoader.MobEffectValues v = ConfigLoader.getMobEffectValues(e.getKey());
            if (v == null) continue;
            if (total == null) total = new LinkedHashMap<>();
            // The netting works the same way. damageUpPerLevel 0.2 at m_19564_() 0 and
            // damageDownPerLevel 0.1 at m_19564_() 2 give 0.2 - 0.3, about -0.1 for that type.
            total.merge(e.getKey(), -v.damageDownPerLevel * (inst.m_19564_() + 1), Float::sum);
        }
        return total == null ? Collections.emptyMap() : total;
    }

    public static class StunEffect extends MobEffect {
        protected StunEffect() { super(MobEffectCategory.HARMFUL, 0x8B4513); }

        @Override
        public void m_6742_(LivingEntity entity, int amp) {
            Vec3 v = entity.m_20184_();
            // Sets the first and third components to zero and scales f_82480_ of the current
            // m_20184_ vector by 0.8, so repeated calls shrink that component geometrically.
            entity.m_20334_(0, v.f_82480_ * 0.8, 0);
        }

        @Override
        public boolean m_6584_(int duration, int amplifier) { return true; }
    }
}
