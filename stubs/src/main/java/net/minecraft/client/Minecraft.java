// Stand-in for Minecraft's Minecraft (the client): only the members this mod calls, plus what the
// launcher needs to play the client side: the local player, the client level, the open screen,
// the font, a client tick and drawing the open screen into an image.
package net.minecraft.client;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class Minecraft {
    private static Minecraft instance;

    /** player */
    @Nullable
    public LocalPlayer f_91074_;
    /** level */
    @Nullable
    public ClientLevel f_91073_;
    /** screen */
    @Nullable
    public Screen f_91080_;
    public final Font font = new Font();

    private int guiWidth = 640;
    private int guiHeight = 360;
    private int guiScale = 2;

    private Minecraft() {
    }

    /** getInstance */
    public static synchronized Minecraft m_91087_() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    public static Minecraft getInstance() {
        return m_91087_();
    }

    /** Closes the open screen (removed) and opens {@code screen} at the GUI size (init); null closes. */
    public void setScreen(@Nullable Screen screen) {
        if (f_91080_ != null) {
            f_91080_.removed();
        }
        f_91080_ = screen;
        if (screen != null) {
            screen.init(this, guiWidth, guiHeight);
        }
    }

    /** setScreen */
    public void m_91152_(@Nullable Screen screen) {
        setScreen(screen);
    }

    /** One client tick: ClientTickEvent START, the open screen's tick, the client level's tick, ClientTickEvent END. */
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (f_91080_ != null) {
            f_91080_.tick();
        }
        if (f_91073_ != null) {
            f_91073_.tick();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /**
     * A key press (GLFW key code) as the keyboard handler delivers it: to the open screen, else to the key
     * mappings bound to it; then Forge's InputEvent.Key, which cannot be cancelled.
     */
    public void keyPress(int keyCode) {
        if (f_91080_ != null) {
            f_91080_.keyPressed(keyCode, 0, 0);
        } else {
            KeyMapping.click(keyCode);
        }
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key());
    }

    /**
     * A mouse button press: Forge's InputEvent.MouseButton.Pre (cancelled = dropped), then, once handled,
     * InputEvent.MouseButton.Post. Returns whether it got through.
     */
    public boolean mouseClick(int button) {
        if (MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre())) return false;
        MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Post());
        return true;
    }

    /**
     * The attack (0), use (1) or pick-block (2) key mapping fires: Forge's
     * InputEvent.InteractionKeyMappingTriggered (cancelled = the action does not happen). Returns whether it happens.
     */
    public boolean triggerInteraction(int button) {
        return !MinecraftForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered());
    }

    /**
     * Draws the open screen (render) at the GUI size times the GUI scale; returns the finished GuiGraphics (its
     * image and the text drawn), null without a screen.
     */
    @Nullable
    public GuiGraphics drawScreen(int mouseX, int mouseY, float partialTick) {
        if (f_91080_ == null) return null;
        GuiGraphics graphics = new GuiGraphics(guiWidth, guiHeight, guiScale);
        f_91080_.m_88315_(graphics, mouseX, mouseY, partialTick);
        graphics.flush();
        return graphics;
    }
}
