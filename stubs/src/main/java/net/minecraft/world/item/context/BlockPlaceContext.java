// Stand-in for Minecraft's BlockPlaceContext (not served here): only what the mod calls.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Places against the clicked face: into the clicked block if it is air, else next to it. */
public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;
    private final boolean replaceClicked;

    public BlockPlaceContext(Level level, Player player, InteractionHand hand, ItemStack itemStack, BlockHitResult hitResult) {
        super(level, player, hand, itemStack, hitResult);
        relativePos = hitResult.getBlockPos().relative(hitResult.getDirection());
        // Only air counts as replaceable here and in canPlace; Minecraft asks canBeReplaced, so
        // grass or water is replaced too.
        replaceClicked = level.getBlockState(hitResult.getBlockPos()).isAir();
    }

    public BlockPlaceContext(UseOnContext context) {
        this(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
    }

    @Override
    public BlockPos getClickedPos() {
        return replaceClicked ? super.getClickedPos() : relativePos;
    }

    public boolean canPlace() {
        return replaceClicked || getLevel().getBlockState(getClickedPos()).isAir();
    }

    /** The direction closest to where the player looks (NORTH without a player). */
    public Direction getNearestLookingDirection() {
        if (getPlayer() == null) return Direction.NORTH;
        Vec3 look = getPlayer().getLookAngle();
        Direction best = Direction.NORTH;
        double bestDot = Double.NEGATIVE_INFINITY;
        for (Direction direction : Direction.values()) {
            double dot = look.x * direction.getStepX() + look.y * direction.getStepY() + look.z * direction.getStepZ();
            if (dot > bestDot) {
                bestDot = dot;
                best = direction;
            }
        }
        return best;
    }

    public boolean replacingClickedOnBlock() {
        return replaceClicked;
    }
}
