// Stand-in for NeoForge's RenderTypeHelper (not served here): only what the mod calls.
package net.neoforged.neoforge.client;

import net.minecraft.client.renderer.RenderType;

public final class RenderTypeHelper {
    private RenderTypeHelper() {
    }

    /** The entity render type matching a chunk layer; drawing is not run here, so the layer itself serves. */
    public static RenderType getEntityRenderType(RenderType chunkRenderType, boolean cull) {
        return chunkRenderType;
    }
}
