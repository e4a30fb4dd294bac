// Stand-in for Minecraft's CubeListBuilder (not served here): only what the mod calls.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;

/** The cubes of a part: texture offset, origin and size. */
public class CubeListBuilder {
    record Cube(int u, int v, float x, float y, float z, float width, float height, float depth, float grow) {
    }

    final List<Cube> cubes = new ArrayList<>();
    private int u;
    private int v;

    public static CubeListBuilder create() {
        return new CubeListBuilder();
    }

    public CubeListBuilder texOffs(int u, int v) {
        this.u = u;
        this.v = v;
        return this;
    }

    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth) {
        cubes.add(new Cube(u, v, x, y, z, width, height, depth, 0.0F));
        return this;
    }

    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth, CubeDeformation deformation) {
        cubes.add(new Cube(u, v, x, y, z, width, height, depth, deformation.grow));
        return this;
    }
}
