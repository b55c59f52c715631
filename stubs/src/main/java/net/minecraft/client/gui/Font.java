// Stand-in for Minecraft's Font: text widths from an AWT font sized like the game's 8-pixel glyphs
// (formatting codes take no width).
package net.minecraft.client.gui;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.regex.Pattern;

import net.minecraft.network.chat.FormattedText;

public class Font {
    private static final Pattern FORMATTING_CODE = Pattern.compile("\u00a7.?");

    /** Distance from the top of a line to the glyph baseline, in GUI pixels. */
    public final int baseline = 7;

    private final java.awt.Font awtFont;
    private final FontMetrics metrics;

    public Font() {
        System.setProperty("java.awt.headless", System.getProperty("java.awt.headless", "true"));
        this.awtFont = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 9);
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        this.metrics = g.getFontMetrics(awtFont);
        g.dispose();
    }

    /** width(String) */
    public int m_92895_(String text) {
        return text == null ? 0 : metrics.stringWidth(plain(text));
    }

    /** width(FormattedText) */
    public int m_92852_(FormattedText text) {
        return m_92895_(text.getString());
    }

    public int width(FormattedText text) {
        return m_92852_(text);
    }

    public java.awt.Font awtFont() {
        return awtFont;
    }

    /** The text as drawn: formatting codes removed. */
    public static String plain(String text) {
        return FORMATTING_CODE.matcher(text).replaceAll("");
    }
}
