// Stand-in for Minecraft's ResourceProvider (not served here): only what the mod calls.
package net.minecraft.server.packs.resources;

/** Where shaders and other assets are read from (handed through, never read by the mod). */
public interface ResourceProvider {
}
