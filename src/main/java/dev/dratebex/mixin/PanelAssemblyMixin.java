/*
 * Wraps Sable's block-moving step during sub-level assembly: before blocks move, their panel data
 * is captured and a transfer begun; after they move, the captured data is applied through the
 * assembly transform and the transfer ended.
 */
package dev.dratebex.mixin;

import dev.dratebex.PanelStore;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SubLevelAssemblyHelper.class, remap = false)
public abstract class PanelAssemblyMixin {
    /**
     * A per-thread stack lets nested moveBlocks calls on one thread each pop the capture they
     * pushed, in reverse order.
     */
    @Unique
    private static final ThreadLocal<Deque<List<CompoundTag>>> omni$transfers =
            ThreadLocal.withInitial(ArrayDeque::new);

    @Inject(method = "moveBlocks", at = @At("HEAD"))
    private static void omni$capture(
            ServerLevel level,
            SubLevelAssemblyHelper.AssemblyTransform transform,
            Iterable<BlockPos> blocks,
            CallbackInfo callback
    ) {
        omni$transfers.get().push(PanelStore.capture(level, blocks));
        PanelStore.beginTransfer();
    }

    @Inject(method = "moveBlocks", at = @At("RETURN"))
    private static void omni$move(
            ServerLevel level,
            SubLevelAssemblyHelper.AssemblyTransform transform,
            Iterable<BlockPos> blocks,
            CallbackInfo callback
    ) {
        try {
            // try/finally makes endTransfer run even if transfer throws, pairing it with the
            // beginTransfer at the head.
            PanelStore.transfer(level, transform, omni$transfers.get().pop());
        } finally {
            PanelStore.endTransfer();
            // Once the stack is empty the thread-local is cleared, so an idle thread keeps no
            // deque.
            if (omni$transfers.get().isEmpty()) omni$transfers.remove();
        }
    }
}
