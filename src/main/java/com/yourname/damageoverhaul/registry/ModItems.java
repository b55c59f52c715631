/*
 * Registers one charm item for each charm that ConfigLoader lists, stores the handles in
 * CHARM_ITEMS in config order keyed by charm id, and binds the deferred item register to the bus
 * passed to registerBus.
 */
package com.yourname.damageoverhaul.registry;

import com.yourname.damageoverhaul.DamageOverhaulMod;
import com.yourname.damageoverhaul.config.ConfigLoader;
import com.yourname.damageoverhaul.item.DynamicCharmItem;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * 饰品物品注册
 */
public class ModItems {

    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "damageoverhaul");

    /** 所有饰品物品注册句柄（charm ID → RegistryObject） */
    public static final Map<String, RegistryObject<Item>> CHARM_ITEMS = new LinkedHashMap<>();

    /** 按配置中的饰品列表注册物品 */
    public static void registerAll() {
        List<ConfigLoader.CharmConfig> charms = ConfigLoader.getInitialCharms();

        for (ConfigLoader.CharmConfig charm : charms) {
            // The charm id is both the registry name and the map key, and each item is built
            // lazily by its supplier with that id. A repeated id would replace the earlier map
            // entry.
            CHARM_ITEMS.put(charm.id,
                    ITEMS.register(charm.id,
                            () -> new DynamicCharmItem(new Item.Properties().m_41487_(1), charm.id)));

            DamageOverhaulMod.LOGGER.info("[ModItems] 注册饰品: {} (伤害类型={}, 帧数={}, 速度={})",
                    charm.id, charm.damageType, charm.textureFrames.size(), charm.frameSpeed);
        }
    }

    public static void registerBus(IEventBus bus) {
        ITEMS.register(bus);
    }
}
