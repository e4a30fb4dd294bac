// Stand-in for Minecraft's MultiPlayerGameMode (not served here): only what the mod calls.
package net.minecraft.client.multiplayer;

import java.util.function.Supplier;

import net.minecraft.world.entity.player.Player;

/**
 * Forwards inventory button clicks to the server side's player, whose open menu handles them
 * (what the button-click packet does in the game).
 */
public class MultiPlayerGameMode {
    private final Supplier<? extends Player> serverPlayer;

    public MultiPlayerGameMode(Supplier<? extends Player> serverPlayer) {
        this.serverPlayer = serverPlayer;
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        Player player = serverPlayer.get();
        if (player != null && player.containerMenu != null && player.containerMenu.containerId == containerId)
            player.containerMenu.clickMenuButton(player, buttonId);
    }
}
