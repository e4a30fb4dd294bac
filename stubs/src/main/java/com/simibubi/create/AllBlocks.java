// Stand-in for Create's AllBlocks (not served here): only what the mod calls.
package com.simibubi.create;

import com.simibubi.create.content.decoration.slidingDoor.SlidingDoorBlock;
import com.simibubi.create.content.redstone.analogLever.AnalogLeverBlock;

import java.util.function.Supplier;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockSetType;

/** Create's blocks the mod names, made on first use. */
public class AllBlocks {
    public static final Entry<SlidingDoorBlock> BRASS_DOOR = new Entry<>(
            () -> new SlidingDoorBlock(BlockBehaviour.Properties.of().strength(3f).noOcclusion(), BlockSetType.COPPER, true));
    public static final Entry<AnalogLeverBlock> ANALOG_LEVER = new Entry<>(
            () -> new AnalogLeverBlock(BlockBehaviour.Properties.of()));
    /**
     * A plain Block here, while in Create the display link is its own block class that carries a
     * block entity.
     */
    public static final Entry<Block> DISPLAY_LINK = new Entry<>(
            () -> new Block(BlockBehaviour.Properties.of()));

    /** A block made once, when first asked for. */
    public static final class Entry<T extends Block> implements Supplier<T> {
        private final Supplier<T> factory;
        private T value;

        Entry(Supplier<T> factory) {
            this.factory = factory;
        }

        @Override
        public T get() {
            // The block is built on first use, is never registered with the game, and no lock
            // guards this lazy build.
            if (value == null) value = factory.get();
            return value;
        }

        public BlockState getDefaultState() {
            return get().defaultBlockState();
        }

        public boolean has(BlockState state) {
            return state.is(get());
        }
    }
}
