// Stand-in for Minecraft's TextureTarget (not served here): only what the mod calls.
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    /**
     * Unlike Minecraft, allocates no framebuffer here.
     */
    public TextureTarget(int width, int height, boolean useDepth, boolean clearError) {
        super(useDepth);
        this.width = width;
        this.height = height;
    }
}
