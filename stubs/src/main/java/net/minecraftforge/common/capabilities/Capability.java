// Stand-in for Forge's Capability: a handle (CapabilityManager keys it by type name), registered through
// RegisterCapabilitiesEvent.
package net.minecraftforge.common.capabilities;

import net.minecraftforge.common.util.LazyOptional;

public class Capability<T> {
    private boolean registered;

    public boolean isRegistered() {
        return registered;
    }

    void onRegister() {
        registered = true;
    }

    public <R> LazyOptional<R> orEmpty(Capability<R> toCheck, LazyOptional<T> inst) {
        return this == toCheck ? inst.cast() : LazyOptional.empty();
    }
}
