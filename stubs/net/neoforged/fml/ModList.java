// Stand-in for NeoForge's ModList (host program, not rebuilt): the ids of the mods loaded on the stand-in server.
package net.neoforged.fml;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Set<String> ids = ConcurrentHashMap.newKeySet();

    private ModList() {
        ids.add("minecraft");
        ids.add("neoforge");
        ids.add("pixelmon");
        ids.add("stellar_gyms");
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return ids.contains(modId);
    }

    /** Used by the stand-in server when an optional mod (e.g. "viscript_shop") is present. */
    public void add(String modId) {
        ids.add(modId);
    }
}
