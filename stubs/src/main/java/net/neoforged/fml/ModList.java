// Stand-in for NeoForge's ModList (not served here): only what the mod calls.
package net.neoforged.fml;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** The mods present in this run: those with a container, plus the ids of other mods the loader found. */
public class ModList {
    private static ModList instance;
    private final Map<String, ModContainer> containers;
    private final Set<String> loaded;

    private ModList(Map<String, ModContainer> containers, Set<String> loaded) {
        this.containers = containers;
        this.loaded = loaded;
    }

    /** Null until the loader has built the list, as in the real game before loading. */
    public static ModList get() {
        return instance;
    }

    public static ModList of(Map<String, ModContainer> containers, Set<String> loaded) {
        instance = new ModList(Map.copyOf(containers), Set.copyOf(loaded));
        return instance;
    }

    public boolean isLoaded(String modId) {
        return containers.containsKey(modId) || loaded.contains(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }
}
