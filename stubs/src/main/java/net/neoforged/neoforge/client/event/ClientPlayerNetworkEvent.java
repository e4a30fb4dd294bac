// Stand-in for NeoForge's ClientPlayerNetworkEvent (not served here): only what the mod calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    /** Posted when the client leaves the server. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
