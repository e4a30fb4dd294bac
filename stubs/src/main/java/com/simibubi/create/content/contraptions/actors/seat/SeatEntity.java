// Stand-in for Create's SeatEntity (not served here): only what the mod calls.
package com.simibubi.create.content.contraptions.actors.seat;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** The invisible entity a player rides while sitting on a seat block; it sits inside that block. */
public class SeatEntity extends Entity {
    public SeatEntity(Level level, BlockPos pos) {
        super(level);
        setPos(pos.getX() + .5, pos.getY(), pos.getZ() + .5);
    }

    /** A seat nobody rides any more goes away. */
    @Override
    public void tick() {
        super.tick();
        // Create also discards a seat whose block is gone.
        if (!level().isClientSide && getPassengers().isEmpty()) discard();
    }
}
