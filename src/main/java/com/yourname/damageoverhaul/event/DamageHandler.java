/*
 * Splits each hit on a living entity into per-type parts and rebuilds the damage from them.
 * onLivingAttack runs first and records in a thread-local whether the hit lands inside the
 * invulnerability window. onLivingHurt then picks a distribution through resolveDistribution
 * (projectile override, launching weapon, held weapon, unarmed entry, block or mapped source),
 * scales each part by attacker bonuses, target resistances and deflection, and writes the sum back
 * to the event. Negative parts become healing, which is left with the adjusted last damage in
 * PENDING_HEALING and PENDING_LAST_DAMAGE. onEntityJoinLevel gives new projectiles a distribution
 * override from their item's data and enchantments, or swaps them for a mapped entity type.
 */
package com.yourname.damageoverhaul.event;

import com.yourname.damageoverhaul.DamageOverhaulMod;
import com.yourname.damageoverhaul.config.ConfigLoader;
import com.yourname.damageoverhaul.integration.MoreAttributesBridge;
import com.yourname.damageoverhaul.item.DynamicCharmItem;
import com.yourname.damageoverhaul.registry.ModComponents;
import com.yourname.damageoverhaul.registry.ModEnchantments;
import com.yourname.damageoverhaul.registry.ModMobEffects;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;

/**
 * 伤害拆分核心：按类型分布拆分每次受击伤害，依次计算攻击方加成、目标抗性、弹开与治疗。
 * 投射物进入世界时按物品设置分布覆盖，或按映射替换为其他实体。
 */
public class DamageHandler {

    /** 调整后的伤害：由 mixin 在 hurt 返回后写入 lastDamage（-1 表示无） */
    public static final ThreadLocal<Float> PENDING_LAST_DAMAGE = ThreadLocal.withInitial(() -> -1f);
    /** 抗性超过 100% 转化的治疗量：由 mixin 在 hurt 成功后施加 */
    public static final ThreadLocal<Float> PENDING_HEALING = ThreadLocal.withInitial(() -> 0f);
    /** hurt 开始时处于无敌帧窗口内的目标当时的 lastHurt（-1 表示不在窗口内）：窗口内游戏只传入超出 lastHurt 的部分 */
    private static final ThreadLocal<Float> WINDOW_LAST_HURT = ThreadLocal.withInitial(() -> -1f);

    /**
     * Both tags are built by damageTag in the minecraft namespace. The first decides whether a hit
     * is exempt from the window check in onLivingAttack; the second keeps fall damage off the
     * block lookup in resolveDistribution.
     */
    private static final TagKey<DamageType> BYPASSES_COOLDOWN = damageTag("bypasses_cooldown");
    private static final TagKey<DamageType> IS_FALL = damageTag("is_fall");

    public DamageHandler() {}

    // ==================== 受击 ====================

    /** 与原版 hurt 相同的条件判断本次受击是否落在无敌帧窗口内，并记下窗口内的 lastHurt。 */
    @SubscribeEvent
    public void onLivingAttack(LivingAttackEvent event) {
        LivingEntity target = event.getEntity();
        // In the window only when invulnerableTime is above 10 and the source is not in
        // BYPASSES_COOLDOWN; e.g. invulnerableTime 15 with an ordinary source gives true, and 10
        // gives false.
        boolean inWindow = target.invulnerableTime > 10 && !event.getSource().m_269533_(BYPASSES_COOLDOWN);
        // Written on every attack event, -1 included, so a value left by an earlier hit on this
        // thread is replaced before onLivingHurt reads it.
        WINDOW_LAST_HURT.set(inWindow ? lastHurt(target) : -1f);
    }

