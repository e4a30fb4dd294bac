// Stand-in for NeoForge's TriState (not served here): only what the mod calls.
package net.neoforged.neoforge.common.util;

public enum TriState {
    TRUE, DEFAULT, FALSE
}
