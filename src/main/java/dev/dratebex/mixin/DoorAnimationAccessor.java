/*
 * Gives outside code the sliding door block entity's private special-render check for a given
 * block state, and its `LerpedFloat` animation value, without changing how the door uses them.
 */
package dev.dratebex.mixin;

import com.simibubi.create.content.decoration.slidingDoor.SlidingDoorBlockEntity;

import net.createmod.catnip.animation.LerpedFloat;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = SlidingDoorBlockEntity.class, remap = false)
public interface DoorAnimationAccessor {
    @Invoker("shouldRenderSpecial")
    boolean omni$renderSpecial(BlockState state);

    @Accessor("animation")
    LerpedFloat omni$animation();
}