    @SubscribeEvent
    public void onLivingHurt(LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        if (target.m_9236_().m_5776_()) return;
        float amount = event.getAmount();
        // Zero or negative amounts pass through unchanged, and this call then sets neither pending
        // thread-local.
        if (amount <= 0) return;
        DamageSource source = event.getSource();
        LivingEntity attacker = source.getEntity() instanceof LivingEntity le ? le : null;

        // 1. 伤害分布
        Map<String, Float> dist = resolveDistribution(target, source, attacker);
        // A null from resolveDistribution falls back to the source's mapped distribution, which
        // may itself be null.
        if (dist == null) dist = ConfigLoader.getMappedDamageDistribution(source);
        // 2. 各类型分量
        Map<String, Float> parts = new LinkedHashMap<>();
        if (dist != null) {
            for (Map.Entry<String, Float> e : dist.entrySet()) {
                // Each share is a fraction of the raw amount; e.g. 6 damage with {fire: 0.5,
                // slashing: 0.5} gives fire 3 and slashing 3. Null, zero and negative shares are
                // dropped, and shares need not sum to 1.
                if (e.getValue() != null && e.getValue() > 0) parts.put(e.getKey(), amount * e.getValue());
            }
        }
        // With no positive share the amount the game computed is kept as it is.
        if (parts.isEmpty()) return;
        // From here on only the values of these keys are rewritten, so a bonus for a type outside
        // the hit, such as a lightning flat on a fire/slashing hit, is never applied.
        Set<String> types = new LinkedHashSet<>(parts.keySet());

        // 3. 攻击方加成
        if (attacker != null) {
            // Potion-effect modifiers apply to any living attacker; charm bonuses, charm flats and
            // weapon corrections only to players.
            Map<String, Float> effectMod = ModMobEffects.getTypeDamageModifier(attacker);
            Map<String, Float> charmBonus = Collections.emptyMap();
            Map<String, Float> charmFlat = Collections.emptyMap();
            Map<String, Float> corrections = Collections.emptyMap();
            if (attacker instanceof Player player) {
                charmBonus = CharmEffectHandler.getAttackBonuses(player, types);
                charmFlat = ownCharmFlat(player, true);
                ResourceLocation weaponId = itemId(player.m_21205_());
                // Weapon corrections need scaling reported active and a non-empty main-hand stack;
                // otherwise corrections stays empty.
                if (MoreAttributesBridge.isScalingActive() && weaponId != null) {
                    corrections = ConfigLoader.computeCorrections(
                            ConfigLoader.getWeaponScalingRow(weaponId.toString()),
                            MoreAttributesBridge.getEffectivePoints(player));
                }
            }
            // 攻击乘区（见 weapon_scaling/_meta.json 说明）：类型伤害×(1+饰品增伤+药水增伤+武器补正)，再加饰品固定值
            for (String t : types) {
                // The three percentages add before multiplying; e.g. fire 3 with charm 0.5, effect
                // 0.2 and correction 0 gives 3 × 1.7 = 5.1, then a flat of 2 gives 7.1. A sum
                // below −1 makes mult negative and the part negative, which step 6 turns into
                // healing.
                float mult = 1 + charmBonus.getOrDefault(t, 0f) + effectMod.getOrDefault(t, 0f) + corrections.getOrDefault(t, 0f);
                parts.put(t, parts.get(t) * mult + charmFlat.getOrDefault(t, 0f));
            }
        }

        // 4. 目标抗性：实体+护甲表+附魔+药水（百分比求和）× 各件护甲补正连乘 × 饰品抗性，再减饰品固定值
        Map<String, Float> resist = new HashMap<>();
        Map<String, Float> armorScaling = new HashMap<>();
        ResourceLocation targetId = BuiltInRegistries.f_256780_.m_7981_(target.getType());
        ConfigLoader.EntityResistance er = targetId != null ? ConfigLoader.getResistance(targetId) : null;
        // Entity resistances start the percentage sum; armor table entries, protection
        // enchantments and effect modifiers are merged into the same map, all in percent.
        if (er != null) addAll(resist, er.modifiers);
        Player defender = target instanceof Player p ? p : null;
        // Points are read once per hit and only for player targets with scaling active; with null
        // points the armor correction step is skipped for every piece.
        Map<String, Integer> points = defender != null && MoreAttributesBridge.isScalingActive()
                ? MoreAttributesBridge.getEffectivePoints(defender) : null;
        for (ItemStack armor : target.getArmorSlots()) {
            // Empty slots and items with no registry id add nothing.
            if (armor.m_41619_()) continue;
            ResourceLocation armorId = itemId(armor);
            if (armorId == null) continue;
            ConfigLoader.ArmorResistance ar = ConfigLoader.getArmorResistance(armorId);
            if (ar != null) addAll(resist, ar.resistances);
            Map<Enchantment, Integer> enchants = EnchantmentHelper.m_44831_(armor);
            for (var encEntry : ModEnchantments.PROTECTION_ENCHANTMENTS.entrySet()) {
                ModEnchantments.DamageTypeProtectionEnchantment ench = encEntry.getValue().orElse(null);
                if (ench == null) continue;
                int level = enchants.getOrDefault(ench, 0);
                if (level <= 0) continue;
                // Each protection enchantment adds getResistancePerLevel × level percentage points
                // to its type; e.g. 4 per level at level 3 adds 12, and the same enchantment on
                // several pieces adds again for each.
                resist.merge(encEntry.getKey(), ench.getResistancePerLevel() * level, Float::sum);
                debug("[Enchant] {} 护甲 {} protect_{} Lv{} +{}%", targetId, armorId,
                        encEntry.getKey(), level, ench.getResistancePerLevel() * level);
            }
            if (points != null) {
                // Each piece's correction c becomes a factor 1 − c, multiplied across pieces; e.g.
                // 0.1 on two pieces gives 0.9 × 0.9 = 0.81 on that type, so corrections compound
                // rather than add.
                ConfigLoader.computeCorrections(ConfigLoader.getArmorScalingRow(armorId.toString()), points)
                        .forEach((t, c) -> armorScaling.merge(t, 1 - c, (a, b) -> a * b));
            }
        }
        addAll(resist, ModMobEffects.getTypeResistanceModifier(target));
        Map<String, Float> charmResist = Collections.emptyMap();
        Map<String, Float> defenseFlat = Collections.emptyMap();
        if (defender != null) {
            // Charm resistances are fractions, unlike the percent values in resist.
            charmResist = CharmEffectHandler.getDefenseResistances(defender, types);
            defenseFlat = ownCharmFlat(defender, false);
        }
        for (String t : types) {
            // Percent resistance is divided by 100 while the charm value is already a fraction;
            // e.g. fire 4.5 with 20% resistance, no armor factor and a 0.25 charm gives 4.5 × 0.8
            // × 0.75 = 2.7. Resistance above 100 makes v negative.
            float v = parts.get(t) * (1 - resist.getOrDefault(t, 0f) / 100f)
                    * armorScaling.getOrDefault(t, 1f) * (1 - charmResist.getOrDefault(t, 0f));
            float flat = defenseFlat.getOrDefault(t, 0f);
            // The flat reduction only touches positive parts and stops at zero, so it can cancel a
            // part but never turn it into healing; negative parts keep their full value.
            if (v > 0) v = Math.max(0f, v - flat);
            parts.put(t, v);
        }

        // 5. 弹开：Y = 护甲值 / 分量，Y >= X 时以 (X / Y) * Z 的概率完全免疫该类型
        if (ConfigLoader.isDeflectionEnabled()) {
            float x = ConfigLoader.getDeflectionX();
            float z = ConfigLoader.getDeflectionZ();
            float armorValue = target.getArmorValue();
            for (String t : types) {
                float part = parts.get(t);
                // Zero and negative parts and types not marked for deflection are skipped, so
                // healing parts are never deflected.
                if (part <= 0 || !ConfigLoader.isDeflectionAffected(t)) continue;
                // Y compares armor with the part's size; e.g. armor 20 against a part of 2 gives Y
                // = 10, and with X = 5 and Z = 0.5 the chance is (5 / 10) × 0.5 = 0.25. At Y = X
                // the chance equals Z and it falls as Y grows.
                float y = armorValue / part;
                if (y < x) continue;
                float chance = (x / y) * z;
                // One roll per type, so several types of the same hit can each be deflected or
                // not.
                if (target.getRandom().nextFloat() < chance) {
                    parts.put(t, 0f);
                    debug("[DamageCalc] {} 弹开 {} 伤害 {}（Y={}, 概率={}）", targetId, t, part, y, chance);
                }
            }
        }

        // 6. 负分量转治疗，其余求和
        float total = 0f;
        float healing = 0f;
        for (float v : parts.values()) {
            // Negative parts add their size to healing instead of lowering total; e.g. fire −2 and
            // slashing 3 deal 3 and heal 2.
            if (v < 0) healing -= v;
            else total += v;
        }
        // Total can be 0 when every part was resisted, deflected or turned into healing.
        event.setAmount(total);
        // 无敌帧窗口内：调整后的 lastHurt = 之前（调整后）的 lastHurt + 调整后的超出量
        float windowLastHurt = WINDOW_LAST_HURT.get();
        // Inside the window the game passes only the excess above lastHurt, so the stored value is
        // the window's lastHurt plus this adjusted total; e.g. lastHurt 4 and an adjusted 1.5 give
        // 5.5. Outside it the total alone is stored.
        PENDING_LAST_DAMAGE.set(windowLastHurt >= 0 ? windowLastHurt + total : total);
        // PENDING_HEALING is only written when there is something to heal.
        if (healing > 0) PENDING_HEALING.set(healing);
        if (ConfigLoader.isDebugLogging()) {
            debug("[DamageCalc] {} 受到 {}：原始={} 分布={} 抗性={} 分量={} 最终={} 治疗={}",
                    targetId, source.m_269150_().m_203543_().map(k -> k.m_135782_()).orElse(null),
                    amount, dist, resist, parts, total, healing);
        }

        // 7. 冲击 / 硬直
        if (attacker != null) ImpactEffectHandler.checkImpact(target, source);
    }

