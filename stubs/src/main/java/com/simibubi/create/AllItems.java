// Stand-in for Create's AllItems (not served here): only what the mod calls.
package com.simibubi.create;

import java.util.function.Supplier;

import net.minecraft.world.item.Item;

/** Create's items the mod names, made on first use. */
public class AllItems {
    /**
     * A plain Item; Create's is a LinkedControllerItem.
     */
    public static final Entry<Item> LINKED_CONTROLLER = new Entry<>(() -> new Item(new Item.Properties()));

    /** An item made once, when first asked for. */
    public static final class Entry<T extends Item> implements Supplier<T> {
        private final Supplier<T> factory;
        private T value;

        Entry(Supplier<T> factory) {
            this.factory = factory;
        }

        @Override
        public T get() {
            if (value == null) value = factory.get();
            return value;
        }

        public Item asItem() {
            return get();
        }
    }
}
