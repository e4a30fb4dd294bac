package dev.dratebex;

import net.minecraft.world.item.Item;

/**
 * The data reader. Its clicks are handled by CabinManager.click, which hands the clicked block to
 * Instruments.
 */
public final class DataReaderTool extends Item {
    /**
     * A stack size of one keeps each reader in its own slot.
     */
    public DataReaderTool() { super(new Properties().stacksTo(1)); }
}
