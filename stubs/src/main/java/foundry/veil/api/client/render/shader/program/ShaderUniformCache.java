// Stand-in for Veil's ShaderUniformCache (not served here): only what the mod calls.
package foundry.veil.api.client.render.shader.program;

import java.util.LinkedHashMap;
import java.util.Map;

public class ShaderUniformCache {
    private final Map<String, Uniform> samplers = new LinkedHashMap<>();

    public Map<String, Uniform> getSamplers() {
        return samplers;
    }

    public static final class Uniform {
    }
}
