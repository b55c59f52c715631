/*
 * Blocks the local player's movement and actions on the client while the stun end tick, a long
 * stored in the player's persistent data under damageoverhaul.stun_end_tick, is still ahead of the
 * world time read via mc.f_91073_.m_46467_(). The tick handler removes the key once that time is
 * reached, while the input handlers only query isLocalPlayerStunned.
 */
package com.yourname.damageoverhaul.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 客户端禁止玩家移动和操作（被眩晕时）。
 * 从玩家 persistent data 读取眩晕结束 tick。
 */
@Mod.EventBusSubscriber(modid = "damageoverhaul", value = Dist.CLIENT)
public class ClientStunHandler {

    private static final String STUN_END_TICK_KEY = "damageoverhaul.stun_end_tick";

    /** 读取当前客户端玩家的眩晕状态 */
    private static boolean isLocalPlayerStunned() {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91073_ == null) return false;
        CompoundTag data = player.getPersistentData();
        long endTick = data.m_128454_(STUN_END_TICK_KEY);
        // Stunned only while the time is below the end tick: with end 1200, time 1199 is stunned
        // and 1200 is not; zero or negative values mean no stun.
        return endTick > 0 && mc.f_91073_.m_46467_() < endTick;
    }

    /** 每 tick：若被眩晕则锁定移动输入 */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91074_.f_108618_ == null || mc.f_91073_ == null) return;

        CompoundTag data = mc.f_91074_.getPersistentData();
        long endTick = data.m_128454_(STUN_END_TICK_KEY);
        if (endTick <= 0) return;

        // Once expired the key is removed, so later ticks exit early at the endTick <= 0 check.
        if (mc.f_91073_.m_46467_() >= endTick) {
            data.m_128473_(STUN_END_TICK_KEY);
            return;
        }

        // Both numeric fields are zeroed and both flags cleared on the player's f_108618_ object
        // on every tick the stun lasts.
        mc.f_91074_.f_108618_.f_108567_ = 0;
        mc.f_91074_.f_108618_.f_108566_ = 0;
        mc.f_91074_.f_108618_.f_108572_ = false;
        mc.f_91074_.f_108618_.f_108573_ = false;
    }

    @SubscribeEvent
    public static void onInteractionKey(InputEvent.InteractionKeyMappingTriggered event) {
        if (isLocalPlayerStunned()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onMouseButton(InputEvent.MouseButton.Pre event) {
        Minecraft mc = Minecraft.m_91087_();
        // Mouse buttons pass through while mc.f_91080_ is set; otherwise they are cancelled during
        // a stun.
        if (mc.f_91080_ != null) return;
        if (isLocalPlayerStunned()) {
            event.setCanceled(true);
        }
    }
}
