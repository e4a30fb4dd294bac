/*
 * Keeps two backend-created copies for each resource slot, a normal snapshot and a screen
 * snapshot, and copies live resources into and out of them. beginNormal rebuilds the copies only
 * when the resource list changes. captureNormal saves live state into the normal copy and sets the
 * flag that beginScreen and finishScreen require. finishScreen saves the screen copy and then
 * restores normal, promoteScreen leaves the screen state live, and close deletes every copy.
 */
package dev.dratebex.region;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Copies and restores shader render resources between normal and screen snapshots. */
public final class ShaderResourceHistory implements AutoCloseable {
  public record Resource(int slot, int id, int target, int width, int height, int depth, int format, long bytes) {}

  public interface Backend {
    int create(Resource resource);
    void copy(Resource resource, int source, int destination);
    void delete(Resource resource, int id);
  }

  private final Backend backend;
  private List<Resource> layout = List.of();
  private final Map<Integer, Integer> normal = new HashMap<>();
  private final Map<Integer, Integer> screen = new HashMap<>();
  private boolean captured;

  public ShaderResourceHistory(Backend backend) { this.backend = backend; }
  public void beginNormal(List<Resource> resources) {
    captured = false;
    // Record equality compares every field, so an identical list keeps both snapshots, including
    // screen contents saved by earlier passes.
    if (layout.equals(resources)) return;
    close();
    // Assigned before any copy is created so that, if creation fails partway, close can find and
    // delete the copies already made.
    layout = List.copyOf(resources);
    try {
      for (var resource : layout) {
        normal.put(resource.slot(), backend.create(resource));
        var copy = backend.create(resource);
        screen.put(resource.slot(), copy);
        // A new screen copy starts as the live contents, so the first beginScreen restores the
        // current state.
        backend.copy(resource, resource.id(), copy);
      }
    } catch (RuntimeException error) { close(); throw error; }
  }
  public void captureNormal() { save(normal); captured = true; }
  public void beginScreen() {
    if (!captured) throw new IllegalStateException("Missing normal resource snapshot");
    restore(screen);
  }
  /** Saves the complete iteration set and always restores the normal draw snapshot. */
  public void finishScreen() {
    if (!captured) throw new IllegalStateException("Missing normal resource snapshot");
    try { save(screen); } finally { restoreNormal(); }
  }
  public void restoreNormal() {
    if (!captured) return;
    restore(normal);
    captured = false;
  }
  public void promoteScreen() { restore(screen); captured = false; }
  /**
   * Copies each live id into its slot's snapshot, and restore below runs the same loop in the
   * opposite direction.
   */
  private void save(Map<Integer, Integer> destination) { for (var resource : layout) backend.copy(resource, resource.id(), destination.get(resource.slot())); }
  private void restore(Map<Integer, Integer> source) { for (var resource : layout) backend.copy(resource, source.get(resource.slot()), resource.id()); }
  public int resources() { return layout.size(); }
  @Override public void close() {
    for (var resource : layout) {
      var first = normal.get(resource.slot());
      var second = screen.get(resource.slot());
      if (first != null) backend.delete(resource, first);
      if (second != null) backend.delete(resource, second);
    }
    layout = List.of();
    normal.clear();
    screen.clear();
    captured = false;
  }
}
