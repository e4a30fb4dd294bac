// Stand-in for Minecraft's LocalPlayer (not served here): only what the mod calls.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;

public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(ClientLevel level) {
        super(level);
    }
}
