// Stand-in for Sable's SubLevelRenderData (not served here): only what the mod calls.
package dev.ryanhcode.sable.sublevel.render;

/** The compiled meshes of a client sub-level; nothing is drawn here. */
public class SubLevelRenderData {
    public void setDirty(final int sectionX, final int sectionY, final int sectionZ, final boolean important) {
    }
}
