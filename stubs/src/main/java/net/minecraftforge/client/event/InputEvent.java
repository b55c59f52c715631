// Stand-in for Forge's InputEvent: key presses, mouse buttons and triggered interaction key mappings.
// Unlike Forge 47, Key and MouseButton can be cancelled: the mod's ClientStunHandler
// cancels them, and the stand-in's Minecraft drops a cancelled key press or mouse click.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public abstract class InputEvent extends Event {
    private InputEvent() {}

    @Cancelable
    public abstract static class MouseButton extends InputEvent {
        @Cancelable
        public static class Pre extends MouseButton {
        }
    }

    @Cancelable
    public static class Key extends InputEvent {
    }

    /** Posted when an attack, use or pick-block key mapping is triggered; cancelled = the action does not happen. */
    @Cancelable
    public static class InteractionKeyMappingTriggered extends InputEvent {
    }
}
