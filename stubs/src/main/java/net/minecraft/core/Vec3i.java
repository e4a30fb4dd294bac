// Stand-in for Minecraft's Vec3i (not served here): only what the mod calls.
package net.minecraft.core;

public class Vec3i implements Comparable<Vec3i> {
    protected final int x;
    protected final int y;
    protected final int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    public Vec3i cross(Vec3i o) {
        return new Vec3i(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x);
    }

    public double distSqr(Vec3i o) {
        double dx = x - o.getX(), dy = y - o.getY(), dz = z - o.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vec3i v && v.getX() == x && v.getY() == y && v.getZ() == z;
    }

    @Override
    public int hashCode() { return (y + z * 31) * 31 + x; }

    @Override
    public int compareTo(Vec3i o) {
        if (y != o.getY()) return Integer.compare(y, o.getY());
        if (z != o.getZ()) return Integer.compare(z, o.getZ());
        return Integer.compare(x, o.getX());
    }

    @Override
    public String toString() { return "[" + x + ", " + y + ", " + z + "]"; }
}
