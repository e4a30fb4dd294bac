// Stand-in for Create Big Cannons's CannonMountBlockEntity (not served here): only what the mod calls.
package rbasamoyai.createbigcannons.cannon_mount;

import com.simibubi.create.content.contraptions.ControlledContraptionEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A mount's block entity: the contraption entity of the cannon it assembled, if any. */
public class CannonMountBlockEntity extends BlockEntity {
    ControlledContraptionEntity contraption;

    public CannonMountBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public ControlledContraptionEntity getContraption() {
        return contraption;
    }
}
