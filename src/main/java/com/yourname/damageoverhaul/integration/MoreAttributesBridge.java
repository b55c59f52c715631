/*
 * Works out a player's effective attribute points, meaning each attribute level minus its base
 * level. When the more_attributes mod is loaded, the levels come through reflection on that mod's
 * player capability. Otherwise they come from this mod's INTERNAL capability or from the
 * client-side stored levels. Base levels are built once and kept in a volatile cache by
 * refreshBaseLevels, which falls back in turn to the mod's attribute list, ConfigLoader and a
 * hard-coded table. invalidate clears the cache so the next call rebuilds it. Reflection handles
 * are resolved lazily by ensureInit, and failures inside lookups turn into empty maps or zero
 * rather than exceptions.
 */
package com.yourname.damageoverhaul.integration;

import com.yourname.damageoverhaul.capability.InternalAttributes;
import com.yourname.damageoverhaul.capability.InternalAttributesCapability;
import com.yourname.damageoverhaul.client.InternalAttributesClient;
import com.yourname.damageoverhaul.config.ConfigLoader;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fml.ModList;

public final class MoreAttributesBridge {

    /**
     * Class, field and method names of the more_attributes mod, resolved only through reflection
     * so this class loads whether or not that mod is installed.
     */
    private static final String MODID = "more_attributes";
    private static final String CAP_HOLDER_CLASS = "org.mantodea.more_attributes.MoreAttributes";
    private static final String CAP_FIELD = "PLAYER_CLASS";
    private static final String CAP_IFACE = "org.mantodea.more_attributes.capability.IPlayerClassCapability";
    private static final String ATTR_LOADER_CLASS = "org.mantodea.more_attributes.datas.AttributeLoader";
    private static final String ATTR_LIST_FIELD = "Attributes";

    private MoreAttributesBridge() {}

    // ===================================================================
    // ★ 硬编码降级列表 —— 当 More Attributes 与内部属性配置都无法提供 baseLevel 时使用
    // ===================================================================
    private static final List<String> FALLBACK_ATTRIBUTES = List.of(
            "strength",          // 力量
            "health",            // 体质
            "focus",
            "stamina",
            "endurance",
            "intelligence",
            "agility",
            "skill",
            "luck"
    );

    // ★ 降级基数表 —— 未列出的属性基数为 0
    //    格式: 属性名 → 基数值
    private static final Map<String, Integer> FALLBACK_BASE_LEVELS = Map.of(
            "strength", 10
    );

    /**
     * Stays null until the first isPresent call, and after that holds the cached answer from
     * ModList.
     */
    private static Boolean modPresent = null;
    /**
     * Once set, ensureInit returns false on every later call, because nothing in this class resets
     * it.
     */
    private static boolean initFailed = false;

    /**
     * These reflection handles are filled together inside one try block in ensureInit, so they are
     * either all usable or the init is marked failed.
     */
    private static Capability<?> playerClassCap;
    private static Method getAttributesMethod;
    private static Method getLevelMethod;

    /**
     * Volatile so the unlocked read in refreshBaseLevels sees a fully built map; null means the
     * next call rebuilds it.
     */
    private static volatile Map<String, Integer> baseLevels = null;

    public static boolean isPresent() {
        if (modPresent == null) {
            modPresent = ModList.get() != null && ModList.get().isLoaded(MODID);
        }
        return modPresent;
    }

    public static boolean isScalingActive() {
        // Scaling counts as active when either the external mod is loaded or the internal
        // attributes system is enabled in config.
        return isPresent() || ConfigLoader.isInternalAttributesEnabled();
    }

    /**
     * Returns true once the capability and method handles are resolved; any Throwable during
     * lookup, including missing classes, latches initFailed.
     */
    private static boolean ensureInit() {
        if (!isPresent()) return false;
        if (initFailed) return false;
        if (playerClassCap != null && getAttributesMethod != null) return true;
        try {
            Class<?> holder = Class.forName(CAP_HOLDER_CLASS);
            Field capField = holder.getField(CAP_FIELD);
            playerClassCap = (Capability<?>) capField.get(null);

            Class<?> iface = Class.forName(CAP_IFACE);
            getAttributesMethod = iface.getMethod("getAttributes");
            getLevelMethod = iface.getMethod("getLevel", String.class);
            return true;
        } catch (Throwable t) {
            initFailed = true;
            return false;
        }
    }

    /**
     * Yields the player's more_attributes capability object, or null when init failed, the player
     * is null, the capability is absent or the lookup throws.
     */
    private static Object resolveCap(Player player) {
        if (!ensureInit() || player == null) return null;
        try {
            LazyOptional<?> opt = player.getCapability(playerClassCap);
            return (opt != null && opt.isPresent()) ? opt.resolve().orElse(null) : null;
        } catch (Throwable t) {
            return null;
        }
    }

    public static Map<String, Integer> getEffectivePoints(Player player) {
        // When the external mod is present this never falls back to internal data, so a missing
        // capability gives an empty map.
        if (isPresent()) {
            return getExternalEffectivePoints(player);
        }
        return getInternalEffectivePoints(player);
    }

    /**
     * Keys come from the mod's own attribute map and keep its order; with base {strength: 14,
     * agility: 3} and base level strength 10, the result is {strength: 4, agility: 3}. Any
     * Throwable, including a value that is not an Integer, returns an empty map.
     */
    private static Map<String, Integer> getExternalEffectivePoints(Player player) {
        Object cap = resolveCap(player);
        if (cap == null) return Collections.emptyMap();
        try {
            @SuppressWarnings("unchecked")
            Map<String, Integer> base = (Map<String, Integer>) getAttributesMethod.invoke(cap);
            if (base == null || base.isEmpty()) return Collections.emptyMap();

            Map<String, Integer> levels = refreshBaseLevels();
            Map<String, Integer> result = new LinkedHashMap<>();
            for (Map.Entry<String, Integer> e : base.entrySet()) {
                int baseLevel = levels.getOrDefault(e.getKey(), 0);
                result.put(e.getKey(), e.getValue() - baseLevel);
            }
            return result;
        } catch (Throwable t) {
            return Collections.emptyMap();
        }
    }

