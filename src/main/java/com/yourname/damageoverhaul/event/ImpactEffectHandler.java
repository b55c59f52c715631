/*
 * Keeps a toughness pool for each entity. Guard-break values from configured weapons or unarmed
 * attackers wear the pool down. When it reaches zero, the target gets a push oriented to its own
 * facing and a stun stored in persistent NBT. checkImpact resolves guard-break and effect from
 * config, creates or rescales the shared TOUGHNESS_STATES entry and subtracts; on a break it runs
 * immunity, remapping, push and stun, then refills the pool. onLivingTick ends stuns, freezes
 * horizontal motion of stunned entities that are neither mobs nor players, rescales the pool when
 * equipment changes and regenerates it, and onLivingDeath drops the entry.
 */
package com.yourname.damageoverhaul.event;

import com.yourname.damageoverhaul.config.ConfigLoader;
import com.yourname.damageoverhaul.registry.ModMessages;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 处理受击时的硬直机制 + 护体（韧性）机制。
 *
 * <p>每个实体拥有护体值 = 基础韧性 + 穿戴护甲的韧性总和（玩家另加护符附加韧性）。
 * 被攻击时按武器/徒手的削韧值扣减；归零后触发方向性冲击并立刻进入硬直。
 *
 * <p>硬直期间：
 * <ul>
 *   <li>怪物：清目标 + 清寻路，阻止追击与攻击；</li>
 *   <li>玩家：通过自定义数据包通知客户端；</li>
 *   <li>其他生物：每 tick 清除水平速度，保留垂直速度（见 LivingTickEvent）。</li>
 * </ul>
 * <p>护体每 tick 恢复当前缺口的 1/40：玩家无延迟，怪物在被击后延迟 20 tick 才开始恢复。
 *
 * <p>movement 配置支持四轴：上下(upDown)、左右(leftRight)、前后(forwardBackward)、距离(distance)。
 */
