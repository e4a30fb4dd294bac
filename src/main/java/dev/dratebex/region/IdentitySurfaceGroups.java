/*
 * Buckets values by owner key using reference identity through IdentityHashMap, so owner objects
 * that are equal but distinct form separate groups. Groups keep the order in which owners first
 * appear, and each group keeps its values in input order. matching then gathers the values of
 * every group tied to a requested owner.
 */
package dev.dratebex.region;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Function;

/**
 * Stores screens that share a render owner while retaining screen identity for
 * per-instance readiness and selection decisions.
 */
public final class IdentitySurfaceGroups<K, V> {
    private final List<Group<K, V>> groups;

    /**
     * The owner function runs once per value, and a null owner is a valid key that gets its own
     * group.
     */
    public IdentitySurfaceGroups(List<V> values, Function<V, K> owner) {
        IdentityHashMap<K, List<V>> buckets = new IdentityHashMap<>();
        ArrayList<K> keys = new ArrayList<>();
        for (V value : values) {
            K key = owner.apply(value);
            List<V> bucket = buckets.get(key);
            if (bucket == null) {
                bucket = new ArrayList<>();
                buckets.put(key, bucket);
                keys.add(key);
            }
            bucket.add(value);
        }
        ArrayList<Group<K, V>> result = new ArrayList<>();
        for (K key : keys) result.add(new Group<>(key, List.copyOf(buckets.get(key))));
        this.groups = List.copyOf(result);
    }

    public List<V> matching(K owner, BiPredicate<K, K> linked) {
        List<V> result = null;
        for (Group<K, V> group : groups) {
            // A group matches when its owner is the same reference, or when the predicate, called
            // as (group owner, requested owner), accepts it.
            if (group.owner != owner && !linked.test(group.owner, owner)) continue;
            if (result == null) {
                result = group.values;
            } else {
                ArrayList<V> merged = new ArrayList<>(result);
                merged.addAll(group.values);
                result = merged;
            }
        }
        // With one matching group its stored list comes back as is, several are concatenated in
        // group order, and none gives an empty list.
        return result == null ? List.of() : result;
    }

    private record Group<K, V>(K owner, List<V> values) {}
}
