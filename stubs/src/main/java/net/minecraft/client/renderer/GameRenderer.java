// Stand-in for Minecraft's GameRenderer (not served here): only what the mod calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;

import org.joml.Matrix4f;

public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance();

    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The camera, moved to the camera entity's eyes on every call. */
    public Camera getMainCamera() {
        // Moved on each call; the game sets it up once per frame.
        mainCamera.setup(minecraft.getCameraEntity());
        return mainCamera;
    }

    /** A frame's world render (a mixin target: its LevelRenderer.renderLevel call is wrapped). */
    public void renderLevel(DeltaTracker deltaTracker) {
        minecraft.levelRenderer.renderLevel(deltaTracker, true, getMainCamera(), this, lightTexture, new Matrix4f(), new Matrix4f());
    }

    public static ShaderInstance getPositionColorShader() {
        return POSITION_COLOR;
    }
}
