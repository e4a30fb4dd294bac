// Stand-in for Minecraft's DynamicTexture (not served here): only what the mod calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
    }

    public DynamicTexture(int width, int height, boolean clear) {
        this.pixels = new NativeImage(width, height, clear);
    }

    public void setPixels(NativeImage pixels) {
        // The game closes the old image.
        this.pixels = pixels;
    }

    public void upload() {
    }
}
