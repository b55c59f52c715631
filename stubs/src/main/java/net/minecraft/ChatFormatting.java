// Stand-in for Minecraft's ChatFormatting: the legacy colours and text formats.
package net.minecraft;

/**
 * Only fourteen of Minecraft's constants exist here, so values() and ordinals differ from the
 * game's ChatFormatting.
 */
public enum ChatFormatting {
    DARK_GREEN("DARK_GREEN", '2', 0x00AA00),
    DARK_RED("DARK_RED", '4', 0xAA0000),
    GOLD("GOLD", '6', 0xFFAA00),
    GRAY("GRAY", '7', 0xAAAAAA),
    DARK_GRAY("DARK_GRAY", '8', 0x555555),
    BLUE("BLUE", '9', 0x5555FF),
    GREEN("GREEN", 'a', 0x55FF55),
    AQUA("AQUA", 'b', 0x55FFFF),
    RED("RED", 'c', 0xFF5555),
    LIGHT_PURPLE("LIGHT_PURPLE", 'd', 0xFF55FF),
    YELLOW("YELLOW", 'e', 0xFFFF55),
    WHITE("WHITE", 'f', 0xFFFFFF),
    BOLD("BOLD", 'l', true),
    ITALIC("ITALIC", 'o', true);

    public static final char PREFIX_CODE = '\u00a7';

    private final String name;
    private final char code;
    private final boolean isFormat;
    private final Integer color;

    ChatFormatting(String name, char code, Integer color) {
        this(name, code, false, color);
    }

    ChatFormatting(String name, char code, boolean isFormat) {
        this(name, code, isFormat, null);
    }

    ChatFormatting(String name, char code, boolean isFormat, Integer color) {
        this.name = name;
        this.code = code;
        this.isFormat = isFormat;
        this.color = color;
    }

    public boolean isColor() {
        return !isFormat;
    }

    /** The RGB colour, or null for formats. */
    public Integer getColor() {
        return color;
    }

    public String getName() {
        return name.toLowerCase(java.util.Locale.ROOT);
    }

    @Override
    public String toString() {
        return "" + PREFIX_CODE + code;
    }
}