    /** 按直接实体（投射物）→ 攻击者（武器/徒手）→ 方块/伤害类型映射 取伤害分布；摔落不算方块伤害。 */
    private static Map<String, Float> resolveDistribution(LivingEntity target, DamageSource source, LivingEntity attacker) {
        // An override set on the projectile wins over the launching weapon and every configured
        // distribution.
        if (source.getDirectEntity() instanceof Projectile projectile) {
            ResourceLocation projId = BuiltInRegistries.f_256780_.m_7981_(projectile.getType());
            Map<String, Float> override = getOverride(projectile);
            if (override != null) {
                debug("[Ranged] {} 使用投射物分布覆盖 {}", projId, override);
                return override;
            }
            // 发射武器：射手手持的远程武器，主手优先，否则副手
            ItemStack weapon = attacker == null ? ItemStack.EMPTY
                    : attacker.m_21205_().m_41720_() instanceof ProjectileWeaponItem ? attacker.m_21205_() : attacker.m_21206_();
            // The weapon is used only when the projectile's ranged source is "weapon" and the
            // chosen stack is a ProjectileWeaponItem; the off hand is chosen whenever the main
            // hand is not one, so a bow in neither hand ends here.
            if ("weapon".equals(ConfigLoader.getRangedDamageSourceForProjectile(projId))
                    && weapon.m_41720_() instanceof ProjectileWeaponItem) {
                ResourceLocation weaponId = itemId(weapon);
                // An unconfigured launcher is learned when auto-learning is on; weaponDistribution
                // is still asked and can return null, which falls through to the projectile's own
                // distribution.
                if (weaponId != null && ConfigLoader.getWeaponDistribution(weaponId) == null
                        && ConfigLoader.isAutoLearnRangedWeapons()) {
                    ConfigLoader.addLearnedWeapon(weaponId);
                }
                Map<String, Float> weaponDist = weaponDistribution(weapon);
                if (weaponDist != null) {
                    debug("[Ranged] {} 使用武器 {} 的分布 {}", projId, weaponId, weaponDist);
                    return weaponDist;
                }
            }
            Map<String, Float> projDist = ConfigLoader.getProjectileDistribution(projId);
            debug("[Ranged] {} 使用投射物分布 {}", projId, projDist);
            // May be null, in which case onLivingHurt uses the mapped distribution of the source.
            return projDist;
        }
        if (attacker != null) {
            ItemStack weapon = attacker.m_21205_();
            // Any held item takes the weapon path even when that returns null; the unarmed table
            // is read only with an empty main hand.
            if (!weapon.m_41619_()) return weaponDistribution(weapon);
            ResourceLocation attackerId = BuiltInRegistries.f_256780_.m_7981_(attacker.getType());
            ConfigLoader.WeaponDistribution unarmed = attackerId != null ? ConfigLoader.getUnarmedDistribution(attackerId) : null;
            return unarmed != null ? unarmed.damageDistribution : null;
        }
        // A causing entity that is not a LivingEntity, or any fall, goes to the mapped
        // distribution; only entity-less, non-fall damage looks at blocks.
        if (source.getEntity() != null || source.m_269533_(IS_FALL)) return ConfigLoader.getMappedDamageDistribution(source);
        return blockDistribution(target, source);
    }

