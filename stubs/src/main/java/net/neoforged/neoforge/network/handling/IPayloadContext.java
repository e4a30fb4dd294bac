// Stand-in for NeoForge's IPayloadContext (not served here): only what the mod calls.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.player.Player;

/** Who a payload came from (server-bound) or who received it (client-bound). */
public class IPayloadContext {
    private final Player player;

    public IPayloadContext(Player player) {
        this.player = player;
    }

    public Player player() {
        return player;
    }

    /** Payloads are handled on the one main thread here, so queued work runs at once. */
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
