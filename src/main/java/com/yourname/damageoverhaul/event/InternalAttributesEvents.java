/*
 * Grows per-player attribute levels from gameplay actions. Each stimulus handler checks
 * internalActive and the server side, then passes a source key and a scale to awardScaled.
 * awardScaled looks up that source's per-attribute XP amounts and feeds each to addXp, which
 * levels up and announces. Progress lives in a capability attached to players, copied on clone. It
 * is pushed to the client on login, respawn, dimension change and any level-up.
 */
package com.yourname.damageoverhaul.event;

import com.yourname.damageoverhaul.DamageOverhaulMod;
import com.yourname.damageoverhaul.capability.InternalAttributes;
import com.yourname.damageoverhaul.capability.InternalAttributesCapability;
import com.yourname.damageoverhaul.capability.InternalAttributesProvider;
import com.yourname.damageoverhaul.config.ConfigLoader;
import com.yourname.damageoverhaul.integration.MoreAttributesBridge;
import com.yourname.damageoverhaul.registry.ModMessages;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.BabyEntitySpawnEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.ItemFishedEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.TradeWithVillagerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * 内置属性事件：触发行为增长内置属性经验，并在玩家克隆时保留。
 * <p>
 * 当存在 MoreAttributes 时，XP 增长不工作（由 MoreAttributes 接管 XP）。一个刺激源会为源配置中列出的每个属性增长 XP。
 * 只对玩家生效。
 */
public class InternalAttributesEvents {

    static {
        DamageOverhaulMod.LOGGER.debug("InternalAttributesEvents loaded");
    }

    /** 每玩家连续冲刺计时，在冲刺状态结束时重置。 */
    private static final Map<UUID, Integer> SPRINT_TICKS = new HashMap<>();

    /** 是否应运行 XP 机制：无 MoreAttributes 且开关开启。 */
    private static boolean internalActive() {
        // Evaluated on every event instead of being cached, so each handler sees the current
        // bridge presence and config switch.
        return !MoreAttributesBridge.isPresent() && ConfigLoader.isInternalAttributesEnabled();
    }

    // ---- 基础 ----

    @SubscribeEvent
    public static void onAttachCaps(AttachCapabilitiesEvent<Entity> event) {
        if (event.getObject() instanceof Player) {
            // Only players receive the capability, which is why every XP path below works through
            // Player.
            event.addCapability(InternalAttributesProvider.ID, new InternalAttributesProvider());
        }
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        Player original = event.getOriginal();
        // The dead player's capabilities are already invalidated when Clone fires, so they are
        // revived for the copy and invalidated again afterwards. The copy runs only when both the
        // old and new player expose the capability.
        original.reviveCaps();
        var oldCap = original.getCapability(InternalAttributesCapability.INTERNAL);
        var newCap = event.getEntity().getCapability(InternalAttributesCapability.INTERNAL);
        oldCap.ifPresent(o -> newCap.ifPresent(n -> n.copyFrom(o)));
        original.invalidateCaps();
    }

