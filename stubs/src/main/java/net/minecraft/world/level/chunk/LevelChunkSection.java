// Stand-in for Minecraft's LevelChunkSection (not served here): only what the mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A 16x16x16 cube of block states (x, z, y order; stored once a block is set), counting its non-air blocks. */
public class LevelChunkSection {
    private BlockState[] states;
    private int nonEmptyBlockCount;

    private static int index(int x, int y, int z) {
        return (y << 8) | (z << 4) | x;
    }

    public BlockState getBlockState(int x, int y, int z) {
        BlockState state = states == null ? null : states[index(x, y, z)];
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    /** Stores the state and returns the one it replaced. */
    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        int index = index(x, y, z);
        if (states == null) {
            if (state.isAir()) return Blocks.AIR.defaultBlockState();
            states = new BlockState[4096];
        }
        BlockState old = states[index] == null ? Blocks.AIR.defaultBlockState() : states[index];
        states[index] = state.isAir() ? null : state;
        if (!old.isAir()) nonEmptyBlockCount--;
        if (!state.isAir()) nonEmptyBlockCount++;
        return old;
    }

    public boolean hasOnlyAir() {
        return nonEmptyBlockCount == 0;
    }
}
