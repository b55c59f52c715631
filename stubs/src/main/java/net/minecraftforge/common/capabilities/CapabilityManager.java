// Stand-in for Forge's CapabilityManager: capabilities keyed by their type name.
package net.minecraftforge.common.capabilities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public enum CapabilityManager {
    INSTANCE;

    private final Map<String, Capability<?>> providers = new ConcurrentHashMap<>();

    public static <T> Capability<T> get(CapabilityToken<T> type) {
        return INSTANCE.get(type.getType(), false);
    }

    @SuppressWarnings("unchecked")
    <T> Capability<T> get(String realName, boolean registering) {
        Capability<T> cap = (Capability<T>) providers.computeIfAbsent(realName, k -> new Capability<>());
        if (registering) {
            // A second registration throws IllegalStateException here; Forge's CapabilityManager
            // throws IllegalArgumentException instead.
            if (cap.isRegistered()) throw new IllegalStateException("Capability " + realName + " registered twice");
            cap.onRegister();
        }
        return cap;
    }
}
