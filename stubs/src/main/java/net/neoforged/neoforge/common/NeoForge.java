// Stand-in for NeoForge's NeoForge (not served here): only what the mod calls.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.IEventBus;

public class NeoForge {
    /** The game bus: ticks, level, player and client events. */
    public static final IEventBus EVENT_BUS = new IEventBus();
}
