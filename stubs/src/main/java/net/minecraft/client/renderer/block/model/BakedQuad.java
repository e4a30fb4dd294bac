// Stand-in for Minecraft's BakedQuad (not served here): only what the mod calls.
package net.minecraft.client.renderer.block.model;

/** Carries no vertex data here. */
public class BakedQuad {
}
