// Stand-in for Minecraft's RenderSystem (not served here): only what the mod calls.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;

/** Keeps the state the mod reads back (shader, shader colour, shader textures); every GL switch is a no-op. */
public class RenderSystem {
    private static final float[] shaderColor = {1.0F, 1.0F, 1.0F, 1.0F};
    private static final int[] shaderTextures = new int[12];
    private static ShaderInstance shader;

    /**
     * Always true here; the game compares the current thread with its render thread.
     */
    public static boolean isOnRenderThread() {
        return true;
    }

    /**
     * This call and the other GL switches below change nothing here, unlike the game.
     */
    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void blendFuncSeparate(int srcColor, int dstColor, int srcAlpha, int dstAlpha) {
    }

    public static void enableCull() {
    }

    public static void disableCull() {
    }

    public static void enableDepthTest() {
    }

    public static void disableDepthTest() {
    }

    public static void depthMask(boolean write) {
    }

    public static void depthFunc(int function) {
    }

    public static void colorMask(boolean red, boolean green, boolean blue, boolean alpha) {
    }

    public static void viewport(int x, int y, int width, int height) {
    }

    public static void bindTexture(int texture) {
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        shaderColor[0] = red;
        shaderColor[1] = green;
        shaderColor[2] = blue;
        shaderColor[3] = alpha;
    }

    public static float[] getShaderColor() {
        return shaderColor;
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier.get();
    }

    public static ShaderInstance getShader() {
        return shader;
    }

    public static void setShaderTexture(int unit, int texture) {
        if (unit >= 0 && unit < shaderTextures.length) shaderTextures[unit] = texture;
    }

    public static int getShaderTexture(int unit) {
        return unit >= 0 && unit < shaderTextures.length ? shaderTextures[unit] : 0;
    }
}
