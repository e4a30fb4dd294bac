// Stand-in for Minecraft's Frustum (not served here): only what the mod calls.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

/** Sees everything: no view volume is set up without a renderer. */
public class Frustum {
    public boolean isVisible(AABB box) {
        return true;
    }
}
