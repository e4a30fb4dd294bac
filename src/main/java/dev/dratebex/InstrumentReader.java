/*
 * Gathers short text readings from a block for the instrument HUD: fluid tank totals, inventory
 * counts, and lines from every Create display source attached at that position. Each display
 * source is run through a throwaway display link using a config stored in the caller's `refs` tag
 * under an ordinal key. The result is capped at 48 readings.
 */
package dev.dratebex;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkBlockEntity;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

import org.slf4j.LoggerFactory;

/** Server-side bounded reader for fluid, item and Create display-source state. */
public final class InstrumentReader {
    /**
     * `fraction` is a 0..1 fill level, or -1 where no ratio applies.
     */
    public record Reading(String label, String value, double fraction) {}
    /**
     * Static across calls, so each failing display-source class is logged only once while the
     * server runs.
     */
    private static final Set<String> warned = new HashSet<>();

    /** Reads at most 48 entries; display-source configs are stored in refs by source index. */
    public static List<Reading> read(ServerLevel level, BlockPos position, CompoundTag refs) {
        // An unloaded chunk yields one status reading instead of any capability lookup.
        if (!level.hasChunkAt(position)) return List.of(new Reading("状态", "未加载", -1));
        ArrayList<Reading> out = new ArrayList<>();
        LinkedHashMap<String, long[]> fluids = new LinkedHashMap<>();
        IFluidHandler fluid = level.getCapability(Capabilities.FluidHandler.BLOCK, position, null);
        // The unsided capability is tried first, then each face. The first handler found is used.
        if (fluid == null) for (Direction side : Direction.values()) { fluid = level.getCapability(Capabilities.FluidHandler.BLOCK, position, side); if (fluid != null) break; }
        if (fluid != null) for (int i = 0; i < fluid.getTanks(); i++) {
            FluidStack stack = fluid.getFluidInTank(i);
            // Tanks are grouped by fluid name, with all empty tanks under one label. For example,
            // two water tanks at 500/1000 and 250/1000 read 750 / 2000 mB with fraction 0.375.
            long[] sum = fluids.computeIfAbsent(stack.isEmpty() ? "空储罐" : stack.getHoverName().getString(), key -> new long[2]);
            sum[0] += stack.getAmount(); sum[1] += fluid.getTankCapacity(i);
        }
        for (var e : fluids.entrySet()) out.add(new Reading(e.getKey(), e.getValue()[0] + " / " + e.getValue()[1] + " mB", e.getValue()[1] == 0 ? -1 : (double) e.getValue()[0] / e.getValue()[1]));
        IItemHandler items = level.getCapability(Capabilities.ItemHandler.BLOCK, position, null);
        if (items == null) for (Direction side : Direction.values()) { items = level.getCapability(Capabilities.ItemHandler.BLOCK, position, side); if (items != null) break; }
        if (items != null) {
            LinkedHashMap<String, Long> inventory = new LinkedHashMap<>();
            for (int i = 0; i < items.getSlots(); i++) { ItemStack stack = items.getStackInSlot(i); if (!stack.isEmpty()) inventory.merge(stack.getHoverName().getString(), (long) stack.getCount(), Long::sum); }
            for (var e : inventory.entrySet()) out.add(new Reading(e.getKey(), e.getValue() + " 件", -1));
            // An inventory holding no items still yields one entry with fraction 0.
            if (inventory.isEmpty()) out.add(new Reading("物品", "空", 0));
        }
        int ordinal = 0;
        for (DisplaySource source : DisplaySource.getAll(level, position)) {
            if (out.size() >= 48) break;
            // The ordinal advances before the try, so a failing source still uses up its key and
            // later sources keep the same key.
            String key = "source" + ordinal++;
            // A missing key gives an empty compound that is not yet stored in `refs`.
            CompoundTag sourceConfig = refs.getCompound(key);
            try {
                // Scratch display link that hosts the source while it provides text.
                DisplayLinkBlockEntity link = new DisplayLinkBlockEntity(AllBlockEntityTypes.DISPLAY_LINK.get(), position, AllBlocks.DISPLAY_LINK.getDefaultState());
                link.setLevel(level);
                link.activeSource = source;
                link.setSourceConfig(sourceConfig);
                // The context points the source at the read position and its block entity, not at
                // the scratch link's own neighbour.
                List<MutableComponent> text = source.provideText(new DisplayLinkContext(level, link) {
                    @Override public BlockPos getSourcePos() { return position; }
                    @Override public BlockEntity getSourceBlockEntity() { return level.getBlockEntity(position); }
                    @Override public CompoundTag sourceConfig() { return sourceConfig; }
                }, new DisplayTargetStats(8, 64, null));
                for (MutableComponent line : text) {
                    String value = line.getString();
                    // Blank lines are skipped and each line is cut to 128 characters.
                    if (!value.isBlank()) out.add(new Reading(source.getName().getString(), value.substring(0, Math.min(128, value.length())), -1));
                    if (out.size() >= 48) break;
                }
                // Puts the config back under its key, so a config first created on this call is
                // kept in `refs` for later reads.
                refs.put(key, sourceConfig);
            } catch (RuntimeException failure) {
                if (warned.add(source.getClass().getName())) LoggerFactory.getLogger("DrateBex").warn("HUD display source unavailable: {}", source.getClass().getName(), failure);
            }
        }
        // A final cut is needed because the fluid and item readings added before the source loop
        // are not capped.
        return List.copyOf(out.subList(0, Math.min(48, out.size())));
    }

    public static String blockId(ServerLevel level, BlockPos position) {
        // Gives the registry id of the block currently at the position, as a string.
        return BuiltInRegistries.BLOCK.getKey(level.getBlockState(position).getBlock()).toString();
    }
}
