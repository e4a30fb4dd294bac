/*
 * Item that gathers vehicle-mounted screens into manually grouped cabins. When used on a block,
 * useOn validates the click and may give the host a group id and a single face. It then rebuilds
 * the cabins, locates the one clicked, and passes it to select. The item stack's custom data
 * carries state between clicks: "first" holds the first cabin's id and "dimension" holds its
 * dimension. The first click stores them, a later click on a connected vehicle merges through
 * CabinManager.group, and a shift-click removes a cabin from its group. Using the item in the air
 * drops the pending "first" selection and leaves existing groups alone.
 */
package dev.dratebex;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public final class CabinSelector extends Item {
    public CabinSelector(Properties properties) {
        super(properties);
    }

    /**
     * The true argument shows the text on the action bar, not in chat.
     */
    private static void notice(Player player, String text) {
        player.displayClientMessage(Component.literal(text), true);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Only the main hand reacts, so holding the item in the off hand does nothing.
        if (context.getHand() != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        // The client just reports success. Every change is made on the server.
        if (context.getLevel().isClientSide()) return InteractionResult.SUCCESS;
        Player player = context.getPlayer();
        if (player == null) return InteractionResult.PASS;
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        if (!RenderConfig.experimental()) {
            notice(player, "\u4f4e\u6027\u80fd\u6a21\u5f0f\u4e0d\u652f\u6301\u624b\u52a8\u5ea7\u8231\u5206\u7ec4\u3002");
            return InteractionResult.SUCCESS;
        }
        // A contraption that carries screens takes its own route: it is prepared with the clicked
        // face, rebuilt, and looked up by entity. If no cabin results, nothing is shown.
        AbstractContraptionEntity moving = HighlightStructures.mounted(level, pos);
        if (moving != null && !MovingScreens.screens(moving).isEmpty()) {
            MovingScreens.prepare(moving, context.getClickedFace());
            CabinManager.rebuild(level);
            CabinManager.Cabin cabin = CabinManager.moving(level, moving);
            if (cabin != null) select(player, context.getItemInHand(), cabin);
            return InteractionResult.SUCCESS;
        }
        if (!ScreenFaces.isScreen(level, pos)) {
            notice(player, "\u8bf7\u70b9\u51fb\u663e\u793a\u5668\u6216\u8d34\u7247\u5c4f\u5e55\u3002");
            return InteractionResult.SUCCESS;
        }
        if (HighlightStructures.at(level, pos) == null) {
            notice(player, "\u5ea7\u8231\u9009\u62e9\u5de5\u5177\u4ec5\u652f\u6301\u8f7d\u5177\u4e0a\u7684\u5c4f\u5e55\u3002");
            return InteractionResult.SUCCESS;
        }
        // The stored host for the position is preferred; the block entity at the clicked position
        // is the fallback.
        CabinEntity host = PanelStore.hostAt(level, pos);
        if (host == null && level.getBlockEntity(pos) instanceof CabinEntity cabin) host = cabin;
        // A shift-click leaves the host settings unchanged here, because select will clear the
        // group instead.
        if (host != null && !player.isShiftKeyDown()) {
            CabinSettings next = host.settings.copy();
            if (next.group == null) next.group = UUID.randomUUID();
            // A face is forced only when no mask is stored yet, and it is a single bit. Clicking
            // NORTH (3D value 2) gives 1 << 2 = 4.
            if (PanelStore.mask(level, pos) == 0 && ScreenFaces.supportsFace(level, pos, context.getClickedFace()))
                next.manualFaces = 1 << context.getClickedFace().get3DDataValue();
            // The revision always increases. At revision 5 with a clock of 1000 it becomes 1000,
            // and at revision 2000 with the same clock it becomes 2001.
            next.revision = Math.max(next.revision + 1, System.currentTimeMillis());
            host.apply(next);
        }
        // Rebuilding before find makes the lookup reflect the settings applied just above.
        CabinManager.rebuild(level);
        CabinManager.Cabin cabin = CabinManager.find(level, pos);
        if (cabin == null) {
            notice(player, "\u672a\u8bc6\u522b\u663e\u793a\u9762\uff0c\u8bf7\u4ece\u5c4f\u5e55\u6b63\u9762\u70b9\u51fb\u3002");
            return InteractionResult.SUCCESS;
        }
        select(player, context.getItemInHand(), cabin);
        return InteractionResult.SUCCESS;
    }

    public static void select(Player player, ItemStack stack, CabinManager.Cabin cabin) {
        Level level = cabin.level;
        SubLevel body = CabinManager.body(cabin);
        // Grouping requires experimental rendering and a resolved body for the cabin. Without
        // either, only a message is shown.
        if (!RenderConfig.experimental() || body == null) {
            notice(player, "\u5ea7\u8231\u9009\u62e9\u5de5\u5177\u4ec5\u652f\u6301\u975e\u4f4e\u6027\u80fd\u6a21\u5f0f\u4e0b\u7684\u8f7d\u5177\u5c4f\u5e55\u3002");
            return;
        }
        // The work is done on a copy of the tag. The stack is written only at the end, so paths
        // that return early leave the stored selection untouched.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (player.isShiftKeyDown()) {
            cabin.settings.group = null;
            cabin.publish();
            tag.remove("first");
            notice(player, "\u5df2\u5c06\u8fd9\u7ec4\u5c4f\u5e55\u79fb\u51fa\u624b\u52a8\u5ea7\u8231\u7ec4\u3002");
        } else {
            // A stored first cabin counts only if it was recorded in the current dimension.
            // Otherwise first is null and this click becomes the new first selection.
            CabinManager.Cabin first = tag.hasUUID("first")
                    && level.dimension().location().toString().equals(tag.getString("dimension"))
                    ? CabinManager.byId(level, tag.getUUID("first")) : null;
            SubLevel firstBody = first == null ? null : CabinManager.body(first);
            // If the bodies are not connected, this returns without saving, so the earlier first
            // selection is kept.
            if (first != null && !HighlightStructures.connected((ServerLevel) level, firstBody, body)) {
                notice(player, "\u53ea\u80fd\u5408\u5e76\u901a\u8fc7\u5173\u8282\u6216\u8f74\u627f\u8fde\u63a5\u7684\u8f7d\u5177\u5c4f\u5e55\uff1b\u53f3\u952e\u7a7a\u6c14\u91cd\u65b0\u9009\u62e9\u3002");
                return;
            }
            if (first == null) {
                tag.putUUID("first", cabin.settings.id);
                tag.putString("dimension", level.dimension().location().toString());
                notice(player, "\u5df2\u9009\u62e9\u7b2c\u4e00\u7ec4\u5c4f\u5e55\uff0c\u7ee7\u7eed\u53f3\u952e\u540c\u4e00\u8f7d\u5177\u4e0a\u7684\u5176\u4ed6\u5c4f\u5e55\u3002");
            } else if (CabinManager.group(first, cabin)) {
                notice(player, "\u5df2\u52a0\u5165\u540c\u4e00\u5ea7\u8231\uff0c\u5f00\u5173\u673a\u540c\u6b65\uff1b\u52a8\u753b\u5206\u522b\u6267\u884c\u3002");
            } else {
                notice(player, "\u65e0\u6cd5\u5408\u5e76\u8fd9\u4e9b\u5ea7\u8231\uff0c\u8bf7\u786e\u8ba4\u5b83\u4eec\u5c5e\u4e8e\u540c\u4e00\u8f7d\u5177\u3002");
                return;
            }
        }
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only "first" is removed. "dimension" stays in the tag, but without "first" it is
        // ignored.
        if (!level.isClientSide) {
            CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            tag.remove("first");
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            notice(player, "\u5df2\u6e05\u7a7a\u5de5\u5177\u9009\u62e9\uff1b\u5df2\u5efa\u7acb\u7684\u5ea7\u8231\u7ec4\u4fdd\u7559\u3002Shift+\u53f3\u952e\u5c4f\u5e55\u53ef\u79fb\u51fa\u5206\u7ec4\u3002");
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }
}
