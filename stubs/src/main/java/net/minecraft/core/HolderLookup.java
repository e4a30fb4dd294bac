// Stand-in for Minecraft's HolderLookup (not served here): only what the mod calls.
package net.minecraft.core;

public interface HolderLookup<T> {
    /** Access to the registries while saving and loading; the stand-in's tags need nothing from it. */
    interface Provider {
    }
}
