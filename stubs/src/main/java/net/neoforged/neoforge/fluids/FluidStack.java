// Stand-in for NeoForge's FluidStack (not served here): only what the mod calls.
package net.neoforged.neoforge.fluids;

import net.minecraft.network.chat.Component;

/** An amount of a fluid, named by its display name. */
public class FluidStack {
    public static final FluidStack EMPTY = new FluidStack(Component.empty(), 0);
    private final Component hoverName;
    private final int amount;

    public FluidStack(Component hoverName, int amount) {
        this.hoverName = hoverName;
        this.amount = amount;
    }

    /**
     * Empty only when the amount is at most zero; NeoForge also counts a stack of the empty fluid
     * as empty.
     */
    public boolean isEmpty() {
        return amount <= 0;
    }

    public int getAmount() {
        return amount;
    }

    public Component getHoverName() {
        return hoverName;
    }
}
