// Stand-in for Minecraft's Registry (not served here): only what the mod calls.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * A name-to-value map. A registry with a default name answers unknown names with the default's value
 * and unknown values with the default name, as the block and item registries do (air).
 */
public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultName;
    private final Map<ResourceLocation, T> byName = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultName) {
        this.key = key;
        this.defaultName = defaultName;
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation name, T value) {
        // Never frozen here, unlike Minecraft, whose registries refuse new entries once bootstrap
        // ends.
        if (registry.byName.containsKey(name)) throw new IllegalStateException("Duplicate registration " + name);
        registry.byName.put(name, value);
        registry.byValue.put(value, name);
        return value;
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    public ResourceLocation getKey(T value) {
        ResourceLocation name = byValue.get(value);
        return name != null ? name : defaultName;
    }

    public T get(ResourceLocation name) {
        T value = byName.get(name);
        return value != null || defaultName == null ? value : byName.get(defaultName);
    }

    public boolean containsKey(ResourceLocation name) { return byName.containsKey(name); }
}
