// Stand-in for Minecraft's RegistryFriendlyByteBuf (not served here): only what the mod calls.
package net.minecraft.network;

import net.minecraft.core.RegistryAccess;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    private final RegistryAccess registryAccess;

    /**
     * Unlike the game's, wraps no backing ByteBuf.
     */
    public RegistryFriendlyByteBuf(RegistryAccess registryAccess) { this.registryAccess = registryAccess; }

    public RegistryAccess registryAccess() { return registryAccess; }
}
