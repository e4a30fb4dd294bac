/*
 * An item whose only job is to trigger `CabinManager.locateHud` on the server. It passes null when
 * used in the air and the clicked position when used on a block. On the client, both paths only
 * report success.
 */
package dev.dratebex;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/** Item that asks CabinManager to locate the HUD, optionally starting from a clicked block. */
public final class HudLocator extends Item {
    public HudLocator(Properties properties) {super(properties);}

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Only the server calls `locateHud`. The null position means there is no block to start
        // from.
        if (!level.isClientSide && player instanceof ServerPlayer server) CabinManager.locateHud(server, null);
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Clicking a block passes that position as the starting point for the search.
        if (!context.getLevel().isClientSide && context.getPlayer() instanceof ServerPlayer server)
            CabinManager.locateHud(server, context.getClickedPos());
        // Both client and server return the sided success result, whether or not `locateHud` ran.
        return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
    }
}
