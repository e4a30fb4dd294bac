// Stand-in for NeoForge's Capabilities (not served here): only what the mod calls.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * In this stub a block entity answers by implementing the type; NeoForge needs registered
 * providers.
 */
public final class Capabilities {
    private Capabilities() {
    }

    public static final class FluidHandler {
        public static final BlockCapability<IFluidHandler, Direction> BLOCK = new BlockCapability<>(IFluidHandler.class);
    }

    public static final class ItemHandler {
        public static final BlockCapability<IItemHandler, Direction> BLOCK = new BlockCapability<>(IItemHandler.class);
    }
}
