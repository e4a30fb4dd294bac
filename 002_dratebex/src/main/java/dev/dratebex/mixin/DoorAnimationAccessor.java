/*
 * Mixin accessor that exposes the private animation field of Create's sliding door block entity as
 * a LerpedFloat getter.
 */
package dev.dratebex.mixin;

import com.simibubi.create.content.decoration.slidingDoor.SlidingDoorBlockEntity;

import net.createmod.catnip.animation.LerpedFloat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = SlidingDoorBlockEntity.class, remap = false)
public interface DoorAnimationAccessor {
    @Accessor("animation")
    LerpedFloat omni$animation();
}
