// Stand-in for Flywheel's VisualManager (not served here): only what the mod calls.
package dev.engine_room.flywheel.api.visualization;

public interface VisualManager<T> {
    void queueAdd(T object);

    void queueRemove(T object);
}
