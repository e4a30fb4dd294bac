/*
 * Accessor exposing a Create contraption's updateTags map of block positions to tags, so mod code
 * can reach it directly.
 */
package dev.dratebex.mixin;

import com.simibubi.create.content.contraptions.Contraption;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = Contraption.class, remap = false)
public interface ContraptionScreenAccessor {
    @Accessor("updateTags")
    Map<BlockPos, CompoundTag> omni$updateTags();

}