    private static Map<String, Integer> getInternalEffectivePoints(Player player) {
        Map<String, Integer> base = refreshBaseLevels();

        Map<String, Integer> levels;
        // When m_5776_ of the player's m_9236_ is true, levels come from InternalAttributesClient;
        // otherwise from the INTERNAL capability, and a missing capability gives an empty map.
        if (player.m_9236_().m_5776_()) {
            levels = InternalAttributesClient.getStoredLevels();
        } else {
            LazyOptional<InternalAttributes> capOpt = player.getCapability(InternalAttributesCapability.INTERNAL);
            InternalAttributes cap = capOpt.resolve().orElse(null);
            if (cap == null) return Collections.emptyMap();
            levels = cap.getLevels();
        }

        Map<String, Integer> result = new LinkedHashMap<>();
        // Keys come from the base-level table, not the player's levels, and an attribute missing
        // from the levels defaults to its base level. With base strength 10, a missing entry gives
        // 0 and level 13 gives 3.
        for (String attr : base.keySet()) {
            int lv = levels.getOrDefault(attr, base.getOrDefault(attr, 0));
            result.put(attr, lv - base.getOrDefault(attr, 0));
        }
        return result;
    }

    public static int getEffectivePoint(Player player, String attributeName) {
        if (attributeName == null) return 0;

        if (isPresent()) {
            Object cap = resolveCap(player);
            if (cap == null) return 0;
            try {
                // The int cast unboxes the reflective result, so a null level throws and is caught
                // below as 0.
                int level = (int) getLevelMethod.invoke(cap, attributeName);
                return level - refreshBaseLevels().getOrDefault(attributeName, 0);
            } catch (Throwable t) {
                return 0;
            }
        }

        Map<String, Integer> levels;
        if (player.m_9236_().m_5776_()) {
            levels = InternalAttributesClient.getStoredLevels();
        } else {
            LazyOptional<InternalAttributes> capOpt = player.getCapability(InternalAttributesCapability.INTERNAL);
            InternalAttributes cap = capOpt.resolve().orElse(null);
            if (cap == null) return 0;
            levels = cap.getLevels();
        }
        int base = refreshBaseLevels().getOrDefault(attributeName, 0);
        // Same rule as the map version: an attribute with no stored level defaults to its base
        // level and yields 0.
        return levels.getOrDefault(attributeName, base) - base;
    }

    // ===================================================================
    // baseLevels 获取 —— 三层降级
    // 1. More Attributes 的 AttributeLoader.Attributes 列表
    // 2. Internal Attributes config
    // 3. 硬编码 FALLBACK_ATTRIBUTES + FALLBACK_BASE_LEVELS
    // ===================================================================

    public static Map<String, Integer> refreshBaseLevels() {
        // Double-checked locking: the fast path reads the volatile cache once without locking.
        Map<String, Integer> cached = baseLevels;
        if (cached != null) return cached;

        synchronized (MoreAttributesBridge.class) {
            // Checked again under the lock because another thread may have finished building the
            // map while this one waited.
            if (baseLevels != null) return baseLevels;

            Map<String, Integer> result = new LinkedHashMap<>();
            boolean ok = false;

            // 第一层：More Attributes
            if (isPresent()) {
                try {
                    Class<?> loaderClass = Class.forName(ATTR_LOADER_CLASS);
                    Field listField = loaderClass.getField(ATTR_LIST_FIELD);
                    Object listObj = listField.get(null);
                    // If the field is not a List, ok stays false and the config tier runs. If
                    // reading one entry throws, the entries already read stay in result and the
                    // later tiers add to them.
                    if (listObj instanceof List<?> list) {
                        for (Object data : list) {
                            if (data == null) continue;
                            Field nameF = data.getClass().getField("name");
                            Field baseF = data.getClass().getField("baseLevel");
                            Object nameVal = nameF.get(data);
                            if (nameVal instanceof String name) {
                                result.put(name, (int) baseF.get(data));
                            }
                        }
                        // ok is set even for an empty list; the isEmpty checks below still let the
                        // later tiers fill the map.
                        ok = true;
                    }
                } catch (Throwable ignored) {
                }
            }

            // 第二层：Internal Attributes config
            if (!ok || result.isEmpty()) {
                // Config entries are added on top of whatever the first tier left, and replace any
                // keys they share.
                Map<String, Integer> internal = ConfigLoader.getInternalBaseLevels();
                if (internal != null && !internal.isEmpty()) {
                    result.putAll(internal);
                    ok = true;
                }
            }

            // 第三层：硬编码降级
            if (!ok || result.isEmpty()) {
                // With the shown tables, strength gets base level 10 and the other eight names get
                // 0.
                for (String name : FALLBACK_ATTRIBUTES) {
                    result.put(name, FALLBACK_BASE_LEVELS.getOrDefault(name, 0));
                }
            }

            // Wrapped as unmodifiable because every caller shares this one cached map.
            baseLevels = Collections.unmodifiableMap(result);
            return baseLevels;
        }
    }

    public static List<String> getAttributeNames() {
        // An immutable snapshot of the base-level keys in insertion order, taken from the cached
        // map.
        return List.copyOf(refreshBaseLevels().keySet());
    }

    public static void invalidate() {
        // Only drops the cache; the three-tier lookup reruns on the next refreshBaseLevels call.
        baseLevels = null;
    }
}
