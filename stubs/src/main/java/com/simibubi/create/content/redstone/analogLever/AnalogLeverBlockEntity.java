// Stand-in for Create's AnalogLeverBlockEntity (not served here): only what the mod calls.
package com.simibubi.create.content.redstone.analogLever;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.dratebex.mixin.AnalogLeverStateAccessor;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A lever with a signal of 0 to 15 that steps by one per turn. Implements the mod's accessor as
 * the applied mixin would.
 */
public class AnalogLeverBlockEntity extends SmartBlockEntity implements AnalogLeverStateAccessor {
    private int state = 0;

    public AnalogLeverBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** One step down when turned back, one up otherwise, kept within 0 to 15. */
    public void changeState(boolean back) {
        int previous = state;
        state = Math.clamp(state + (back ? -1 : 1), 0, 15);
        if (previous != state) {
            setChanged();
            sendData();
        }
    }

    public int getState() {
        return state;
    }

    @Override
    public void omni$state(int leverState) {
        state = leverState;
    }
}
