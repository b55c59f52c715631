// Stand-in for Forge's RegisterEvent: posted on the mod bus once per registry; DeferredRegisters fill it.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraftforge.eventbus.api.Event;

public class RegisterEvent extends Event {
    private final IForgeRegistry<?> forgeRegistry;

    public RegisterEvent(IForgeRegistry<?> forgeRegistry) {
        this.forgeRegistry = forgeRegistry;
    }

    public Registry<?> getVanillaRegistry() {
        return ((ForgeRegistry<?>) forgeRegistry).getVanillaRegistry();
    }
}
