/*
 * An item that edits a cabin's list of highlight regions. The stack's custom data holds the bound
 * cabin id, the dimension, the mode and a pending first corner. `data` hands out a copy, so every
 * change must go back through `write`. `useOn` resolves the cabin and the clicked sub-level,
 * requires them to be connected, then adds a whole structure (mode 2), a single block (mode 0) or
 * a two-click box (mode 1), capped at 32 regions, and publishes the result. `use` rebinds to a
 * cabin and sends the settings screen through `send`, and `action` applies the edits the player
 * sends back.
 */
package dev.dratebex;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;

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

/** Item that adds highlight regions to a cabin's settings. */
public final class HighlightTool extends Item {
    public HighlightTool(Properties properties) {super(properties);}

    /**
     * Returns a detached copy: changes to the tag do not reach the stack until `write` stores it.
     */
    private static CompoundTag data(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    private static void write(ItemStack stack, CompoundTag tag) {
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * True only when the stack is this tool and the cabin id stored on it equals the given cabin's
     * settings id.
     */
    public static boolean bound(ItemStack stack, CabinManager.Cabin cabin) {
        var tag = data(stack);
        return stack.is(DrateBex.HIGHLIGHT_TOOL.get()) && tag.hasUUID("cabin") && tag.getUUID("cabin").equals(cabin.settings.id);
    }

    private static void notice(Player player, String text) {
        // Passing true shows the text in the action bar instead of chat.
        player.displayClientMessage(Component.literal(text), true);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Off-hand use is ignored. The client reports success without doing anything, and only the
        // server branch edits state.
        if (context.getHand() != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (context.getLevel().isClientSide) return InteractionResult.SUCCESS;
        if (!(context.getPlayer() instanceof ServerPlayer player)) return InteractionResult.PASS;
        Level level = context.getLevel();
        ItemStack stack = context.getItemInHand();
        BlockPos pos = context.getClickedPos();
        CompoundTag tag = data(stack);
        CabinManager.Cabin cabin = CabinManager.forHighlight(player, pos);
        if (cabin == null) {notice(player, "目标载具及其连接结构上没有可用座舱，请先放置屏幕。"); return InteractionResult.SUCCESS;}
        // Drop a pending first corner when the tool switches to another cabin or dimension.
        if (!tag.hasUUID("cabin") || !cabin.settings.id.equals(tag.getUUID("cabin"))
            || !level.dimension().location().toString().equals(tag.getString("dimension"))) {
            tag.remove("first");
        }
        // The binding is written before any check below, so even a rejected click leaves the tool
        // bound to this cabin and dimension.
        tag.putUUID("cabin", cabin.settings.id);
        tag.putString("dimension", level.dimension().location().toString());
        write(stack, tag);
        SubLevel here = HighlightStructures.at(level, cabin.anchor.getBlockPos());
        SubLevel body = HighlightStructures.at(level, pos);
        // Stacks without a stored mode fall back to the `range` flag: true gives box mode 1,
        // otherwise single-block mode 0.
        int mode = tag.contains("mode") ? tag.getInt("mode") : (tag.getBoolean("range") ? 1 : 0);
        if (mode == 2) {
            // `here` is null when the cabin anchor is not on a sub-level; `connected` then returns
            // false and the click is refused. Past this check `body` is non-null.
            if (!HighlightStructures.connected(player.serverLevel(), here, body)) {notice(player, "请选取与座舱物理连接的结构。"); return InteractionResult.SUCCESS;}
            AbstractContraptionEntity mounted = HighlightStructures.mounted(level, pos);
            var added = new ArrayList<HighlightRegion>();
            // A controller on the cabin's own body is stored as a one-block box at its position
            // relative to the cabin origin. A controller on another body selects that whole ship
            // instead. Either way, the contraption is added as a second region.
            if (mounted != null) {
                // Select the controller block (or its whole ship) together with the mounted contraption.
                added.add(body == here
                    ? HighlightRegion.between(pos.subtract(cabin.settings.origin), pos.subtract(cabin.settings.origin),
                        cabin.settings.highlightOpacity)
                    : HighlightRegion.structure(body.getUniqueId(), "ship", cabin.settings.highlightOpacity));
                added.add(HighlightRegion.structure(mounted.getUUID(), "contraption", cabin.settings.highlightOpacity));
            } else {
                added.add(HighlightRegion.structure(body.getUniqueId(), "ship", cabin.settings.highlightOpacity));
            }
            // The cap is checked against the total after adding, so a two-region selection is
            // refused at 31 existing regions and nothing is added partially.
            if (cabin.settings.highlights.size() + added.size() > 32) {notice(player, "最多32个高光选区，请先删除旧选区。"); return InteractionResult.SUCCESS;}
            cabin.settings.highlights.addAll(added); cabin.publish();
            notice(player, mounted != null ? "已选中控制座和整个装配机构/火炮。" : "已选中整个物理结构。");
            return InteractionResult.SUCCESS;
        }
        // `connected` returns false for a null `body`, so `wall` also guards the dereferences
        // below.
        boolean wall = body != null && HighlightStructures.connected(player.serverLevel(), here, body);
        if (!wall) {notice(player, "请选取载具或物理连接结构上的方块。"); return InteractionResult.SUCCESS;}
        // Positions are stored relative to the sub-level's plot center.
        var localPos = pos.subtract(body.getPlot().getCenterBlock());
        // Unless box mode replaces `first`, both corners are the clicked block, giving a one-block
        // region.
        var first = localPos;
        if (mode == 1) {
            // The first click stores a corner; a second click on the same body completes the box.
            if (!tag.contains("first") || !tag.hasUUID("firstBody") || !body.getUniqueId().equals(tag.getUUID("firstBody"))) {
                tag.putLong("first", localPos.asLong());
                tag.putUUID("firstBody", body.getUniqueId());
                write(stack, tag);
                notice(player, "已选框选起点，请点击对角方块。");
                return InteractionResult.SUCCESS;
            }
            // The pending corner is cleared and written before the cap and size checks, so a
            // rejected box needs two fresh clicks.
            first = BlockPos.of(tag.getLong("first"));
            tag.remove("first");
            write(stack, tag);
        }
        if (cabin.settings.highlights.size() >= 32) {notice(player, "最多32个高光选区，请先删除旧选区。"); return InteractionResult.SUCCESS;}
        var region = HighlightRegion.blocks(body.getUniqueId(), first, localPos, cabin.settings.highlightOpacity);
        // The bounds are inclusive, hence +1 per axis, and the math is done in long to avoid int
        // overflow. For example, corners 0 and 15 on every axis give 16³ = 4096 and are accepted,
        // while corners 0 and 40 give 41³ = 68921 and are refused.
        long volume = ((long) region.max().getX() - region.min().getX() + 1)
            * ((long) region.max().getY() - region.min().getY() + 1) * ((long) region.max().getZ() - region.min().getZ() + 1);
        if (volume > 65_536) {notice(player, "选区不能超过65536格。"); return InteractionResult.SUCCESS;}
        cabin.settings.highlights.add(region); cabin.publish();
        notice(player, "高光选区已保存，不透明度 " + region.opacity() + "%。右键空气可修改。");
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        var stack = player.getItemInHand(hand);
        if (hand != InteractionHand.MAIN_HAND) return InteractionResultHolder.pass(stack);
        if (!level.isClientSide && player instanceof ServerPlayer server) {
            // Called with a null position, `forHighlight` looks for a cabin without a clicked
            // block. Failing that, the cabin remembered on the stack is used, but only in the
            // dimension it was bound in.
            var tag = data(stack); var cabin = CabinManager.forHighlight(server, null);
            if (cabin == null && tag.hasUUID("cabin") && level.dimension().location().toString().equals(tag.getString("dimension")))
                cabin = CabinManager.byId(level, tag.getUUID("cabin"));
            if (cabin == null) {notice(server, "请靠近载具屏幕或先右键选取目标。"); return InteractionResultHolder.sidedSuccess(stack, false);}
            tag.putUUID("cabin", cabin.settings.id); tag.putString("dimension", level.dimension().location().toString());
            // The cabin found is re-stored on the stack before the screen is opened with `open`
            // set to true.
            write(stack, tag); send(server, cabin, true);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    public static void send(ServerPlayer player, CabinManager.Cabin cabin, boolean open) {
        // The tool fields are read from the player's main-hand item, and the mode uses the same
        // legacy fallback as `useOn`.
        var tag = cabin.settings.save(player.registryAccess());
        var held = data(player.getMainHandItem());
        tag.putBoolean("tool", true); tag.putBoolean("range", held.getBoolean("range"));
        tag.putInt("mode", held.contains("mode") ? held.getInt("mode") : (held.getBoolean("range") ? 1 : 0));
        tag.putInt("toolOpacity", cabin.settings.highlightOpacity);
        PacketDistributor.sendToPlayer(player, new CabinPackets.Data(cabin.anchor.getBlockPos(), open, tag));
    }

    // Applies a tool edit sent by the player to the held item and the cabin settings.
    public static void action(ServerPlayer player, CabinManager.Cabin cabin, int action, int value) {
        var stack = player.getMainHandItem(); var tag = data(stack);
        // Action 8 clamps the opacity to 0–100 and stores it on both the cabin settings and the
        // held item.
        if (action == 8) {
            cabin.settings.highlightOpacity = Math.clamp(value, 0, 100);
            tag.putInt("opacity", Math.clamp(value, 0, 100)); write(stack, tag);
        }
        if (action == 9) {
            // The mode is clamped, but `range` tests the raw value: 5 gives mode 2 with `range`
            // false. Any pending corner is dropped.
            tag.putInt("mode", Math.clamp(value, 0, 2));
            tag.putBoolean("range", value == 1); tag.remove("first"); write(stack, tag);
        }
        // value = index * 101 + opacity
        if (action == 10) {int i = value / 101, p = value % 101; if (i >= 0 && i < cabin.settings.highlights.size() && p >= 0)
            cabin.settings.highlights.set(i, cabin.settings.highlights.get(i).withOpacity(p));}
        // Action 11 removes the region at that index and ignores any index out of range. For
        // action 10 above, a value of 312 decodes to index 3 and opacity 9. None of these branches
        // calls `publish`.
        if (action == 11 && value >= 0 && value < cabin.settings.highlights.size()) cabin.settings.highlights.remove(value);
    }
}
