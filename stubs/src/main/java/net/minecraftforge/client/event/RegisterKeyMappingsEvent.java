// Stand-in for Forge's RegisterKeyMappingsEvent: only the members this mod calls.
// Posted on the mod bus while the client's options are built; registered key mappings join the options'
// key list (Forge takes the Options; the launcher passes where the options keep their mappings).
package net.minecraftforge.client.event;

import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    private final Consumer<KeyMapping> options;

    public RegisterKeyMappingsEvent(Consumer<KeyMapping> options) {
        this.options = options;
    }

    public void register(KeyMapping key) {
        options.accept(key);
    }
}
