// Stand-in for Minecraft's KeyMapping: a named key binding that counts clicks; the game presses
// keys by key code (GLFW codes, e.g. 75 = K) through click/set.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private static final Map<Integer, List<KeyMapping>> MAP = new HashMap<>();

    private final String name;
    private final String category;
    private final int defaultKey;
    private int key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.defaultKey = keyCode;
        this.key = keyCode;
        synchronized (KeyMapping.class) {
            ALL.put(name, this);
            MAP.computeIfAbsent(keyCode, k -> new ArrayList<>()).add(this);
        }
    }

    /** A press of {@code keyCode}: every mapping bound to it counts one click. */
    public static synchronized void click(int keyCode) {
        for (KeyMapping mapping : MAP.getOrDefault(keyCode, List.of())) {
            mapping.clickCount++;
        }
    }

    public static synchronized void set(int keyCode, boolean down) {
        for (KeyMapping mapping : MAP.getOrDefault(keyCode, List.of())) {
            mapping.setDown(down);
        }
    }

    public static synchronized void releaseAll() {
        for (KeyMapping mapping : ALL.values()) {
            mapping.release();
        }
    }

    @Nullable
    public static synchronized KeyMapping get(String name) {
        return ALL.get(name);
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean m_90859_() {
        return consumeClick();
    }

    public boolean isDown() {
        return isDown;
    }

    public boolean m_90857_() {
        return isDown();
    }

    public void setDown(boolean down) {
        this.isDown = down;
    }

    private void release() {
        clickCount = 0;
        setDown(false);
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public int getDefaultKeyCode() {
        return defaultKey;
    }

    public int getKeyCode() {
        return key;
    }

    public void setKey(int keyCode) {
        synchronized (KeyMapping.class) {
            MAP.getOrDefault(key, new ArrayList<>()).remove(this);
            key = keyCode;
            MAP.computeIfAbsent(keyCode, k -> new ArrayList<>()).add(this);
        }
    }
}
