// Stand-in for NeoForge's FMLCommonSetupEvent (not served here): only what the mod calls.
package net.neoforged.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;
import net.neoforged.bus.api.Event;

public class FMLCommonSetupEvent extends Event {
    /** Setup runs on the one main thread here, so queued work runs at once. */
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