    /** 武器分布：物品 NBT 分布优先，否则查配置；再叠加 strike_<type> 附魔（与 tooltip 一致）。 */
    private static Map<String, Float> weaponDistribution(ItemStack stack) {
        // Distribution stored on the stack comes first; a null or empty one falls back to the
        // config entry for the item id.
        Map<String, Float> base = ModComponents.getDamageDistribution(stack);
        ResourceLocation id = itemId(stack);
        if ((base == null || base.isEmpty()) && id != null) {
            ConfigLoader.WeaponDistribution wd = ConfigLoader.getWeaponDistribution(id);
            if (wd != null) base = wd.damageDistribution;
        }
        if (base == null || base.isEmpty()) return null;
        // A copy, so strike bonuses never write into the stack's or the config's map.
        Map<String, Float> dist = new LinkedHashMap<>(base);
        Map<Enchantment, Integer> enchants = EnchantmentHelper.m_44831_(stack);
        for (var encEntry : ModEnchantments.STRIKE_ENCHANTMENTS.entrySet()) {
            ModEnchantments.DamageTypeStrikeEnchantment ench = encEntry.getValue().orElse(null);
            if (ench == null) continue;
            int level = enchants.getOrDefault(ench, 0);
            if (level <= 0) continue;
            float bonus = ench.getRatioPerLevel() * level;
            // Bonuses add to a type's share; e.g. base {slashing: 1} with a fire strike at 0.1 per
            // level, level 2, gives {slashing: 1, fire: 0.2}, and the hit totals 120% of the raw
            // amount.
            dist.merge(encEntry.getKey(), bonus, Float::sum);
            debug("[Enchant] {} strike_{} Lv{} 占比 +{}", id, encEntry.getKey(), level, bonus);
        }
        return dist;
    }

