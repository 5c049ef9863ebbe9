// Stand-in for FML's ModList: the ids of the mods loaded in this run.
package net.neoforged.fml;

import java.util.Set;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private static Set<String> loaded = Set.of();

    public static ModList get() { return INSTANCE; }

    /** Set by FMLLoader at start. */
    public static void setLoaded(Set<String> ids) { loaded = Set.copyOf(ids); }

    public boolean isLoaded(String modId) { return loaded.contains(modId); }

    public Set<String> ids() { return loaded; }
}
