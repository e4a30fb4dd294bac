/*
 * Hides three sampler names from a sampler map, so callers see only the shader's own samplers.
 */
package dev.dratebex.client;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Strips DrateBex's private samplers from a shader's sampler map. */
public final class PrivateSamplerIsolation {
    private PrivateSamplerIsolation() {
    }

    /**
     * When none of the three keys is present, the same map instance is returned without copying.
     * Otherwise the result is a read-only copy that keeps the input's order.
     */
    public static <T> Map<String, T> originalSamplers(Map<String, T> actual) {
        if (!actual.containsKey("omni_native_clip_mask")
                && !actual.containsKey("omni_native_clip_depth")
                && !actual.containsKey("omni_model_planes"))
            return actual;
        Map<String, T> filtered = new LinkedHashMap<>(actual);
        filtered.remove("omni_native_clip_mask");
        filtered.remove("omni_native_clip_depth");
        filtered.remove("omni_model_planes");
        return Collections.unmodifiableMap(filtered);
    }
}