    /** 登录/复活/跨维度后把服务端数据推送至客户端，使状态能显示。 */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            // The client holds no copy of the capability data until a sync like this one arrives.
            ModMessages.sendInternalAttributesToPlayer(sp);
        }
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            ModMessages.sendInternalAttributesToPlayer(sp);
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            ModMessages.sendInternalAttributesToPlayer(sp);
        }
    }

    // ---- 刺激 ----

    /** 击杀：按 max(1, 最大生命值/divisor) 倍数发放击杀 XP。 */
    @SubscribeEvent
    public static void onKill(LivingDeathEvent event) {
        if (!internalActive()) return;
        if (!(event.getSource().getEntity() instanceof Player player)) return;
        if (player.level().isClientSide) return;
        LivingEntity victim = event.getEntity();
        // With a divisor of 20, a 100-health victim gives scale 5 and a 10-health victim is raised
        // to the floor of 1, so weak kills still pay the base amount.
        double scale = Math.max(1.0, victim.getMaxHealth() / ConfigLoader.getKillHealthDivisor());
        awardScaled(player, "kill", scale);
    }

    /** 造成伤害：按伤害量倍数发放 XP。 */
    @SubscribeEvent
    public static void onDealDamage(LivingDamageEvent event) {
        if (!internalActive()) return;
        if (!(event.getSource().getEntity() instanceof Player player)) return;
        if (player.level().isClientSide) return;
        // The same LivingDamageEvent also reaches onTakeDamage. In player-versus-player combat,
        // one hit gives the attacker deal_damage and the victim take_damage, both scaled by the
        // damage amount.
        awardScaled(player, "deal_damage", event.getAmount());
    }

    /** 承伤：按伤害量倍数发放 XP。 */
    @SubscribeEvent
    public static void onTakeDamage(LivingDamageEvent event) {
        if (!internalActive()) return;
        if (!(event.getEntity() instanceof Player player)) return;
        if (player.level().isClientSide) return;
        awardScaled(player, "take_damage", event.getAmount());
    }

    /** 挖掘方块：玩家破坏方块触发。 */
    @SubscribeEvent
    public static void onMineBlock(BlockEvent.BreakEvent event) {
        if (!internalActive()) return;
        Player player = event.getPlayer();
        if (player == null) return;
        if (player.level().isClientSide) return;
        award(player, "mine_block");
    }

    /** 冲刺：连续冲刺每满 20 tick 发放一次。 */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (!internalActive()) return;
        // PlayerTickEvent fires in both the START and END phases, so filtering to END counts one
        // tick per game tick.
        if (event.phase != TickEvent.Phase.END) return;
        Player player = event.player;
        if (player.level().isClientSide) return;
        if (player.isSprinting()) {
            // 45 unbroken sprint ticks award at ticks 20 and 40 and leave 5 counted; stopping
            // discards the partial count.
            int ticks = SPRINT_TICKS.merge(player.getUUID(), 1, Integer::sum);
            if (ticks >= 20) {
                SPRINT_TICKS.put(player.getUUID(), 0);
                award(player, "sprint_second");
            }
        } else {
            SPRINT_TICKS.remove(player.getUUID());
        }
    }

    /** 跳跃。 */
    @SubscribeEvent
    public static void onJump(LivingEvent.LivingJumpEvent event) {
        if (!internalActive()) return;
        if (!(event.getEntity() instanceof Player player)) return;
        if (player.level().isClientSide) return;
        award(player, "jump");
    }

    /** 合成物品。 */
    @SubscribeEvent
    public static void onCraft(PlayerEvent.ItemCraftedEvent event) {
        if (!internalActive()) return;
        Player player = event.getEntity();
        if (player.level().isClientSide) return;
        award(player, "craft_item");
    }

    /** 钓鱼。 */
    @SubscribeEvent
    public static void onFish(ItemFishedEvent event) {
        if (!internalActive()) return;
        Player player = event.getEntity();
        if (player.level().isClientSide) return;
        award(player, "fish");
    }

    /** 与村民交易。 */
    @SubscribeEvent
    public static void onTrade(TradeWithVillagerEvent event) {
        if (!internalActive()) return;
        Player player = event.getEntity();
        if (player.level().isClientSide) return;
        award(player, "trade");
    }

    /** 繁殖动物。 */
    @SubscribeEvent
    public static void onBreed(BabyEntitySpawnEvent event) {
        if (!internalActive()) return;
        Player player = event.getCausedByPlayer();
        // Breeding without a responsible player yields null and earns nothing.
        if (player == null) return;
        if (player.level().isClientSide) return;
        award(player, "breed_animal");
    }

    /** 进食。 */
    @SubscribeEvent
    public static void onEat(LivingEntityUseItemEvent.Finish event) {
        if (!internalActive()) return;
        if (!(event.getEntity() instanceof Player player)) return;
        if (player.level().isClientSide) return;
        // Finish also fires for items that are not food, such as potions, so only edible items
        // count.
        if (!event.getItem().isEdible()) return;
        award(player, "eat_food");
    }

    // ---- 发放 ----

    /** 由源配置授予 XP。对每个列出的属性加其 amount * 倍数，逐属性应用升级。 */
    private static void award(Player player, String sourceKey) {
        awardScaled(player, sourceKey, 1.0);
    }

    private static void awardScaled(Player player, String sourceKey, double scale) {
        Map<String, Double> amounts = ConfigLoader.getInternalXpSource(sourceKey);
        // The client gets an update only when some attribute levelled; XP-only gains reach it with
        // the next sync.
        if (amounts.isEmpty()) return;
        player.getCapability(InternalAttributesCapability.INTERNAL).ifPresent(cap -> {
            boolean anyLevelUp = false;
            for (Map.Entry<String, Double> e : amounts.entrySet()) {
                // Each attribute gets its configured amount times scale, so amount 2 with 7.5
                // damage dealt adds 15 XP.
                if (addXp(player, cap, e.getKey(), e.getValue() * scale)) anyLevelUp = true;
            }
            if (anyLevelUp && player instanceof ServerPlayer sp) ModMessages.sendInternalAttributesToPlayer(sp);
        });
    }

    /** 给 attr 累加 {@code amount} XP，并在满经验时升级（达到最大等级时经验清零）。升级时 true。 */
    private static boolean addXp(Player player, InternalAttributes cap, String attr, double amount) {
        int maxLevel = ConfigLoader.getInternalMaxLevel(attr);
        int level = cap.getLevel(attr);
        // At or above the maximum level no XP is added at all.
        if (level >= maxLevel) return false;

        double xp = cap.getXp(attr) + amount;
        boolean leveledUp = false;
        // One award can cross several levels. Level 0 with 5 XP earns 30 more; needing 10 and then
        // 20, it ends at level 2 with 5 XP, and each level is announced.
        while (level < maxLevel) {
            double required = ConfigLoader.internalXpRequired(attr, level);
            if (xp < required) break;
            xp -= required;
            level++;
            leveledUp = true;
            notifyLevelUp(player, attr, level);
        }
        cap.setLevel(attr, level);
        // Leftover XP is discarded once the maximum level is reached.
        cap.setXp(attr, level >= maxLevel ? 0 : xp);
        return leveledUp;
    }

    /** 升级的聊天提示。 */
    private static void notifyLevelUp(Player player, String attr, int newLevel) {
        // Passing false sends the message to chat instead of the action bar. The attribute name
        // comes from the translation key attribute.damageoverhaul.<attr>.
        player.displayClientMessage(Component.literal("")
                .append(Component.translatable("message.damageoverhaul.level_up_prefix")
                        .withStyle(ChatFormatting.GOLD))
                .append(Component.translatable("attribute.damageoverhaul." + attr)
                        .withStyle(ChatFormatting.WHITE))
                .append(Component.literal(" Lv." + newLevel).withStyle(ChatFormatting.YELLOW)), false);
    }

    /** 玩家登出时丢弃瞬态冲刺追踪条目。 */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Without this, a player who logged out mid-sprint would keep a stale count in the map.
        SPRINT_TICKS.remove(event.getEntity().getUUID());
    }
}
