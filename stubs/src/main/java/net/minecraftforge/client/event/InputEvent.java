// Stand-in for Forge's InputEvent: key presses, mouse buttons and triggered interaction key mappings.
// As in Forge 47, only MouseButton.Pre and InteractionKeyMappingTriggered can be cancelled; Key and
// MouseButton.Post are posted after the game has handled the input, and setCanceled on them throws.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public abstract class InputEvent extends Event {
    private InputEvent() {}

    public abstract static class MouseButton extends InputEvent {
        /** Posted before the game handles the click; cancelled = the click is dropped. */
        @Cancelable
        public static class Pre extends MouseButton {
        }

        /** Posted after the game has handled the click. */
        public static class Post extends MouseButton {
        }
    }

    public static class Key extends InputEvent {
    }

    /** Posted when an attack, use or pick-block key mapping is triggered; cancelled = the action does not happen. */
    @Cancelable
    public static class InteractionKeyMappingTriggered extends InputEvent {
    }
}
