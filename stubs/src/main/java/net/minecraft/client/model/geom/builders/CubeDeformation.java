// Stand-in for Minecraft's CubeDeformation (not served here): only what the mod calls.
package net.minecraft.client.model.geom.builders;

public class CubeDeformation {
    public static final CubeDeformation NONE = new CubeDeformation(0.0F);

    final float grow;

    public CubeDeformation(float grow) {
        this.grow = grow;
    }
}
