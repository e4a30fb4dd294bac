/*
 * Keeps a per-thread nesting count so active() is true while any run() call, including a nested
 * one, is executing on the current thread.
 */
package dev.dratebex.client;

/** Tracks, per thread, whether code is running inside a visual removal run. */
public final class VisualRemovalScope {
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

    private VisualRemovalScope() {
    }

    public static boolean active() {
        return DEPTH.get() > 0;
    }

    public static void run(Runnable action) {
        final int depth = DEPTH.get();
        DEPTH.set(depth + 1);
        try {
            action.run();
        } finally {
            // The outermost run removes the entry instead of storing 0, so an idle thread holds no
            // value.
            if (depth == 0) {
                DEPTH.remove();
            } else {
                DEPTH.set(depth);
            }
        }
    }
}
