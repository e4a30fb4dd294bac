// Stand-in for Simulated's SimMenuService (not served here): only what the mod calls.
package dev.simulated_team.simulated.service;

import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;

/** Opens a menu screen with extra data written by the caller. */
public interface SimMenuService {
    /** Opens the provider's menu; the client's menu is made from the extra data. */
    SimMenuService INSTANCE = (player, provider, extraData) -> player.openMenu(provider, extraData);

    void openScreen(ServerPlayer player, MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData);
}
