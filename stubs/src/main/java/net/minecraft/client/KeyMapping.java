// Stand-in for Minecraft's KeyMapping: a named key binding that counts clicks; the game presses
// keys by key code (GLFW codes, e.g. 75 = K) through click.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeyMapping {
    private static final Map<Integer, List<KeyMapping>> MAP = new HashMap<>();

    private final String name;
    private final String category;
    private final int key;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.key = keyCode;
        synchronized (KeyMapping.class) {
            MAP.computeIfAbsent(keyCode, k -> new ArrayList<>()).add(this);
        }
    }

    /** A press of {@code keyCode}: every mapping bound to it counts one click. */
    public static synchronized void click(int keyCode) {
        for (KeyMapping mapping : MAP.getOrDefault(keyCode, List.of())) {
            mapping.clickCount++;
        }
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean m_90859_() {
        return consumeClick();
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public int getKeyCode() {
        return key;
    }
}