    /**
     * 无来源实体：碰撞箱所占格子中的第一个非空气方块（与游戏查找 entityInside 方块相同），
     * 没有时取脚下方块的分布；未知方块自动学习。
     */
    private static Map<String, Float> blockDistribution(LivingEntity target, DamageSource source) {
        Level level = target.m_9236_();
        // Shrinking by 1e-7 keeps a face lying exactly on a block edge from reaching the next
        // block; e.g. maxX 1.0 becomes 0.9999999, floors to 0, and column 1 is not scanned.
        BlockState state = insideBlock(level, target.getBoundingBox().inflate(-1.0E-7));
        // The block below the entity's position is used only when every scanned cell is air.
        if (state == null) state = level.getBlockState(target.blockPosition().below());
        if (!state.isAir()) {
            ResourceLocation blockId = BuiltInRegistries.BLOCK.m_7981_(state.getBlock());
            ConfigLoader.BlockDistEntry entry = ConfigLoader.getBlockDistEntry(blockId);
            // A newly learned block is read back; if addLearnedBlock returns false the entry stays
            // null and the default mapping is used.
            if (entry == null && ConfigLoader.isAutoLearnBlockDamage() && ConfigLoader.addLearnedBlock(blockId)) {
                entry = ConfigLoader.getBlockDistEntry(blockId);
            }
            // An entry marked useDefault, or none at all, also falls to the mapped distribution.
            if (entry != null && !entry.useDefault) {
                debug("[BlockDist] 方块 {} 使用自身分布 {}", blockId, entry.damageDistribution);
                return entry.damageDistribution;
            }
            debug("[BlockDist] 方块 {} 走默认映射", blockId);
        }
        return ConfigLoader.getMappedDamageDistribution(source);
    }

