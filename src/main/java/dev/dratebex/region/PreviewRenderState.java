/*
 * Counts open preview scopes in one static depth. enter opens a Scope that increments it, and
 * close decrements it once, so active is true while any scope stays open.
 */
package dev.dratebex.region;

/** Tracks nested preview render scopes. */
public final class PreviewRenderState {
    private static int depth;

    private PreviewRenderState() {}

    public static boolean active() {
        return depth > 0;
    }

    public static Scope enter() {
        return new Scope();
    }

    public static final class Scope implements AutoCloseable {
        private boolean closed;

        private Scope() {
            depth++;
        }

        @Override
        public void close() {
            // A second close is ignored, so depth is never lowered twice.
            if (!closed) {
                closed = true;
                depth--;
            }
        }
    }
}
