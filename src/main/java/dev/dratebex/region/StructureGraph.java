/*
 * Decides which links count as physical and finds every block reachable from a start block over a
 * set of undirected edges.
 */
package dev.dratebex.region;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/** Connectivity of blocks linked by physical edges. */
public final class StructureGraph {
  public record Edge(UUID a, UUID b) {}
  public static boolean physical(String role, boolean inert, boolean movable, UUID a, UUID b) {
    // True only for one of the four listed roles, between two distinct blocks that are neither
    // inert nor movable.
    return !inert && !movable && !a.equals(b) && Set.of("FIXED", "FREE", "ROTARY", "GENERIC").contains(role);
  }
  public static Set<UUID> connected(UUID start, Collection<Edge> edges) {
    var graph = new HashMap<UUID, Set<UUID>>();
    for (var edge : edges) {
      graph.computeIfAbsent(edge.a(), ignored -> new HashSet<>()).add(edge.b());
      graph.computeIfAbsent(edge.b(), ignored -> new HashSet<>()).add(edge.a());
    }
    var visited = new HashSet<UUID>();
    var queue = new ArrayDeque<UUID>(); queue.add(start);
    // Breadth-first search in which visited.add stops cycles; start is returned even when no edge
    // touches it.
    while (!queue.isEmpty()) { var current = queue.remove(); if (visited.add(current)) queue.addAll(graph.getOrDefault(current, Set.of())); }
    return Set.copyOf(visited);
  }
}
