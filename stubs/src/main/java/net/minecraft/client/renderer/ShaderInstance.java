// Stand-in for Minecraft's ShaderInstance (not served here): only what the mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

/** No GL program is compiled: uniforms and samplers are accepted and dropped. */
public class ShaderInstance {
    private static final AbstractUniform DUMMY = new AbstractUniform();

    public ShaderInstance(ResourceProvider provider, ResourceLocation location, VertexFormat format) throws IOException {
    }

    ShaderInstance() {
    }

    public AbstractUniform safeGetUniform(String uniform) {
        return DUMMY;
    }

    public void setSampler(String sampler, Object texture) {
    }

    public void apply() {
    }
}
