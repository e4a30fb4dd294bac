// Stand-in for NeoForge's EventPriority (not served here): only what the mod calls.
package net.neoforged.bus.api;

/** Listeners run from HIGHEST to LOWEST. */
public enum EventPriority {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST
}
