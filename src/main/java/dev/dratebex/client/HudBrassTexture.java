package dev.dratebex.client;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.slf4j.LoggerFactory;

/** The Brass pack's editable ornament.png, drawn over the HUD sphere like the Xi front artwork. */
final class HudBrassTexture {
    /** Starts at Long.MIN_VALUE so the first render always reads the pack once. */
    private static long revision = Long.MIN_VALUE;
    /**
     * Null while no ornament is loaded; render() draws nothing then.
     */
    private static ResourceLocation id;

    /**
     * Reloads the PNG only when the artwork revision changes. The old texture is released first,
     * so a file that fails to load leaves no artwork rather than stale artwork.
     */
    private static void load() {
        if (revision == HudPacks.artworkRevision) return;
        // The revision is recorded before loading, so a failing file is not retried every frame,
        // only after the next revision change.
        revision = HudPacks.artworkRevision;
        Minecraft minecraft = Minecraft.getInstance();
        if (id != null) minecraft.getTextureManager().release(id);
        id = null;
        try {
            Path path = HudPacks.root().resolve(HudPacks.selected()).resolve("ornament.png");
            // The same name on every reload keeps a single texture id. artwork() rejects links,
            // oversized files and images above 4096×4096.
            id = minecraft.getTextureManager().register("omni_brass_ornament", HudXiTexture.artwork(path));
        } catch (Exception exception) {
            LoggerFactory.getLogger("DrateBex").warn("Cannot load editable Brass HUD PNG", exception);
        }
    }

    /** The ornament spans the 1920×1080 layout projected onto the sphere, turned with the heading. */
    static void render(double radius, Quaterniond rotation, double yaw, Matrix4f modelView, Matrix4f projection, int brightness) {
        float opacity = HudAppearance.opacity();
        // Below 0.001 the HUD is treated as invisible, so the pack is not even loaded.
        if (opacity < .001F) return;
        load();
        if (id == null) return;
        ShaderInstance shader = PartitionRenderer.hudTextureShader();
        if (shader == null) return;
        shader.setSampler("ArtworkSampler", Minecraft.getInstance().getTextureManager().getTexture(id).getId());
        // Mode 2 samples the artwork as it is, as for the Xi side panels.
        shader.safeGetUniform("TextureMode").set(2F);
        // Brightness is a percentage, so 100 gives 1.0.
        shader.safeGetUniform("Brightness").set(brightness / 100F);
        var tags = ServerRenderState.filter;
        // Without a server hudSaturation tag the saturation is 75, passed as 0.75.
        shader.safeGetUniform("Saturation").set((tags.contains("hudSaturation") ? tags.getInt("hudSaturation") : 75) / 100F);
        shader.safeGetUniform("HudOpacity").set(opacity);
        // Uses the same sphere mesh as the Xi front artwork.
        HudXiTexture.sphere(radius, rotation, yaw, modelView, projection, shader);
    }
}
