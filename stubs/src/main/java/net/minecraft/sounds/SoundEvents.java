// Stand-in for Minecraft's SoundEvents (not served here): only what the mod calls.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    private SoundEvents() {}

    public static final SoundEvent LEVER_CLICK =
            SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("block.lever.click"));
}
