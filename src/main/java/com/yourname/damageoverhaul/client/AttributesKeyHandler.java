/*
 * Declares one key mapping, with GLFW key code 75 as its default. The mapping is registered during
 * the mod-bus key-mapping event. On the Forge bus it is polled at the end of every client tick,
 * and it opens an AttributesScreen when the player is in game with no other screen open.
 */
package com.yourname.damageoverhaul.client;

import com.yourname.damageoverhaul.DamageOverhaulMod;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 属性界面快捷键（默认 K）：按下后打开 {@link AttributesScreen}。
 * 名称与分类见语言文件 key.damageoverhaul.attributes / key.categories.damageoverhaul。
 */
@Mod.EventBusSubscriber(modid = DamageOverhaulMod.MOD_ID, bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class AttributesKeyHandler {

    /** GLFW_KEY_K */
    private static final int DEFAULT_KEY = 75;

    public static final KeyMapping OPEN_ATTRIBUTES = new KeyMapping(
            "key.damageoverhaul.attributes", DEFAULT_KEY, "key.categories.damageoverhaul");

    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(OPEN_ATTRIBUTES);
    }

    /** FORGE 总线：客户端 tick 末尾消费按键，在游戏内且没有打开界面时打开属性界面。 */
    @Mod.EventBusSubscriber(modid = DamageOverhaulMod.MOD_ID, value = Dist.CLIENT)
    public static class OpenOnPress {
        @SubscribeEvent
        public static void onClientTick(TickEvent.ClientTickEvent event) {
            // Only the END phase runs, so presses are handled once per tick, after the rest of the
            // client's tick.
            if (event.phase != TickEvent.Phase.END) return;
            Minecraft mc = Minecraft.m_91087_();
            // The loop runs until m_90859_ returns false, which drains every press queued on the
            // mapping; surplus presses are discarded rather than carried into later ticks.
            while (OPEN_ATTRIBUTES.m_90859_()) {
                // A press opens the screen only if a player exists (f_91074_) and no screen is
                // shown (f_91080_ is null); otherwise that press is dropped.
                if (mc.f_91074_ != null && mc.f_91080_ == null) {
                    mc.m_91152_(new AttributesScreen());
                }
            }
        }
    }
}
