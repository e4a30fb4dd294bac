// Stand-in for Catnip's CachedBuffers (not served here): only what the mod calls.
package net.createmod.catnip.render;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.minecraft.world.level.block.state.BlockState;

public class CachedBuffers {
    /**
     * Gives a new buffer that draws nothing on every call, unlike Catnip, which bakes and caches
     * the model.
     */
    public static SuperByteBuffer partial(PartialModel partial, BlockState referenceState) {
        return new SuperByteBuffer();
    }
}
