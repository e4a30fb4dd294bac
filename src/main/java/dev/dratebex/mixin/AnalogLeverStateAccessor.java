/*
 * Exposes a generated setter for the analog lever block entity's private `state` field, so other
 * code can write the lever's integer state directly.
 */
package dev.dratebex.mixin;

import com.simibubi.create.content.redstone.analogLever.AnalogLeverBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = AnalogLeverBlockEntity.class, remap = false)
public interface AnalogLeverStateAccessor {
    @Accessor("state")
    void omni$state(int leverState);
}
