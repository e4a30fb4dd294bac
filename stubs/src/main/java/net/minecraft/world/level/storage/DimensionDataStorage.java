// Stand-in for Minecraft's DimensionDataStorage (not served here): only what the mod calls.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * A level's SavedData by name. {@code disk} stands for the level's data folder: save() writes each
 * dirty entry's tag there under its name, and computeIfAbsent reads it back from there on first use.
 */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Map<String, CompoundTag> disk;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(Map<String, CompoundTag> disk, HolderLookup.Provider registries) {
        this.disk = disk;
        this.registries = registries;
    }

    public synchronized <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data == null) {
            data = factory.constructor().get();
            set(name, data);
        }
        return data;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null && disk.containsKey(name)) {
            data = factory.deserializer().apply(disk.get(name).copy(), registries);
            cache.put(name, data);
        }
        return (T) data;
    }

    public synchronized void set(String name, SavedData data) {
        cache.put(name, data);
    }

    /** Writes every dirty entry to disk and marks it clean. */
    public synchronized void save() {
        for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
            if (!entry.getValue().isDirty()) continue;
            disk.put(entry.getKey(), entry.getValue().save(new CompoundTag(), registries));
            entry.getValue().setDirty(false);
        }
    }
}
