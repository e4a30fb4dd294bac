// Stand-in for Minecraft's AbstractClientPlayer (not served here): only what the mod calls.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    public AbstractClientPlayer(ClientLevel level) {
        super(level);
    }
}
