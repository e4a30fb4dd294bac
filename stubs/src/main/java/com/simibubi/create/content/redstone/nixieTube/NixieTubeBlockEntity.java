// Stand-in for Create's NixieTubeBlockEntity (not served here): only what the mod calls.
package com.simibubi.create.content.redstone.nixieTube;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class NixieTubeBlockEntity extends SmartBlockEntity {
    public NixieTubeBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
