/*
 * Collapses overlapping rectangular markers to one kept marker per cluster. Boxes that overlap
 * directly or through a chain of overlapping boxes are merged with a union-find over indices into
 * a left-sorted list. Each group then keeps its highest-priority member, and only the kept ids are
 * returned.
 */
package dev.dratebex.region;

import java.util.Comparator;

public final class RadarOverlap {
    public record Marker(
        String id,
        double left,
        double bottom,
        double right,
        double top,
        boolean identified,
        boolean selected
    ) {}

    public static boolean named(String label) {
        return label != null && !label.isBlank() && !label.strip().equalsIgnoreCase("UNKNOWN");
    }

    /**
     * Finds the group representative and halves the path while climbing, so later lookups along
     * the same chain take fewer steps.
     */
    private static int root(int[] parents, int value) {
        while (parents[value] != value) {
            parents[value] = parents[parents[value]];
            value = parents[value];
        }
        return value;
    }

    /**
     * Returns the id of the single marker retained for each transitive bounding-box
     * overlap group. The sweep keeps proximity transitivity without comparing every
     * marker pair.
     */
    public static java.util.Set<String> full(java.util.Collection<Marker> markers) {
        java.util.List<Marker> sorted = new java.util.ArrayList<>();
        for (Marker marker : markers) {
            // Markers with non-finite edges or inverted extents are dropped here, so their ids
            // never appear in the result.
            if (Double.isFinite(marker.left) && Double.isFinite(marker.right)
                && Double.isFinite(marker.bottom) && Double.isFinite(marker.top)
                && marker.left <= marker.right && marker.bottom <= marker.top) sorted.add(marker);
        }
        // Sorting by left edge lets the inner loop stop at the first marker that starts right of
        // first.right. Ties broken by id keep the order deterministic.
        sorted.sort(Comparator.comparingDouble(Marker::left).thenComparing(Marker::id));
        int count = sorted.size();
        int[] parents = new int[count];
        for (int i = 0; i < count; i++) parents[i] = i;
        for (int i = 0; i < count; i++) {
            Marker first = sorted.get(i);
            for (int j = i + 1; j < count; j++) {
                Marker second = sorted.get(j);
                if (second.left > first.right) break;
                // Both tests are inclusive, so boxes whose edges only touch still join. For
                // example, vertical spans [0,1] and [1,2] merge.
                if (first.bottom <= second.top && second.bottom <= first.top) {
                    int firstRoot = root(parents, i);
                    int secondRoot = root(parents, j);
                    if (firstRoot != secondRoot) parents[secondRoot] = firstRoot;
                }
            }
        }
        // Identified markers win first, then selected ones, then the lexicographically smallest
        // id. For two unidentified, unselected markers "b" and "a", "a" is kept.
        Comparator<Marker> priority = Comparator.comparing(Marker::identified).reversed()
            .thenComparing(Comparator.comparing(Marker::selected).reversed())
            .thenComparing(Marker::id);
        java.util.Map<Integer, Marker> winners = new java.util.HashMap<>();
        for (int i = 0; i < count; i++) {
            int group = root(parents, i);
            Marker marker = sorted.get(i);
            Marker current = winners.get(group);
            if (current == null || priority.compare(marker, current) < 0) winners.put(group, marker);
        }
        java.util.Set<String> result = new java.util.HashSet<>();
        for (Marker marker : winners.values()) result.add(marker.id);
        return java.util.Set.copyOf(result);
    }
}
