// Stand-in for Minecraft's Style: colour and text formats of a component (unset values inherit).
package net.minecraft.network.chat;

import java.util.Objects;

import net.minecraft.ChatFormatting;

/**
 * Only colour, bold and italic exist here; applyFormat hands every other format to withColor, so a
 * non-colour such as UNDERLINE or RESET unsets the colour, where Minecraft's Style sets the flag
 * or returns EMPTY.
 */
public final class Style {
    public static final Style EMPTY = new Style(null, null, null);

    private final TextColor color;
    private final Boolean bold;
    private final Boolean italic;

    private Style(TextColor color, Boolean bold, Boolean italic) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
    }

    public boolean isEmpty() {
        return this.equals(EMPTY);
    }

    public Style withColor(TextColor c) { return new Style(c, bold, italic); }
    public Style withColor(ChatFormatting f) { return withColor(f == null ? null : TextColor.fromLegacyFormat(f)); }
    public Style withBold(Boolean b) { return new Style(color, b, italic); }
    public Style withItalic(Boolean b) { return new Style(color, bold, b); }

    /** This style with {@code format} applied: a colour replaces the colour, a format sets its flag. */
    public Style applyFormat(ChatFormatting format) {
        switch (format) {
            case BOLD: return withBold(true);
            case ITALIC: return withItalic(true);
            default: return withColor(format);
        }
    }

    public Style applyFormats(ChatFormatting... formats) {
        Style s = this;
        for (ChatFormatting f : formats) s = s.applyFormat(f);
        return s;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof Style s && Objects.equals(color, s.color) && Objects.equals(bold, s.bold)
                && Objects.equals(italic, s.italic));
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic);
    }

    @Override
    public String toString() {
        return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + "}";
    }
}
