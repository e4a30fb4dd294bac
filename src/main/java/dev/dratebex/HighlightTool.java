/*
 * Implements the highlight tool item, which binds itself to a cabin and adds block regions to that
 * cabin's highlight list, measured relative to a physical body. The stack's custom data holds the
 * bound cabin id, its dimension, the selection mode and any pending first corner. Clicking a block
 * on a connected body adds a single-block region, or in mode 1 a box from two clicks. Clicking air
 * sends the cabin settings to the client, and `action` applies the edits that come back.
 */
package dev.dratebex;

import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

public final class HighlightTool extends Item {
    public HighlightTool(Properties properties) {
        super(properties);
    }

    /**
     * Returns a copy of the custom data tag, so changes reach the stack only when `write` stores
     * the tag back.
     */
    private static CompoundTag data(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    private static void write(ItemStack stack, CompoundTag tag) {
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * True only when the stack is the highlight tool and its stored cabin id equals this cabin's
     * settings id.
     */
    public static boolean bound(ItemStack stack, CabinManager.Cabin cabin) {
        CompoundTag tag = data(stack);
        return stack.is(DrateBex.HIGHLIGHT_TOOL.get()) && tag.hasUUID("cabin")
                && tag.getUUID("cabin").equals(cabin.settings.id);
    }

    private static void notice(Player player, String message) {
        player.displayClientMessage(Component.literal(message), true);
    }

    /**
     * Only main-hand server clicks do any work. The client returns success straight away, and the
     * server finds the cabin, checks connectivity, then adds or starts a region.
     */
    @Override public InteractionResult useOn(UseOnContext context) {
        if (context.getHand() != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (context.getLevel().isClientSide) return InteractionResult.SUCCESS;
        if (!(context.getPlayer() instanceof ServerPlayer player)) return InteractionResult.PASS;
        Level level = context.getLevel();
        ItemStack stack = context.getItemInHand();
        BlockPos pos = context.getClickedPos();
        CompoundTag tag = data(stack);
        CabinManager.Cabin cabin = CabinManager.forHighlight(player, pos);
        if (cabin == null) { notice(player, "目标载具及其连接结构上没有可用座舱，请先放置屏幕。"); return InteractionResult.SUCCESS; }
        // A different cabin or dimension from the one stored drops any pending first corner, so a
        // corner picked for one cabin is never paired with a click on another.
        if (!tag.hasUUID("cabin") || !cabin.settings.id.equals(tag.getUUID("cabin"))
                || !level.dimension().location().toString().equals(tag.getString("dimension"))) tag.remove("first");
        tag.putUUID("cabin", cabin.settings.id);
        tag.putString("dimension", level.dimension().location().toString());
        write(stack, tag);

        SubLevel source = HighlightStructures.at(level, cabin.anchor.getBlockPos());
        SubLevel target = HighlightStructures.at(level, pos);
        // An explicit mode is clamped to 0..1. Without one, the boolean range flag picks mode 1.
        int mode = tag.contains("mode") ? Math.clamp(tag.getInt("mode"), 0, 1)
                : (tag.getBoolean("range") ? 1 : 0);
        // The clicked block must lie on a body that is connected to the body holding the cabin's
        // anchor.
        if (target == null || !HighlightStructures.connected(player.serverLevel(), source, target)) {
            notice(player, "请选取载具或物理连接结构上的方块。");
            return InteractionResult.SUCCESS;
        }
        // Corners are stored relative to the target plot's centre block, so the region stays
        // attached to that body.
        BlockPos local = pos.subtract(target.getPlot().getCenterBlock());
        BlockPos a = local, b = local;
        if (mode == 1) {
            // A missing first corner, or one recorded on another body, makes this click the start
            // corner. The next click on the same body closes the box.
            if (!tag.contains("first") || !tag.hasUUID("firstBody")
                    || !target.getUniqueId().equals(tag.getUUID("firstBody"))) {
                tag.putLong("first", local.asLong());
                tag.putUUID("firstBody", target.getUniqueId());
                write(stack, tag);
                notice(player, "已选框选起点，请点击对角方块。");
                return InteractionResult.SUCCESS;
            }
            a = BlockPos.of(tag.getLong("first"));
            tag.remove("first");
            write(stack, tag);
        }
        // The stored corner is already cleared before this limit check, so a rejected box must be
        // picked again from the start.
        if (cabin.settings.highlights.size() >= 32) {
            notice(player, "最多32个高光选区，请先删除旧选区。");
            return InteractionResult.SUCCESS;
        }
        HighlightRegion region = HighlightRegion.blocks(target.getUniqueId(), a, b, 100);
        // Inclusive volume: corners (0,0,0) and (40,40,40) give 41³ = 68921, which exceeds 65536
        // and is rejected.
        long volume = ((long) region.max().getX() - region.min().getX() + 1L)
                * ((long) region.max().getY() - region.min().getY() + 1L)
                * ((long) region.max().getZ() - region.min().getZ() + 1L);
        if (volume > 65536L) {
            notice(player, "选区不能超过65536格。");
            return InteractionResult.SUCCESS;
        }
        cabin.settings.highlights.add(region);
        cabin.publish();
        notice(player, "已保留选中方块的正常显示。右键空气可管理选区。");
        return InteractionResult.SUCCESS;
    }

    /**
     * Clicking air uses the cabin near the player. If none is near, it falls back to the stored
     * cabin id, but only in the same dimension. It then rebinds the stack and sends a full
     * settings snapshot.
     */
    @Override public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (hand != InteractionHand.MAIN_HAND) return InteractionResultHolder.pass(stack);
        if (!level.isClientSide && player instanceof ServerPlayer player1) {
            CompoundTag tag = data(stack);
            CabinManager.Cabin cabin = CabinManager.forHighlight(player1, null);
            if (cabin == null && tag.hasUUID("cabin") && level.dimension().location().toString().equals(tag.getString("dimension")))
                cabin = CabinManager.byId(level, tag.getUUID("cabin"));
            if (cabin == null) notice(player1, "请靠近载具屏幕或先右键选取目标。");
            else {
                tag.putUUID("cabin", cabin.settings.id);
                tag.putString("dimension", level.dimension().location().toString());
                write(stack, tag);
                send(player1, cabin, true);
            }
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    /**
     * Removes regions tied to a body whose kind is not "blocks", and reports whether anything was
     * removed.
     */
    public static boolean sanitize(CabinManager.Cabin cabin) {
        return cabin.settings.highlights.removeIf(region -> region.body() != null && !region.kind().equals("blocks"));
    }

    /**
     * Republishes first if sanitising changed the list. It then adds the held tool's mode flags
     * and the cabin opacity to the saved settings for the client.
     */
    public static void send(ServerPlayer player, CabinManager.Cabin cabin, boolean full) {
        if (sanitize(cabin)) cabin.publish();
        CompoundTag out = cabin.settings.save(player.registryAccess());
        CompoundTag tag = data(player.getMainHandItem());
        out.putBoolean("tool", true);
        out.putBoolean("range", tag.getBoolean("range"));
        out.putInt("mode", tag.contains("mode") ? tag.getInt("mode") : (tag.getBoolean("range") ? 1 : 0));
        out.putInt("toolOpacity", cabin.settings.highlightOpacity);
        PacketDistributor.sendToPlayer(player, new CabinPackets.Data(cabin.anchor.getBlockPos(), full, out));
    }

    public static void action(ServerPlayer player, CabinManager.Cabin cabin, int action, int value) {
        ItemStack stack = player.getMainHandItem();
        CompoundTag tag = data(stack);
        // 8: opacity kept on the cabin and the held stack, both in 0..100
        if (action == 8) {
            cabin.settings.highlightOpacity = Math.clamp(value, 0, 100);
            tag.putInt("opacity", Math.clamp(value, 0, 100)); write(stack, tag);
        }
        // 9: switch selection mode
        else if (action == 9) {
            // Any value other than 1 clears range, while mode is clamped. Switching mode also
            // drops a pending first corner.
            tag.putInt("mode", Math.clamp(value, 0, 1)); tag.putBoolean("range", value == 1); tag.remove("first"); write(stack, tag);
        }
        // 10: set one region's opacity; value = index * 101 + opacity
        else if (action == 10) {
            // The index and opacity are packed into one value: index 3 with opacity 40 is sent as
            // 343, and 343 / 101 = 3, 343 % 101 = 40. A negative value fails the p >= 0 or index
            // check.
            int i = value / 101, p = value % 101;
            if (i >= 0 && i < cabin.settings.highlights.size() && p >= 0)
                cabin.settings.highlights.set(i, cabin.settings.highlights.get(i).withOpacity(p));
        }
        // 11: remove highlight at index
        else if (action == 11 && value >= 0 && value < cabin.settings.highlights.size())
            cabin.settings.highlights.remove(value);
    }
}
