/*
 * Carries the mod's panel data and cabin settings through Create contraption assembly and
 * placement. When a block is read into a contraption, its PanelStore data and any cabin tag are
 * rewritten to anchor-relative positions inside the block's NBT; after each block is added, tagged
 * blocks are passed to MovingScreens. Removal from the world pulls panel data out of the store,
 * and placement back restores it at transformed positions, reloads cabin settings with rotated
 * faces, and turns thin displays to match.
 */
package dev.dratebex.mixin;

import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.StructureTransform;

import dev.dratebex.CabinEntity;
import dev.dratebex.CabinSettings;
import dev.dratebex.MovingScreens;
import dev.dratebex.DrateBex;
import dev.dratebex.PanelBlueprint;
import dev.dratebex.PanelStore;
import dev.dratebex.ThinDisplayBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.apache.commons.lang3.tuple.Pair;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Contraption.class, remap = false)
public abstract class MovingPanelTransferMixin {
    /**
     * Runs on the NBT Create built for a block being assembled and replaces it only when panel
     * data or a cabin tag is present.
     */
    @Inject(method = "getBlockEntityNBT", at = @At("RETURN"), cancellable = true)
    private void omni$capture(
            Level level,
            BlockPos pos,
            CallbackInfoReturnable<CompoundTag> callback
    ) {
        CompoundTag panel = PanelStore.movingData(level, pos);
        CompoundTag original = callback.getReturnValue();
        // With nothing to carry, Create's result, even a null one, is left as it is.
        if (panel == null && (original == null || !original.contains("cabin"))) return;

        // Copying leaves Create's tag untouched; a null original becomes an empty tag so panel
        // data alone can still travel.
        CompoundTag nbt = original == null ? new CompoundTag() : original.copy();
        BlockPos anchor = ((Contraption) (Object) this).anchor;
        if (panel != null) {
            // The mapping turns world positions into offsets from the anchor; e.g. world (105, 64,
            // 20) with anchor (100, 64, 20) becomes (5, 0, 0).
            nbt.put("drateBexPanel", PanelBlueprint.map(
                    panel,
                    worldPos -> worldPos.subtract(anchor)
            ));
        }
        // The cabin tag is wrapped with this block's pos, the same shape rebuilt at placement,
        // mapped to anchor-relative form, then unwrapped back to its cabin part.
        if (nbt.contains("cabin")) {
            CompoundTag cabin = new CompoundTag();
            cabin.putLong("pos", pos.asLong());
            cabin.put("cabin", nbt.getCompound("cabin"));
            nbt.put("cabin", PanelBlueprint.map(
                    cabin,
                    worldPos -> worldPos.subtract(anchor)
            ).getCompound("cabin"));
        }
        callback.setReturnValue(nbt);
    }

    /**
     * After Create adds a block, its stored entry is found by anchor-relative position and, if it
     * carries panel or cabin data, passed to MovingScreens.updateTag.
     */
    @Inject(method = "addBlock", at = @At("RETURN"))
    private void omni$updateTag(
            Level level,
            BlockPos pos,
            Pair<StructureTemplate.StructureBlockInfo, BlockEntity> info,
            CallbackInfo callback
    ) {
        var contraption = (Contraption) (Object) this;
        BlockPos relative = pos.subtract(contraption.anchor);
        var block = contraption.getBlocks().get(relative);
        if (block == null || block.nbt() == null) return;
        // Blocks with neither key need no update tag.
        if (!block.nbt().contains("drateBexPanel") && !block.nbt().contains("cabin")) return;
        MovingScreens.updateTag(contraption, relative, block.nbt());
    }

    /**
     * Runs before Create removes the blocks, while PanelStore still holds panels at their world
     * positions.
     */
    @Inject(method = "removeBlocksFromWorld", at = @At("HEAD"))
    private void omni$remove(Level level, BlockPos offset, CallbackInfo callback) {
        // Panel storage is only changed on the server side.
        if (level.isClientSide) return;
        for (var info : ((Contraption) (Object) this).getBlocks().values()) {
            if (info.nbt() != null && info.nbt().contains("drateBexPanel")) {
                // Stored positions are contraption-local, so adding the offset gives the world
                // position being removed.
                PanelStore.extractMoving(level, info.pos().offset(offset));
            }
        }
    }

    /**
     * Runs after Create has placed the blocks, so the block entities at their new positions can be
     * looked up.
     */
    @Inject(method = "addBlocksToWorld", at = @At("RETURN"))
    private void omni$place(Level level, StructureTransform transform, CallbackInfo callback) {
        if (level.isClientSide) return;
        for (var info : ((Contraption) (Object) this).getBlocks().values()) {
            if (info.nbt() == null) continue;
            // transform.apply maps the contraption-local position to where the block lands in the
            // world.
            BlockPos worldPos = transform.apply(info.pos());
            if (info.nbt().contains("drateBexPanel")) {
                PanelStore.restoreMoving(
                        level,
                        worldPos,
                        info.pos(),
                        info.nbt().getCompound("drateBexPanel"),
                        transform
                );
            }
            // Cabin settings are restored only when the block entity at the landing position
            // really is a CabinEntity.
            if (info.nbt().contains("cabin") && level.getBlockEntity(worldPos) instanceof CabinEntity cabin) {
                CompoundTag nbt = new CompoundTag();
                nbt.putLong("pos", info.pos().asLong());
                nbt.put("cabin", info.nbt().getCompound("cabin"));
                var settings = CabinSettings.load(
                        PanelBlueprint.map(nbt, transform::apply).getCompound("cabin"),
                        level.registryAccess()
                );
                // manualFaces is a bitmask indexed by Direction.get3DDataValue; each set bit moves
                // to its rotated face, e.g. under a turn mapping north to east, bit 2 (north)
                // becomes bit 5 (east).
                int faces = 0;
                for (var direction : Direction.values()) {
                    if ((settings.manualFaces & 1 << direction.get3DDataValue()) != 0) {
                        faces |= 1 << transform.rotateFacing(direction).get3DDataValue();
                    }
                }
                settings.manualFaces = faces;
                // The revision becomes the larger of old plus one and the current time in
                // milliseconds, so it always increases.
                settings.revision = Math.max(settings.revision + 1L, System.currentTimeMillis());
                cabin.apply(settings);
                // Thin displays also get ATTACHED_FACE rotated from the state saved in the
                // contraption; UPDATE_CLIENTS sends the change to clients without neighbour
                // updates.
                if (info.state().is(DrateBex.THIN_DISPLAY.get())) {
                    Direction attachedTo = transform.rotateFacing(
                            info.state().getValue(ThinDisplayBlock.ATTACHED_FACE)
                    );
                    level.setBlock(
                            worldPos,
                            level.getBlockState(worldPos)
                                    .setValue(ThinDisplayBlock.ATTACHED_FACE, attachedTo),
                            Block.UPDATE_CLIENTS
                    );
                }
            }
        }
    }
}
