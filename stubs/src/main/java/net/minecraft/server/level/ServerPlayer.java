// Stand-in for Minecraft's ServerPlayer (not served here): only what the mod calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.OptionalInt;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import standin.Network;

/**
 * A player on the server: knows its server and its level. Opening and closing a menu goes to the
 * player's client as the game's open-screen and container-close packets do (see {@link Network}).
 */
public class ServerPlayer extends Player {
    public final MinecraftServer server;
    private final GameProfile gameProfile;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level);
        this.server = server;
        this.gameProfile = profile;
        setUUID(profile.getId());
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public boolean hasPermissions(int level) {
        return server.getProfilePermissions(getGameProfile()) >= level;
    }

    /** Closes the open menu, makes the provider's menu the open one and opens it on the client with the extra data. */
    @Override
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        // Unlike the game, a spectator gets no message here, and the menu is not set up for slot
        // syncing.
        if (menu == null) return OptionalInt.empty();
        RegistryFriendlyByteBuf data = new RegistryFriendlyByteBuf(server.registryAccess());
        extraData.accept(data);
        containerMenu = menu;
        Network.openScreen(this, menu.getType(), menu.containerId, provider.getDisplayName(), data);
        return OptionalInt.of(containerCounter);
    }

    @Override
    public void closeContainer() {
        Network.closeScreen(this, containerMenu.containerId);
        super.closeContainer();
    }
}
