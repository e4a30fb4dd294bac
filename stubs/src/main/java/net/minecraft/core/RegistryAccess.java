// Stand-in for Minecraft's RegistryAccess (not served here): only what the mod calls.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = new RegistryAccess() {};
}
