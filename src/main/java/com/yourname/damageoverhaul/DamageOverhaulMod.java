/*
 * Bootstraps the mod: the constructor wires registries and listeners onto the mod lifecycle bus
 * and Forge's game-event bus, and the two private handlers react to setup and login. Config files
 * are loaded into ConfigLoader's cache during common setup, and each ServerPlayer that logs in is
 * sent that cached config through ModMessages. The capability registration listener, the combat
 * and mana handlers and the config commands hang off these two buses, and the tooltip handler is
 * added only on the physical client.
 */
package com.yourname.damageoverhaul;

import com.mojang.logging.LogUtils;
import com.yourname.damageoverhaul.capability.InternalAttributesCapability;
import com.yourname.damageoverhaul.client.TooltipHandler;
import com.yourname.damageoverhaul.config.ConfigLoader;
import com.yourname.damageoverhaul.event.DamageHandler;
import com.yourname.damageoverhaul.event.InternalAttributesEvents;
import com.yourname.damageoverhaul.event.ManaRepairHandler;
import com.yourname.damageoverhaul.registry.ModEnchantments;
import com.yourname.damageoverhaul.registry.ModItems;
import com.yourname.damageoverhaul.registry.ModMessages;
import com.yourname.damageoverhaul.registry.ModMobEffects;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.slf4j.Logger;

@Mod("damageoverhaul")
public class DamageOverhaulMod {

    public static final String MOD_ID = "damageoverhaul";
    public static final Logger LOGGER = LogUtils.getLogger();

    public DamageOverhaulMod() {
        // The mod bus carries lifecycle and registration events such as common setup and
        // capability registration; gameplay events go to MinecraftForge.EVENT_BUS below.
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();

        // 注册网络通道（服务器→客户端配置同步）
        ModMessages.register();

        // 注册附魔
        ModEnchantments.registerAll();
        ModEnchantments.registerBus(modBus);

        // 注册药水效果
        ModMobEffects.registerAll();
        ModMobEffects.registerBus(modBus);

        // 注册饰品
        ModItems.registerAll();
        ModItems.registerBus(modBus);

        // MOD 事件总线：注册 Capability
        modBus.addListener(InternalAttributesCapability::register);

        // FORGE 事件总线：战斗、配置加载与指令
        MinecraftForge.EVENT_BUS.register(new DamageHandler());
        MinecraftForge.EVENT_BUS.register(new ManaRepairHandler());
        // Registering the class rather than an instance binds only its static @SubscribeEvent
        // methods, unlike the two instance registrations above it.
        MinecraftForge.EVENT_BUS.register(InternalAttributesEvents.class);
        MinecraftForge.EVENT_BUS.addListener(ConfigLoader::onServerStarting);
        MinecraftForge.EVENT_BUS.addListener(ConfigLoader::onRegisterCommands);
        modBus.addListener(this::onCommonSetup);

        // 玩家登录：发送配置同步包
        MinecraftForge.EVENT_BUS.addListener(this::onPlayerLoggedIn);

        // tooltip 注入：仅客户端注册
        if (FMLEnvironment.dist == Dist.CLIENT) {
            // FMLEnvironment.dist is the physical side, so a dedicated server never constructs
            // TooltipHandler.
            MinecraftForge.EVENT_BUS.register(new TooltipHandler());
        }
    }

    /**
     * 玩家登录：给上线的服务端玩家发送缓存的配置。
     */
    @SubscribeEvent
    public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are sent the packet, so the same event seen for a
        // non-ServerPlayer entity does nothing.
        if (event.getEntity() instanceof ServerPlayer sp) {
            ModMessages.sendConfigToPlayer(sp);
            LOGGER.info("[ConfigSync] 向玩家 {} 发送配置同步包（服务端缓存：武器/护甲/射弹/mana/damageTypes/display开关）",
                    sp.m_7755_().getString());
        }
    }

    /**
     * 通用阶段：把各配置文件加载进 {@link ConfigLoader} 的缓存。
     */
    private void onCommonSetup(FMLCommonSetupEvent event) {
        // enqueueWork runs the load on the main thread after the parallel setup work, rather than
        // on the setup worker thread.
        event.enqueueWork(ConfigLoader::loadAllConfigs);
    }
}