    /**
     * Walks x, then y, then z from the minimum corner and returns the first non-air state, so the
     * lowest x column is checked before any height; null when every cell is air.
     */
    private static BlockState insideBlock(Level level, AABB box) {
        for (int x = (int) Math.floor(box.minX); x <= (int) Math.floor(box.maxX); x++) {
            for (int y = (int) Math.floor(box.minY); y <= (int) Math.floor(box.maxY); y++) {
                for (int z = (int) Math.floor(box.minZ); z <= (int) Math.floor(box.maxZ); z++) {
                    BlockState state = level.getBlockState(new BlockPos(x, y, z));
                    if (!state.isAir()) return state;
                }
            }
        }
        return null;
    }

    // ==================== 投射物进入世界 ====================

    @SubscribeEvent
    public void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof Projectile projectile)) return;
        // Only ThrowableItemProjectile and AbstractArrow yield a stack; other projectiles return
        // here untouched.
        ItemStack stack = projectileItem(projectile);
        if (stack == null || stack.m_41619_()) return;
        ResourceLocation itemId = itemId(stack);
        if (itemId == null) return;
        ResourceLocation projId = BuiltInRegistries.f_256780_.m_7981_(projectile.getType());

        // 物品 NBT 分布 / projectile_strike 附魔 → 投射物分布覆盖
        Map<String, Float> nbtDist = ModComponents.getDamageDistribution(stack);
        Map<String, Float> bonus = new LinkedHashMap<>();
        Map<Enchantment, Integer> enchants = EnchantmentHelper.m_44831_(stack);
        Map<String, Float> bonusCfg = ConfigLoader.getProjectileStrikeBonusLevels();
        for (var encEntry : ModEnchantments.PROJECTILE_STRIKE_ENCHANTMENTS.entrySet()) {
            ModEnchantments.DamageTypeProjectileStrikeEnchantment ench = encEntry.getValue().orElse(null);
            if (ench == null) continue;
            int level = enchants.getOrDefault(ench, 0);
            if (level <= 0) continue;
            // The bonus is keyed by the level as a string in the configured table; e.g. level 2
            // reads key "2", and a missing or non-positive entry adds nothing.
            Float b = bonusCfg.get(Integer.toString(level));
            if (b == null || b <= 0) continue;
            bonus.merge(encEntry.getKey(), b, Float::sum);
        }
        // An override is set only when the stack carries a distribution or some enchantment gave a
        // bonus.
        if (nbtDist != null || !bonus.isEmpty()) {
            Map<String, Float> base = nbtDist;
            if (base == null) {
                ResourceLocation mapped = ConfigLoader.getProjectileEntityForItem(itemId);
                // Without stack data, the base is the distribution of the entity type the item
                // maps to, or else of the projectile's own type.
                base = ConfigLoader.getProjectileDistribution(mapped != null ? mapped : projId);
            }
            // With no base, enchantment bonuses alone never form a distribution.
            if (base != null && !base.isEmpty()) {
                Map<String, Float> dist = new LinkedHashMap<>(base);
                bonus.forEach((k, v) -> dist.merge(k, v, Float::sum));
                setOverride(projectile, dist);
                debug("[ProjectileVariant] {}（物品 {}）分布覆盖 {}，附魔加成 {}", projId, itemId, dist, bonus);
            }
        }

        // replace_entity：替换为映射的实体
        ConfigLoader.ProjectileItemMapping mapping = ConfigLoader.getProjectileMappingForItem(itemId);
        // Replacement needs a mapping with replaceEntity on and a target id that differs from the
        // spawning type.
        if (mapping == null || !mapping.replaceEntity || mapping.entityId == null || mapping.entityId.equals(projId)) return;
        // An id missing from the entity registry leaves the original projectile in place.
        if (!BuiltInRegistries.f_256780_.m_7804_(mapping.entityId)) return;
        EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(mapping.entityId);
        Entity replacement = type.m_20615_(event.getLevel());
        if (replacement == null) return;
        // A created entity that is not a Projectile is passed to m_146870_ and not added, unless
        // dangerous replacement is allowed.
        if (!(replacement instanceof Projectile) && !ConfigLoader.isAllowDangerousReplace()) {
            replacement.m_146870_();
            debug("[ProjectileVariant] {} 不是投射物且未允许危险替换，跳过", mapping.entityId);
            return;
        }
        // Position and motion come from the original before it is cancelled.
        replacement.setPos(projectile.position());
        Vec3 motion = projectile.m_20184_();
        replacement.m_20334_(motion.x, motion.y, motion.z);
        if (replacement instanceof Projectile newProjectile) {
            newProjectile.setOwner(projectile.getOwner());
            // The override, including one just set above, is carried to the new projectile along
            // with the owner.
            setOverride(newProjectile, getOverride(projectile));
        }
        // Cancelling keeps the original out of the level; only the replacement is added.
        event.setCanceled(true);
        event.getLevel().addFreshEntity(replacement);
        debug("[ProjectileVariant] {}（物品 {}）替换为 {}", projId, itemId, mapping.entityId);
    }

    // ==================== 辅助 ====================

    /** 反射句柄：mixin 加到 Projectile 上的方法（不可直接引用 mixin 包）与 AbstractArrow 受保护的 getPickupItem。 */
    private static final class Reflect {
        /**
         * Resolved once when Reflect is first used; every lookup here is null when no name
         * matches, and every caller checks for null before invoking.
         */
        static final Method GET_OVERRIDE = find(Projectile.class, new Class<?>[0], "damageoverhaul$getDamageDistributionOverride");
        static final Method SET_OVERRIDE = find(Projectile.class, new Class<?>[]{Map.class}, "damageoverhaul$setDamageDistributionOverride");
        /**
         * Tries "getPickupItem" first, then "m_7941_".
         */
        static final Method PICKUP_ITEM = find(AbstractArrow.class, new Class<?>[0], "getPickupItem", "m_7941_");
        static final Field LAST_HURT = findField(LivingEntity.class, "lastHurt", "f_20898_");

        /**
         * A failure for one name, runtime exceptions included, moves on to the next; only the
         * first name appears in the warning.
         */
        private static Field findField(Class<?> owner, String... names) {
            for (String name : names) {
                try {
                    Field f = owner.getDeclaredField(name);
                    f.setAccessible(true);
                    return f;
                } catch (ReflectiveOperationException | RuntimeException ignored) {}
            }
            DamageOverhaulMod.LOGGER.warn("[DamageHandler] 找不到字段 {}.{}", owner.getName(), names[0]);
            return null;
        }

        /**
         * Same name-by-name search as findField, matching the given parameter types exactly.
         */
        private static Method find(Class<?> owner, Class<?>[] params, String... names) {
            for (String name : names) {
                try {
                    Method m = owner.getDeclaredMethod(name, params);
                    m.setAccessible(true);
                    return m;
                } catch (ReflectiveOperationException | RuntimeException ignored) {}
            }
            DamageOverhaulMod.LOGGER.warn("[DamageHandler] 找不到方法 {}.{}", owner.getName(), names[0]);
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Float> getOverride(Projectile projectile) {
        // Null here means "no override", so resolveDistribution goes on to the weapon and
        // projectile lookups.
        if (Reflect.GET_OVERRIDE == null) return null;
        try {
            return (Map<String, Float>) Reflect.GET_OVERRIDE.invoke(projectile);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /**
     * A failed call is logged and the projectile keeps whatever override it had.
     */
    private static void setOverride(Projectile projectile, Map<String, Float> dist) {
        if (Reflect.SET_OVERRIDE == null) return;
        try {
            Reflect.SET_OVERRIDE.invoke(projectile, dist);
        } catch (ReflectiveOperationException e) {
            DamageOverhaulMod.LOGGER.warn("[ProjectileVariant] 设置分布覆盖失败: {}", e.getMessage());
        }
    }

    /** 目标当前的 lastHurt（受保护字段） */
    private static float lastHurt(LivingEntity target) {
        // -1 also means "not in the window", so a failed read treats the hit as outside the
        // window.
        if (Reflect.LAST_HURT == null) return -1f;
        try {
            return Reflect.LAST_HURT.getFloat(target);
        } catch (ReflectiveOperationException e) {
            return -1f;
        }
    }

    /**
     * Null for any other projectile type or a failed reflective call; onEntityJoinLevel treats
     * null like an empty stack.
     */
    private static ItemStack projectileItem(Projectile projectile) {
        if (projectile instanceof ThrowableItemProjectile thrown) return thrown.getItem();
        if (projectile instanceof AbstractArrow && Reflect.PICKUP_ITEM != null) {
            try {
                return (ItemStack) Reflect.PICKUP_ITEM.invoke(projectile);
            } catch (ReflectiveOperationException e) {
                return null;
            }
        }
        return null;
    }

    /** 已佩戴的本模组护符按类型累加固定值：attack=true 取 attackDamageFlat，否则取 defenseResistanceFlat。 */
    private static Map<String, Float> ownCharmFlat(Player player, boolean attack) {
        // Flats of one damage type are summed across all worn DynamicCharmItem charms; zero flats
        // and charms without config add nothing.
        Map<String, Float> result = new HashMap<>();
        try {
            for (SlotResult r : CuriosApi.getCuriosHelper().findCurios(player,
                    s -> s.m_41720_() instanceof DynamicCharmItem)) {
                // Rechecks the type to bind the item and read its charmId.
                if (!(r.stack().m_41720_() instanceof DynamicCharmItem item)) continue;
                ConfigLoader.CharmConfig cfg = ConfigLoader.getCharmConfig(item.charmId);
                if (cfg == null) continue;
                float flat = attack ? cfg.attackDamageFlat : cfg.defenseResistanceFlat;
                if (flat != 0) result.merge(cfg.damageType, flat, Float::sum);
            }
        } catch (Throwable t) {
            DamageOverhaulMod.LOGGER.warn("[DamageCalc] 遍历 Curios 护符固定值失败: {}", t.getMessage());
        }
        return result;
    }

    private static TagKey<DamageType> damageTag(String name) {
        return TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("minecraft", name));
    }

    /**
     * Null for an empty stack, which callers use to skip config lookups.
     */
    private static ResourceLocation itemId(ItemStack stack) {
        return stack.m_41619_() ? null : BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
    }

    /**
     * A null map or null values are skipped; values for a repeated key are summed.
     */
    private static void addAll(Map<String, Float> into, Map<String, Float> from) {
        if (from == null) return;
        for (Map.Entry<String, Float> e : from.entrySet()) {
            if (e.getValue() != null) into.merge(e.getKey(), e.getValue(), Float::sum);
        }
    }

    /**
     * Arguments are still built by callers even when logging is off.
     */
    private static void debug(String msg, Object... args) {
        if (ConfigLoader.isDebugLogging()) DamageOverhaulMod.LOGGER.info(msg, args);
    }
}
