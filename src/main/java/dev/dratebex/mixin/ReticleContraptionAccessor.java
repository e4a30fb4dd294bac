/*
 * Opens Create's Contraption capture and addBlock methods to outside callers as invokers. The pair
 * that capture returns for a level and position, a structure block info with its block entity, has
 * exactly the type that addBlock takes, so the two can be chained.
 */
package dev.dratebex.mixin;

import com.simibubi.create.content.contraptions.Contraption;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.apache.commons.lang3.tuple.Pair;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = Contraption.class, remap = false)
public interface ReticleContraptionAccessor {
	@Invoker("capture")
	Pair<StructureTemplate.StructureBlockInfo, BlockEntity> omni$reticleCapture(
		Level level, BlockPos position
	);

	@Invoker("addBlock")
	void omni$reticleAdd(
		Level level,
		BlockPos position,
		Pair<StructureTemplate.StructureBlockInfo, BlockEntity> captured
	);
}
