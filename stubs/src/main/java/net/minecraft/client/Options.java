// Stand-in for Minecraft's Options (not served here): only what the mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class Options {
    public final KeyMapping keyShift = new KeyMapping("key.sneak", 340, "key.categories.movement");
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, "key.categories.gameplay");
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);

    public OptionInstance<Integer> renderDistance() {
        return renderDistance;
    }

    public int getEffectiveRenderDistance() {
        return renderDistance.get();
    }

    public CameraType getCameraType() {
        // Always first person here; the game returns the camera type the player chose.
        return CameraType.FIRST_PERSON;
    }
}
