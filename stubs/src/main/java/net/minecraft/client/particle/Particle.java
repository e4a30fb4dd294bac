// Stand-in for Minecraft's Particle (not served here): only what the mod calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.AABB;

public abstract class Particle {
    protected final ClientLevel level;
    protected double x;
    protected double y;
    protected double z;
    protected float alpha = 1.0F;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public AABB getBoundingBox() {
        return new AABB(x - 0.1, y, z - 0.1, x + 0.1, y + 0.2, z + 0.1);
    }
}
