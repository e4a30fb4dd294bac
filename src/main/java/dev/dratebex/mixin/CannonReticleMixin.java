/*
 * After a mounted cannon or autocannon contraption assembles on the server, finds reticle blocks
 * in the world that touch any assembled block and registers each with the contraption through
 * `ReticleContraptionAccessor`. Bounds are filled in from the block positions when absent. Failed
 * assembly and client-side calls are ignored.
 */
package dev.dratebex.mixin;

import com.simibubi.create.content.contraptions.Contraption;

import dev.dratebex.DrateBex;

import java.util.HashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = {
        "rbasamoyai.createbigcannons.cannon_control.contraption.MountedBigCannonContraption",
        "rbasamoyai.createbigcannons.cannon_control.contraption.MountedAutocannonContraption"
}, remap = false)
public abstract class CannonReticleMixin {
    @Inject(method = "assemble", at = @At("RETURN"))
    private void omni$reticles(Level level, BlockPos localPos, CallbackInfoReturnable<Boolean> cir) {
        // `getReturnValueZ` reads the boolean result of `assemble`; false means nothing was
        // assembled.
        if (!cir.getReturnValueZ() || level.isClientSide) {
            return;
        }
        Contraption contraption = (Contraption) (Object) this;
        ReticleContraptionAccessor access = (ReticleContraptionAccessor) this;

        // Unset bounds become the union of the unit boxes of every local block position.
        if (contraption.bounds == null) {
            for (BlockPos pos : contraption.getBlocks().keySet()) {
                contraption.bounds = contraption.bounds == null
                        ? new AABB(pos)
                        : contraption.bounds.minmax(new AABB(pos));
            }
        }
        // Still null only when the contraption holds no blocks.
        if (contraption.bounds == null) {
            return;
        }

        // reticles directly next to any block of the assembled cannon
        HashSet<BlockPos> probe = new HashSet<>();
        // Keys are local, so adding `anchor` turns them into world positions before stepping one
        // block in each of the six directions; the key set is copied first and the loop reads a
        // snapshot.
        for (BlockPos pos : List.copyOf(contraption.getBlocks().keySet())) {
            for (Direction dir : Direction.values()) {
                probe.add(pos.offset(contraption.anchor).relative(dir));
            }
        }
        // The `HashSet` drops duplicates, so a reticle touching several cannon blocks is
        // registered once.
        for (BlockPos near : probe) {
            // Positions that are part of the contraption itself, checked by converting back to
            // local, are skipped.
            if (level.getBlockState(near).is(DrateBex.RETICLE.get())
                    && !contraption.getBlocks().containsKey(near.subtract(contraption.anchor))) {
                // The value `omni$reticleCapture` returns for that position is passed to
                // `omni$reticleAdd` together with it.
                access.omni$reticleAdd(level, near, access.omni$reticleCapture(level, near));
            }
        }
    }
}
