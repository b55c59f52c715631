/*
 * Holds the static capability handle for InternalAttributes and the listener that registers the
 * type; the main mod class attaches that listener to the mod bus, so registration happens during
 * RegisterCapabilitiesEvent.
 */
package com.yourname.damageoverhaul.capability;

import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;

/**
 * 注册和句柄：把 InternalAttributes 作为 Capability 提供给业务代码。
 */
public final class InternalAttributesCapability {
    private InternalAttributesCapability() {}

    /**
     * 能力句柄。使用匿名子类 token 保留泛型参数。
     */
    public static final Capability<InternalAttributes> INTERNAL =
            CapabilityManager.get(new CapabilityToken<InternalAttributes>() {});

    /** 在 MOD 事件总线上监听 RegisterCapabilitiesEvent 时注册。 */
    public static void register(RegisterCapabilitiesEvent event) {
        event.register(InternalAttributes.class);
    }
}