@Mod.EventBusSubscriber(modid = "damageoverhaul")
public class ImpactEffectHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger("DamageOverhaul|Impact");

    /** 怪物护体恢复起始延迟（tick）：被击后暂不恢复 */
    private static final long REGEN_DELAY_TICKS = 20L;
    /** 恢复除数：每 tick 恢复（最大护体 - 当前值）/ REGEN_TICKS */
    private static final float REGEN_TICKS = 40.0f;

    /** 护体状态 */
    private static class ToughnessState {
        float current;          // 当前护体值
        long lastDamageTick;    // 最后一次受击的 tick
        float lastMax;          // 上次计算的最大护体（用于检测变化）
        ToughnessState(float current, long lastDamageTick, float lastMax) {
            this.current = current;
            this.lastDamageTick = lastDamageTick;
            this.lastMax = lastMax;
        }
    }

    /**
     * 硬直期是否生效的持久化 NBT 键（存储硬直结束的 tick）。
     */
    public static final String STUN_END_TICK_KEY = "damageoverhaul.stun_end_tick";

    /**
     * An entry exists only between an entity's first guard-breaking hit and the moment
     * onLivingTick finds the pool full or the maximum at zero. A missing entry therefore stands
     * for a full pool.
     */
    private static final Map<UUID, ToughnessState> TOUGHNESS_STATES = new ConcurrentHashMap<>();

    /**
     * 检查护体是否被打破，triggered 时应用方向性冲击 + 进入硬直。
     */
    public static void checkImpact(LivingEntity target, DamageSource source) {
        // Toughness and stun run on the server side only; client-side calls return at once.
        if (target == null || target.level().isClientSide) return;

        // --- 获取攻击者 ---
        if (!(source.getEntity() instanceof LivingEntity attacker)) return;

        // --- 获取削韧值 & 冲击效果 ---
        float guardBreak;
        String impactEffectId;

        // The main hand is preferred and the off hand is used only when the main hand is empty.
        // The unarmed table is used only when both are empty, so a held item with no guard-break
        // entry ends the check instead of falling back to unarmed values.
        ItemStack weaponStack = attacker.getMainHandItem();
        if (weaponStack.isEmpty()) {
            weaponStack = attacker.getOffhandItem();
        }

        if (!weaponStack.isEmpty()) {
            // 有武器
            ResourceLocation weaponId = BuiltInRegistries.ITEM.getKey(weaponStack.getItem());
            if (weaponId == null) return;

            ConfigLoader.WeaponGuardBreak wgb = ConfigLoader.getWeaponGuardBreak(weaponId.toString());
            // A missing entry or non-positive guard-break returns before any state is touched, so
            // such hits neither create an entry nor restart the regeneration delay.
            if (wgb == null || wgb.guardBreak <= 0) return;
            guardBreak = wgb.guardBreak;
            impactEffectId = wgb.impactEffect;
        } else {
            // 徒手：查找攻击者实体徒手分布中的削韧 + 冲击
            ResourceLocation attackerId = BuiltInRegistries.ENTITY_TYPE.getKey(attacker.getType());
            if (attackerId == null) return;
            ConfigLoader.WeaponDistribution unarmed = ConfigLoader.getUnarmedDistribution(attackerId);
            if (unarmed == null || unarmed.guardBreak <= 0) return;
            guardBreak = unarmed.guardBreak;
            impactEffectId = unarmed.impactEffect;
        }

        // --- 计算实时最大护体，惰性初始化 / 维护比例保持 ---
        float maxToughness = calculateMaxToughness(target);
        // An entity with no base toughness and no configured armour toughness cannot be broken and
        // never gets a state.
        if (maxToughness <= 0) return;

        UUID uuid = target.getUUID();
        long currentTick = target.level().getGameTime();

        ToughnessState state = TOUGHNESS_STATES.get(uuid);
        // A first hit starts from a full pool. With a maximum of 10 and guard-break 4, the pool
        // goes 10, 6, 2, -2, so the third hit in a row breaks it unless regeneration runs in
        // between.
        if (state == null) {
            state = new ToughnessState(maxToughness, currentTick, maxToughness);
            TOUGHNESS_STATES.put(uuid, state);
        } else {
            // 护体扩容/缩容时，按比例维护当前值
            //（例如 当前半护体 + 最大护体翻倍 → 当前值也翻倍，仍为半护体）
            if (state.lastMax > 0 && Math.abs(state.lastMax - maxToughness) > 0.0001) {
                // lastMax is positive here because entries are only created or rescaled with a
                // positive maximum. Example: current 5 of lastMax 10 with a new maximum of 15
                // becomes 7.5.
                state.current *= maxToughness / state.lastMax;
                state.lastMax = maxToughness;
            }
        }

        // --- 扣护体削韧值 ---
        state.current -= guardBreak;
        // The tick is recorded even when the pool holds, so every guard-breaking hit restarts the
        // 20-tick wait before non-player regeneration.
        state.lastDamageTick = currentTick;

        // Zero counts as broken, so a hit landing exactly on zero triggers the effect.
        if (state.current > 0) {
            return; // 护体未被打破，不触发冲击
        }

        // --- 护体归零：触发方向性冲击 + 硬直 ---
        if (impactEffectId == null) {
            LOGGER.debug("[Impact] {} 被 {} 打破韧性，但无冲击效果",
                    target.getDisplayName().getString(), attacker.getDisplayName().getString());
            return;
        }

        // 免疫判定
        List<String> immune = getImmuneImpactEffects(target);
        if (immune != null && immune.contains(impactEffectId)) {
            LOGGER.debug("[Impact] {} 免疫冲击效果 {}", target.getDisplayName().getString(), impactEffectId);
            return;
        }

        // 重映射
        Map<String, String> remap = getImpactEffectRemap(target);
        // Immunity is tested against the attacker's effect id before remapping, and the remap is
        // applied once, not chained.
        String effectId = impactEffectId;
        if (remap != null && remap.containsKey(effectId)) {
            String remapped = remap.get(effectId);
            LOGGER.debug("[Impact] {} 冲击效果 {} 重映射为 {}", target.getDisplayName().getString(), effectId, remapped);
            effectId = remapped;
        }

        ConfigLoader.ImpactEffect effect = ConfigLoader.getImpactEffect(effectId);
        if (effect == null) {
            LOGGER.debug("[Impact] {} 冲击效果 {} 未配置", target.getDisplayName().getString(), effectId);
            return;
        }

        // 方向性冲击：上下、左右、前后位移
        applyDirectionalPush(target, attacker, effect);

        // 硬直：中断攻击与移动
        int stunTick = target instanceof Mob ? effect.aiPauseTick : effect.durationTick;
        if (stunTick > 0) {
            applyStun(target, stunTick);
        }

        // 护体已被打破，重置为满
        state.current = maxToughness;

        LOGGER.info("[Impact] {} 被 {} 打破韧性（削韧={}），触发效果={} (up={}, lr={}, fb={}, dist={}, stun={}t)，韧性已重置",
                target.getDisplayName().getString(), attacker.getDisplayName().getString(),
                guardBreak, effect.id,
                effect.upDown, effect.leftRight, effect.forwardBackward, effect.distance, stunTick);
    }

    /**
     * 应用硬直：写入 NBT 结束 tick；怪物中断 AI，玩家通知客户端。
     */
    private static void applyStun(LivingEntity target, int durationTick) {
        // The end tick is absolute game time, so onLivingTick compares it directly with
        // getGameTime. A new stun overwrites any earlier end tick instead of extending it.
        long endTick = target.level().getGameTime() + durationTick;
        CompoundTag tag = target.getPersistentData();
        tag.putLong(STUN_END_TICK_KEY, endTick);

        // Non-mob entities that are not ServerPlayer get only the NBT entry, which onLivingTick
        // uses to zero their horizontal motion.
        if (target instanceof Mob mob) {
            // 中断怪物 AI：清目标 + 清寻路
            mob.setTarget(null);
            mob.getNavigation().stop();
        } else if (target instanceof ServerPlayer serverPlayer) {
            // 玩家攻击无法通过 AI 阻止，通知客户端自建攻击抑制
            ModMessages.sendStunToPlayer(
                    serverPlayer, target.getId(), endTick);
        }
    }

    /**
     * 计算实时最大护体。
     *
     * <p>实体：取 {@link ConfigLoader.EntityResistance#baseToughness} 作为基础护体。
     *
     * <p>玩家：取 {@link ConfigLoader#getPlayerBaseToughness()} 作为基础护体，
     * 再加护符附加的额外韧性（{@link CharmEffectHandler#getTotalToughness}）。
     *
     * <p>两者都再加穿戴护甲的韧性总和；护甲韧性按物品的命名空间+路径精确查表。
     */
    private static float calculateMaxToughness(LivingEntity target) {
        float base;
        // Recomputed on every call, so armour or charm changes take effect on the next hit or
        // tick. An unconfigured non-player entity has base 0, and armour without a table entry
        // adds nothing: base 5 plus pieces rated 2 and 3 gives 10.
        if (target instanceof Player player) {
            base = ConfigLoader.getPlayerBaseToughness();
            // 护符附加的额外韧性（玩家专属）
            base += CharmEffectHandler.getTotalToughness(player);
        } else {
            ResourceLocation entityId = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
            ConfigLoader.EntityResistance er = entityId != null ? ConfigLoader.getResistance(entityId) : null;
            base = er != null ? er.baseToughness : 0;
        }

        // 护甲韧性：按物品 ID 查表求和
        float armorToughness = 0;
        for (ItemStack slot : target.getArmorSlots()) {
            if (slot.isEmpty()) continue;
            ResourceLocation armorId = BuiltInRegistries.ITEM.getKey(slot.getItem());
            if (armorId == null) continue;
            ConfigLoader.ArmorToughness at = ConfigLoader.getArmorToughness(armorId.toString());
            if (at != null) {
                armorToughness += at.toughness;
            }
        }

        return base + armorToughness;
    }

    /**
     * Players share one config-wide immunity list; other entities use their type's resistance
     * entry, and null means no immunities.
     */
    private static List<String> getImmuneImpactEffects(LivingEntity target) {
        if (target instanceof Player) {
            return ConfigLoader.getPlayerImmuneImpactEffects();
        }
        ResourceLocation entityId = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
        ConfigLoader.EntityResistance er = entityId != null ? ConfigLoader.getResistance(entityId) : null;
        return er != null ? er.immuneImpactEffects : null;
    }

    /**
     * Same lookup as the immunity list: one player-wide remap, else the entity type's entry, else
     * null for no remapping.
     */
    private static Map<String, String> getImpactEffectRemap(LivingEntity target) {
        if (target instanceof Player) {
            return ConfigLoader.getPlayerImpactEffectRemap();
        }
        ResourceLocation entityId = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
        ConfigLoader.EntityResistance er = entityId != null ? ConfigLoader.getResistance(entityId) : null;
        return er != null ? er.impactEffectRemap : null;
    }

    /**
     * 每 tick 处理硬直期（到期清除；非 Mob 非 Player 清水平速度保留 Y）
     * + 护体恢复。
     */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity == null || entity.level().isClientSide) return;

        // --- 硬直期移动锁定 ---
        CompoundTag tag = entity.getPersistentData();
        if (tag.contains(STUN_END_TICK_KEY)) {
            long stunEndTick = tag.getLong(STUN_END_TICK_KEY);
            // Expiry is tested first, so on the end tick itself the entity is already released.
            if (entity.level().getGameTime() >= stunEndTick) {
                // 硬直结束
                tag.remove(STUN_END_TICK_KEY);
            } else if (!(entity instanceof Mob) && !(entity instanceof Player)) {
                // 非 Mob 非 Player：仅清水平速度，允许垂直
                Vec3 motion = entity.getDeltaMovement();
                entity.setDeltaMovement(0.0, motion.y, 0.0);
            }
            // Mob、Player 的移动控制由对应的处理逻辑完成。
        }

        // --- 护体恢复 ---
        UUID uuid = entity.getUUID();
        ToughnessState state = TOUGHNESS_STATES.get(uuid);
        // Without an entry the pool is full, so there is nothing to regenerate.
        if (state == null) return; // 无状态，跳过恢复

        float maxToughness = calculateMaxToughness(entity);
        // If equipment drops the maximum to zero the entry is discarded; a later hit with a
        // positive maximum starts again from a full pool.
        if (maxToughness <= 0) {
            TOUGHNESS_STATES.remove(uuid);
            return;
        }

        // 检测最大护体变化（护甲/护符变动），按比例调整当前值
        if (state.lastMax > 0 && Math.abs(state.lastMax - maxToughness) > 0.0001) {
            state.current *= maxToughness / state.lastMax;
            state.lastMax = maxToughness;
        }

        // 已满，无需恢复：满护体与无状态相同，移除状态
        if (state.current >= maxToughness) {
            TOUGHNESS_STATES.remove(uuid);
            return;
        }

        boolean shouldRegen;
        if (entity instanceof Player) {
            // 玩家：无延迟，每 tick 持续恢复
            shouldRegen = true;
        } else {
            // 怪物：被击后延迟 1 秒才恢复
            long currentTick = entity.level().getGameTime();
            // The delay applies to every non-player, not only Mob: with lastDamageTick 100,
            // regeneration first runs on tick 120.
            shouldRegen = (currentTick - state.lastDamageTick) >= REGEN_DELAY_TICKS;
        }

        if (shouldRegen) {
            // Each tick closes 1/40 of the remaining gap, so the pool approaches the maximum
            // geometrically. From 0 of 40 it gains 1, then 0.975, and about 63% of the gap is
            // closed after 40 ticks.
            state.current += (maxToughness - state.current) / REGEN_TICKS;
            if (state.current > maxToughness) {
                state.current = maxToughness;
            }
        }
    }

    /** 死亡的实体不再需要护体状态 */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        TOUGHNESS_STATES.remove(event.getEntity().getUUID());
    }

    /**
     * 应用方向性冲击：将冲击速度加到目标
     * 前后 forwardBackward 正值向前 负值向后，左右 leftRight 正值向右 负值向左
     */
    private static void applyDirectionalPush(LivingEntity target, LivingEntity attacker,
                                              ConfigLoader.ImpactEffect effect) {
        // The direction depends only on the target's facing and the effect's axes, not on where
        // the attacker stands. A negative forwardBackward therefore moves the target away from
        // where it is looking.
        Vec3 pushDir = computeDirectionVector(target, effect);
        if (pushDir == null) return;

        double length = pushDir.length();
        // An effect with all three axes zero gives a zero vector and no push, though checkImpact
        // still applies the stun.
        if (length < 1.0e-6) return;

        Vec3 normalized = pushDir.scale(1.0 / length);
        // The axes set only the direction and the speed is distance * 0.3. Example: upDown 1,
        // forwardBackward -1 and distance 2 give about 0.42 up and 0.42 backward.
        Vec3 motion = normalized.scale(effect.distance * 0.3);
        // The fixed 0.2 is added on top, so even a purely horizontal effect lifts the target
        // slightly.
        target.push(motion.x, motion.y + 0.2, motion.z);
        target.hasImpulse = true;
    }

    /**
     * 计算在目标朝向坐标系下的三轴位移向量。
     *
     * <p>上下：世界Y轴，正值向上。左右/前后：目标水平平面坐标系，
     * 前后利用 LookYaw，左右利用侧方坐标系（LookYaw + 90°）。
     *
     * @return 未归一化的三轴位移方向（调用方归一化后乘以 distance）
     */
    private static Vec3 computeDirectionVector(LivingEntity target, ConfigLoader.ImpactEffect effect) {
        // LookYaw = 0° → 前方 (0,0,1)
        float yaw = target.getYRot();
        // Yaw 0 gives forward (0, 1) and right (-1, 0) in X and Z. Yaw 90 gives forward (-1, 0)
        // and right (0, -1).
        double rad = Math.toRadians(yaw);
        double forwardX = -Math.sin(rad);
        double forwardZ = Math.cos(rad);
        // 右侧方向 = (-Z, X)
        double rightX = -forwardZ;
        double rightZ = forwardX;

        double x = effect.forwardBackward * forwardX + effect.leftRight * rightX;
        double y = effect.upDown;
        double z = effect.forwardBackward * forwardZ + effect.leftRight * rightZ;
        return new Vec3(x, y, z);
    }
}
