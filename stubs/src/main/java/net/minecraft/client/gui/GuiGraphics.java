// Stand-in for Minecraft's GuiGraphics: only the members this mod calls; draws into a
// BufferedImage (GUI coordinates, scaled by the GUI scale) so a screen can be saved as a PNG.
package net.minecraft.client.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
    private final BufferedImage image;
    private final Graphics2D graphics;
    private final List<String> drawnText = new ArrayList<>();

    /** A canvas of {@code guiWidth x guiHeight} GUI pixels, each {@code scale x scale} image pixels, opaque black. */
    public GuiGraphics(int guiWidth, int guiHeight, int scale) {
        System.setProperty("java.awt.headless", System.getProperty("java.awt.headless", "true"));
        this.image = new BufferedImage(guiWidth * scale, guiHeight * scale, BufferedImage.TYPE_INT_ARGB);
        this.graphics = image.createGraphics();
        graphics.setColor(Color.BLACK);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.scale(scale, scale);
        graphics.setComposite(AlphaComposite.SrcOver);
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    }

    public BufferedImage getImage() {
        return image;
    }

    /** fill: an ARGB rectangle between the two corners (blended by its alpha). */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        int left = Math.min(x1, x2);
        int top = Math.min(y1, y2);
        graphics.setPaint(new Color(color, true));
        graphics.fillRect(left, top, Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** fillGradient: vertical gradient from {@code colorFrom} at the top to {@code colorTo} at the bottom. */
    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
        graphics.setPaint(new GradientPaint(0, y1, new Color(colorFrom, true), 0, y2, new Color(colorTo, true)));
        graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** drawString(Font, String, x, y, color, shadow): returns the x where the text ends. */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return x;
        String plain = Font.plain(text);
        drawnText.add(plain);
        int argb = (color & 0xFC000000) == 0 ? color | 0xFF000000 : color;
        graphics.setFont(font.awtFont());
        if (shadow) {
            int shadowColor = (argb & 0xFF000000) | ((argb & 0xFCFCFC) >> 2);
            graphics.setPaint(new Color(shadowColor, true));
            graphics.drawString(plain, x + 1, y + 1 + font.baseline);
        }
        graphics.setPaint(new Color(argb, true));
        graphics.drawString(plain, x, y + font.baseline);
        return x + font.m_92895_(plain) + (shadow ? 1 : 0);
    }

    /** drawString(Font, Component, x, y, color, shadow) */
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text.getString(), x, y, color, shadow);
    }

    /** drawCenteredString(Font, Component, centerX, y, color): with shadow, centred on {@code centerX}. */
    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
        String s = text.getString();
        m_280056_(font, s, centerX - font.m_92895_(s) / 2, y, color, true);
    }

    /** Host: every string drawn so far, in drawing order (as the player would read it on the image). */
    public List<String> drawnText() {
        return Collections.unmodifiableList(drawnText);
    }

    public void flush() {
        graphics.dispose();
    }
}
