// Stand-in for Minecraft's RenderTarget (not served here): only what the mod calls.
package com.mojang.blaze3d.pipeline;

/** A framebuffer's size and flags; no GL objects are made, ids stay 0. */
public abstract class RenderTarget {
    public int width;
    public int height;
    public int frameBufferId;
    public final boolean useDepth;
    private boolean stencilEnabled;

    protected RenderTarget(boolean useDepth) {
        this.useDepth = useDepth;
    }

    public int getColorTextureId() {
        return 0;
    }

    public int getDepthTextureId() {
        return 0;
    }

    public boolean isStencilEnabled() {
        return stencilEnabled;
    }

    public void enableStencil() {
        stencilEnabled = true;
    }

    public void setFilterMode(int filterMode) {
    }

    /**
     * Ignored here; Minecraft keeps it for clear() to fill with.
     */
    public void setClearColor(float red, float green, float blue, float alpha) {
    }

    public void bindWrite(boolean setViewport) {
    }

    public void clear(boolean clearError) {
    }

    public void destroyBuffers() {
    }
}
