// Stand-in for Create's AllBlockEntityTypes (not served here): only what the mod calls.
package com.simibubi.create;

import com.simibubi.create.content.decoration.slidingDoor.SlidingDoorBlockEntity;
import com.simibubi.create.content.redstone.analogLever.AnalogLeverBlockEntity;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkBlockEntity;

import java.util.function.Supplier;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** Create's block-entity types the mod names, made on first use. */
public class AllBlockEntityTypes {
    /**
     * Each type is built on its first get() and is never registered with the game, so it has no
     * registry id.
     */
    public static final Entry<AnalogLeverBlockEntity> ANALOG_LEVER = new Entry<>(
            () -> BlockEntityType.Builder.of((pos, state) -> new AnalogLeverBlockEntity(AllBlockEntityTypes.ANALOG_LEVER.get(), pos, state),
                    AllBlocks.ANALOG_LEVER.get()).build(null));
    public static final Entry<DisplayLinkBlockEntity> DISPLAY_LINK = new Entry<>(
            () -> BlockEntityType.Builder.of((pos, state) -> new DisplayLinkBlockEntity(AllBlockEntityTypes.DISPLAY_LINK.get(), pos, state),
                    AllBlocks.DISPLAY_LINK.get()).build(null));
    public static final Entry<SlidingDoorBlockEntity> SLIDING_DOOR = new Entry<>(
            () -> BlockEntityType.Builder.of((pos, state) -> new SlidingDoorBlockEntity(AllBlockEntityTypes.SLIDING_DOOR.get(), pos, state),
                    AllBlocks.BRASS_DOOR.get()).build(null));

    /** A block-entity type made once, when first asked for. */
    public static final class Entry<T extends BlockEntity> implements Supplier<BlockEntityType<T>> {
        private final Supplier<BlockEntityType<T>> factory;
        private volatile BlockEntityType<T> value;

        Entry(Supplier<BlockEntityType<T>> factory) {
            this.factory = factory;
        }

        @Override
        public BlockEntityType<T> get() {
            BlockEntityType<T> result = value;
            if (result == null) {
                synchronized (this) {
                    if (value == null) value = factory.get();
                    result = value;
                }
            }
            return result;
        }
    }
}
