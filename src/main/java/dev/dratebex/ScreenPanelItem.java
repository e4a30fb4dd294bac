/*
 * Screen panel item that attaches panels to block faces through PanelStore. A lowest-priority
 * right-click listener lets a Create wrench pick a display's face or remove a panel. Every change
 * is gated by mayBuild, mayInteract and mayUseItemAt. The client only reports success, and only
 * the server changes blocks or the panel store.
 */
package dev.dratebex;

import com.simibubi.create.content.equipment.wrench.WrenchItem;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "omni_display")
public final class ScreenPanelItem extends Item {
    @Override public Component getName(ItemStack stack) { return ScreenNamedItem.name(super.getName(stack)); }

    public ScreenPanelItem(Properties properties) { super(properties); }

    @Override public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        tip.add(Component.translatable("tooltip.omni_display.screen_panel.place"));
        tip.add(Component.translatable("tooltip.omni_display.screen_panel.remove"));
        tip.add(Component.translatable("tooltip.omni_display.screen_panel.configure"));
        tip.add(Component.translatable("tooltip.omni_display.screen_panel.hud_key").withStyle(ChatFormatting.GOLD));
        tip.add(Component.translatable("tooltip.omni_display.screen_panel.filter_key").withStyle(ChatFormatting.GOLD));
    }

    /**
     * Sneak-use removes the panel on the clicked face; otherwise it attaches one. PASS when the
     * store refuses lets other handlers proceed. In creative mode the item is not consumed and
     * detach receives false.
     */
    @Override public InteractionResult useOn(UseOnContext use) {
        var player = use.getPlayer(); var level = use.getLevel();
        var clicked = use.getClickedPos(); var face = use.getClickedFace();
        if (player == null || !player.mayBuild() || !level.mayInteract(player, clicked)
                || !player.mayUseItemAt(clicked, face, use.getItemInHand())) return InteractionResult.FAIL;
        // The client returns SUCCESS for the hand swing without touching state; the server does
        // the work.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (player.isShiftKeyDown()) {
            return PanelStore.detach(level, clicked, face, !player.getAbilities().instabuild)
                    ? InteractionResult.CONSUME : InteractionResult.PASS;
        }
        if (!PanelStore.attach(level, clicked, face)) return InteractionResult.PASS;
        if (!player.getAbilities().instabuild) use.getItemInHand().shrink(1);
        return InteractionResult.CONSUME;
    }

    /**
     * Lowest priority lets other listeners deny item use first, which the TriState check honours.
     * Wrench clicks on a display face it can show are cancelled and passed to selectFace. Wrench
     * clicks on a face holding a panel detach that panel.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void click(PlayerInteractEvent.RightClickBlock event) {
        if (event.getUseItem() == TriState.FALSE) return;
        Direction face = event.getHitVec().getDirection();
        var target = event.getLevel().getBlockState(event.getPos());
        if (event.getItemStack().getItem() instanceof WrenchItem
                && (target.is(DrateBex.DISPLAY.get()) || target.is(DrateBex.THIN_DISPLAY.get()))
                && ScreenFaces.supportsFace(event.getLevel(), event.getPos(), face)) {
            // Cancelling before the permission check keeps the block's own interaction from
            // running even when the player is refused, in which case FAIL is reported.
            var player = event.getEntity(); var level = event.getLevel(); event.setCanceled(true);
            if (player.mayBuild() && level.mayInteract(player, event.getPos())
                    && player.mayUseItemAt(event.getPos(), face, event.getItemStack())) {
                event.setCancellationResult(InteractionResult.SUCCESS);
                if (!level.isClientSide) ScreenFaces.selectFace(level, event.getPos(), face);
            } else event.setCancellationResult(InteractionResult.FAIL);
            return;
        }
        if (event.getItemStack().getItem() instanceof WrenchItem
                && (PanelStore.mask(event.getLevel(), event.getPos()) & 1 << face.get3DDataValue()) != 0) {
            var player = event.getEntity(); var level = event.getLevel(); event.setCanceled(true);
            if (player.mayBuild() && level.mayInteract(player, event.getPos())
                    && player.mayUseItemAt(event.getPos(), face, event.getItemStack())) {
                event.setCancellationResult(InteractionResult.SUCCESS);
                if (!level.isClientSide) PanelStore.detach(level, event.getPos(), face, !player.getAbilities().instabuild);
            } else event.setCancellationResult(InteractionResult.FAIL);
            return;
        }
        // Denying block use while allowing item use makes useOn run even when the clicked block
        // has its own right-click action.
        if (event.getItemStack().is(DrateBex.PANEL_ITEM.get()) && event.getUseItem() != TriState.FALSE) {
            event.setUseBlock(TriState.FALSE); event.setUseItem(TriState.TRUE);
        }
    }
}
