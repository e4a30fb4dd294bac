/*
 * Caches, per shader program, the locations of two int uniforms and, on each bind, sets them from
 * the IrisPhotonCompat view flags; destroyed drops a program's cached entries.
 */
package dev.dratebex.client;

import java.util.HashMap;
import java.util.Map;

import org.lwjgl.opengl.GL20;

public final class PhotonTemporalRuntime {
    private static final Map<Integer, Integer> locations = new HashMap<>();
    private static final Map<Integer, Integer> dualLocations = new HashMap<>();

    public static void bind(int program) {
        // A missing uniform gives -1, which is cached too, so the lookup runs once per program and
        // the uniform is only written when it exists.
        int dual = dualLocations.computeIfAbsent(program, id -> GL20.glGetUniformLocation(id, "drateBexDualScene"));
        // glUniform1i writes to the current program, so bind must run while this program is in
        // use.
        if (dual >= 0) GL20.glUniform1i(dual, IrisPhotonCompat.viewPair() ? 1 : 0);
        var location = locations.computeIfAbsent(program,
                id -> GL20.glGetUniformLocation(id, "drateBexScreenPass"));
        // Screen pass is 1 only when the view pair is active and the screen view is selected.
        if (location >= 0) GL20.glUniform1i(location,
                IrisPhotonCompat.viewPair() && IrisPhotonCompat.screenView() ? 1 : 0);
    }

    /**
     * GL can reuse program ids, so entries must be dropped when a program is destroyed or a new
     * program would get stale locations.
     */
    public static void destroyed(int program) {
        locations.remove(program);
        dualLocations.remove(program);
    }
}
