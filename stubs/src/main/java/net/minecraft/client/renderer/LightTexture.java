// Stand-in for Minecraft's LightTexture (not served here): only what the mod calls.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.texture.DynamicTexture;

public class LightTexture {
    public static final int FULL_BRIGHT = 0xF000F0;

    private final DynamicTexture lightTexture = new DynamicTexture(16, 16, false);
}
