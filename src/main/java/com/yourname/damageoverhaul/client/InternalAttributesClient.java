/*
 * Holds the client's copy of internal attribute data: an enabled state, the XP curve parameters,
 * and per-name metadata, levels and XP, replaced together by set and reset by clear. Getters fall
 * back to defaults for unknown names, and xpRequired derives each level's XP cost from the curve.
 */
package com.yourname.damageoverhaul.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class InternalAttributesClient {
    private InternalAttributesClient() {}

    /**
     * Possible values of state; isActive is true only for STATE_ACTIVE.
     */
    public static final int STATE_DISABLED = 0;
    public static final int STATE_ACTIVE = 1;
    public static final int STATE_SLEEPING = 2;

    // 所有字段为 volatile 不可变快照：写入时整体替换，读侧无需加锁
    private static volatile int state = STATE_DISABLED;
    private static volatile double baseXp = 100.0;
    private static volatile double exponent = 1.5;
    /**
     * Per name, index 0 is the base level and index 1 the maximum level, as read by getBaseLevel
     * and getMaxLevel.
     */
    private static volatile Map<String, int[]> meta = Collections.emptyMap();
    private static volatile Map<String, Integer> levels = Collections.emptyMap();
    private static volatile Map<String, Double> xp = Collections.emptyMap();

    public static void set(int newState, double newBaseXp, double newExponent,
                           Map<String, int[]> newMeta, Map<String, Integer> newLevels, Map<String, Double> newXp) {
        state = newState;
        // Clamps keep baseXp at least 1 and exponent at least 0.1, so 0 becomes 1 and -2 becomes
        // 0.1.
        baseXp = Math.max(1, newBaseXp);
        exponent = Math.max(0.1, newExponent);
        // Each map is copied in insertion order and wrapped unmodifiable, so later changes to the
        // caller's map are not seen; null becomes an empty map.
        meta = newMeta == null ? Collections.emptyMap() : Collections.unmodifiableMap(new LinkedHashMap<>(newMeta));
        levels = newLevels == null ? Collections.emptyMap() : Collections.unmodifiableMap(new LinkedHashMap<>(newLevels));
        xp = newXp == null ? Collections.emptyMap() : Collections.unmodifiableMap(new LinkedHashMap<>(newXp));
    }

    public static int getState() {
        return state;
    }

    public static boolean isActive() {
        return state == STATE_ACTIVE;
    }

    public static List<String> getNames() {
        return new ArrayList<>(meta.keySet());
    }

    public static int getBaseLevel(String name) {
        int[] value = meta.get(name);
        return value == null ? 0 : value[0];
    }

    public static int getMaxLevel(String name) {
        int[] value = meta.get(name);
        // Unknown names report a maximum level of 100.
        return value == null ? 100 : value[1];
    }

    public static int getLevel(String name) {
        Integer value = levels.get(name);
        // A name with no stored level sits at its base level.
        return value != null ? value : getBaseLevel(name);
    }

    public static Map<String, Integer> getStoredLevels() {
        // Returns the unmodifiable snapshot itself, not a copy.
        return levels;
    }

    public static double getXp(String name) {
        return xp.getOrDefault(name, 0.0);
    }

    public static double xpRequired(String name, int currentLevel) {
        // Example: baseXp 100, exponent 1.5, base level 5 and current level 8 give effective 3 and
        // 100 × 4^1.5 = 800; at or below the base level the cost is baseXp.
        int effective = Math.max(0, currentLevel - getBaseLevel(name));
        return baseXp * Math.pow(effective + 1, exponent);
    }

    /**
     * Resets every field to the same defaults as its initializer.
     */
    public static void clear() {
        state = STATE_DISABLED;
        baseXp = 100.0;
        exponent = 1.5;
        meta = Collections.emptyMap();
        levels = Collections.emptyMap();
        xp = Collections.emptyMap();
    }
}
