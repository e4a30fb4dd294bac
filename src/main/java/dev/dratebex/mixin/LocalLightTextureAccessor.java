/*
 * Exposes the light texture's private `DynamicTexture`, the texture holding the current lightmap,
 * to other code.
 */
package dev.dratebex.mixin;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = LightTexture.class, remap = false)
public interface LocalLightTextureAccessor {
    @Accessor("lightTexture")
    DynamicTexture omni$localLightTexture();
}
