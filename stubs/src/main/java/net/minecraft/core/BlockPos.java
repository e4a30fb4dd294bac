// Stand-in for Minecraft's BlockPos (not served here): only what the mod calls.
package net.minecraft.core;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);

    private static final int XZ_BITS = 26;
    private static final int Y_BITS = 12;
    private static final long X_MASK = (1L << XZ_BITS) - 1;
    private static final long Y_MASK = (1L << Y_BITS) - 1;
    private static final long Z_MASK = (1L << XZ_BITS) - 1;
    private static final int Z_SHIFT = Y_BITS;
    private static final int X_SHIFT = Y_BITS + XZ_BITS;

    public static final StreamCodec<FriendlyByteBuf, BlockPos> STREAM_CODEC = new StreamCodec<>() {
        @Override public BlockPos decode(FriendlyByteBuf buf) { return buf.readBlockPos(); }
        @Override public void encode(FriendlyByteBuf buf, BlockPos pos) { buf.writeBlockPos(pos); }
    };

    public BlockPos(int x, int y, int z) { super(x, y, z); }

    public BlockPos(Vec3i v) { this(v.getX(), v.getY(), v.getZ()); }

    public static long asLong(int x, int y, int z) {
        return ((x & X_MASK) << X_SHIFT) | ((z & Z_MASK) << Z_SHIFT) | (y & Y_MASK);
    }

    public static BlockPos of(long packed) {
        int x = (int) (packed << (64 - X_SHIFT - XZ_BITS) >> (64 - XZ_BITS));
        int y = (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS));
        int z = (int) (packed << (64 - Z_SHIFT - XZ_BITS) >> (64 - XZ_BITS));
        return new BlockPos(x, y, z);
    }

    public long asLong() { return asLong(x, y, z); }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos(Mth.floor(x), Mth.floor(y), Mth.floor(z));
    }

    public static BlockPos containing(Position p) { return containing(p.x(), p.y(), p.z()); }

    public BlockPos offset(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(x + dx, y + dy, z + dz);
    }

    public BlockPos offset(Vec3i v) { return offset(v.getX(), v.getY(), v.getZ()); }

    public BlockPos subtract(Vec3i v) { return offset(-v.getX(), -v.getY(), -v.getZ()); }

    public BlockPos relative(Direction d) { return relative(d, 1); }

    public BlockPos relative(Direction d, int n) {
        return offset(d.getStepX() * n, d.getStepY() * n, d.getStepZ() * n);
    }

    public BlockPos above() { return above(1); }
    public BlockPos above(int n) { return offset(0, n, 0); }
    public BlockPos below() { return below(1); }
    public BlockPos below(int n) { return offset(0, -n, 0); }

    @Override
    public BlockPos cross(Vec3i o) {
        return new BlockPos(y * o.getZ() - z * o.getY(), z * o.getX() - x * o.getZ(), x * o.getY() - y * o.getX());
    }

    public BlockPos immutable() { return this; }

    public Vec3 getCenter() { return Vec3.atCenterOf(this); }
}
