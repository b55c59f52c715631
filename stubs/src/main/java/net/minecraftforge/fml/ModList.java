// Stand-in for Forge's ModList: which mods are loaded (set by the stand-in game's launcher).
package net.minecraftforge.fml;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class ModList {
    private static ModList INSTANCE;

    private final Set<String> modIds;

    private ModList(Set<String> modIds) {
        this.modIds = Collections.unmodifiableSet(new LinkedHashSet<>(modIds));
    }

    /** Host side: the launcher names the loaded mods once, before any mod is constructed. */
    public static ModList of(Set<String> modIds) {
        INSTANCE = new ModList(modIds);
        return INSTANCE;
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return modIds.contains(modId);
    }
}
