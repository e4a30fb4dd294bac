// Stand-in for Create's SimpleRegistry (not served here): only what the mod calls.
package com.simibubi.create.api.registry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Values registered by key; a later registration for the same key replaces the earlier one. */
public class SimpleRegistry<K, V> {
    private final Map<K, V> entries = new ConcurrentHashMap<>();

    public void register(K key, V value) {
        entries.put(key, value);
    }

    public V get(K key) {
        return key == null ? null : entries.get(key);
    }
}
