/*
 * Registers a frame item property for each charm item that has a charm config, so its model
 * overrides can pick an animation frame. Registration is deferred from client setup to the main
 * thread, and each property function uses the frame order and speed read from ConfigLoader at that
 * moment. The frame shown cycles through the order list by the level's time value, advancing one
 * entry every frameSpeed ticks.
 */
package com.yourname.damageoverhaul.client;

import com.yourname.damageoverhaul.DamageOverhaulMod;
import com.yourname.damageoverhaul.config.ConfigLoader;
import com.yourname.damageoverhaul.registry.ModItems;

import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.registries.RegistryObject;

/**
 * 全部饰品的 `damageoverhaul:frame` ItemProperty 注册。
 *
 * 属性值为当前动画帧号，供饰品模型的 overrides 选择对应帧。
 *
 * - 每 {@link ConfigLoader.CharmConfig#frameSpeed} tick 切换一次，未设置时默认 8；
 * - {@link ConfigLoader.CharmConfig#frameOrder} 控制帧顺序。
 */
@Mod.EventBusSubscriber(modid = DamageOverhaulMod.MOD_ID, bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class CharmClientSetup {

    /**
     * ItemProperty 名，需与饰品模型 overrides 的 predicate 一致。
     */
    private static final ResourceLocation FRAME_PROPERTY =
            new ResourceLocation(DamageOverhaulMod.MOD_ID, "frame");

    /**
     * 客户端 setup：通过 {@code enqueueWork} 把实际注册推迟到主线程执行。
     */
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(CharmClientSetup::registerCharmClientFeatures);
    }

    private static void registerCharmClientFeatures() {
        for (Map.Entry<String, RegistryObject<Item>> entry : ModItems.CHARM_ITEMS
                .entrySet()) {
            String charmId = entry.getKey();
            Item item = entry.getValue().get();

            ConfigLoader.CharmConfig cfg = ConfigLoader.getCharmConfig(charmId);
            // Charms without config get no frame property registered at all.
            if (cfg == null) {
                // 没有配置的饰品跳过
                continue;
            }

            final List<Integer> frameOrder = cfg.frameOrder;
            // A zero or negative speed falls back to 8; the int is copied here, so later config
            // reloads do not change the speed used by an already registered property.
            final int frameSpeed = cfg.frameSpeed > 0 ? cfg.frameSpeed : 8;

            ItemProperties.register(
                    item,
                    FRAME_PROPERTY,
                    (stack, level, entity, seed) -> {
                        // Without a level the property stays at frame 0.
                        if (level == null) {
                            return 0.0F;
                        }
                        int count = frameOrder.size();
                        // With fewer than two entries there is nothing to cycle, so the property
                        // is fixed at 0.
                        if (count <= 1) {
                            return 0.0F;
                        }
                        // 按世界游戏时间轮换帧
                        long time = level.m_46467_() / Math.max(1, frameSpeed);
                        // With frameSpeed 8 and order [0, 1, 2, 1], time 100 gives 100 / 8 = 12
                        // and 12 % 4 = 0, so frame value 0; time 24 gives 3 and frame value 1.
                        int idx = (int) (time % count);
                        return (float) frameOrder.get(idx);
                    });
        }

        DamageOverhaulMod.LOGGER.info("[CharmClient] 已注册 {} 个饰品的 frame 属性",
                ModItems.CHARM_ITEMS.size());
    }
}
