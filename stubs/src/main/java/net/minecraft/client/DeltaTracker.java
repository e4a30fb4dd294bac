// Stand-in for Minecraft's DeltaTracker (not served here): only what the mod calls.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
