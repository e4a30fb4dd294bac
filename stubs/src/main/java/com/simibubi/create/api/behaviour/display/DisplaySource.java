// Stand-in for Create's DisplaySource (not served here): only what the mod calls.
package com.simibubi.create.api.behaviour.display;

import com.simibubi.create.api.registry.SimpleRegistry;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/** Text that a block offers to display links; sources are found by the block at a position. */
public abstract class DisplaySource {
    public static final SimpleRegistry<Block, List<DisplaySource>> BY_BLOCK = new SimpleRegistry<>();

    public static List<DisplaySource> getAll(Level level, BlockPos pos) {
        List<DisplaySource> sources = BY_BLOCK.get(level.getBlockState(pos).getBlock());
        return sources == null ? List.of() : sources;
    }

    public abstract List<MutableComponent> provideText(DisplayLinkContext context, DisplayTargetStats stats);

    /**
     * Gives the class's simple name here, while Create returns a translated name.
     */
    public Component getName() {
        return Component.literal(getClass().getSimpleName());
    }
}
