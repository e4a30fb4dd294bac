// Stand-in for Create's SeatBlock (not served here): only what the mod calls.
package com.simibubi.create.content.contraptions.actors.seat;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;

public class SeatBlock extends Block {
    public SeatBlock(Properties properties) {
        super(properties);
    }

    /** True when a seat entity sits in the block at the position. */
    public static boolean isSeatOccupied(Level level, BlockPos pos) {
        return !level.getEntitiesOfClass(SeatEntity.class, new AABB(pos)).isEmpty();
    }

    /** Puts a new seat entity into the block and lets the entity ride it. */
    public static void sitDown(Level level, BlockPos pos, Entity entity) {
        if (level.isClientSide) return;
        SeatEntity seat = new SeatEntity(level, pos);
        level.addFreshEntity(seat);
        entity.startRiding(seat);
    }
}
