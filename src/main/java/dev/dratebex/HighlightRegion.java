package dev.dratebex;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/**
 * One highlight selection, immutable. Without a body it is a box relative to the cabin origin;
 * with a body it belongs to that sub-level or contraption: kind "blocks" is a box relative to the
 * body's plot centre, "ship" and "contraption" cover the whole structure. Opacity is 0 to 100.
 */
public final class HighlightRegion {
    /**
     * Null marks a cabin-local region; contains and move depend on that.
     */
    private final UUID body;
    private final String kind;
    private final BlockPos min;
    private final BlockPos max;
    private final int opacity;

    private HighlightRegion(UUID body, String kind, BlockPos min, BlockPos max, int opacity) {
        this.body = body;
        this.kind = kind;
        this.min = min;
        this.max = max;
        this.opacity = opacity;
    }

    /** The box spanned by two corners, in either order. */
    private static HighlightRegion box(UUID body, BlockPos a, BlockPos b, int opacity) {
        // Corners are inclusive; for example (3,0,5) and (1,2,4) give min (1,0,4) and max (3,2,5).
        return new HighlightRegion(body, "blocks",
                new BlockPos(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ())),
                new BlockPos(Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ())),
                opacity);
    }

    /** A box of blocks on a body, with corners relative to the body's plot centre. */
    public static HighlightRegion blocks(UUID body, BlockPos a, BlockPos b, int opacity) {
        return box(body, a, b, opacity);
    }

    /** A whole structure: kind "ship" for a sub-level, "contraption" for a contraption entity. */
    public static HighlightRegion structure(UUID body, String kind, int opacity) {
        // Both corners are zero; the region is told apart by kind rather than by its box.
        return new HighlightRegion(body, kind, BlockPos.ZERO, BlockPos.ZERO, opacity);
    }

    /** A cabin-local box, with corners relative to the cabin origin. */
    public static HighlightRegion between(BlockPos a, BlockPos b, int opacity) {
        return box(null, a, b, opacity);
    }

    /**
     * A missing kind reads as "blocks" and a missing opacity as 100; a stored opacity is clamped
     * to 0 to 100. Corners are not re-sorted, so min must not exceed max in the saved tag.
     */
    public static HighlightRegion load(CompoundTag tag) {
        return new HighlightRegion(tag.hasUUID("body") ? tag.getUUID("body") : null,
                tag.contains("kind") ? tag.getString("kind") : "blocks",
                BlockPos.of(tag.getLong("min")), BlockPos.of(tag.getLong("max")),
                tag.contains("opacity") ? Math.clamp(tag.getInt("opacity"), 0, 100) : 100);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // Body is written only when present, so load gives null back for cabin-local regions.
        if (body != null) tag.putUUID("body", body);
        tag.putString("kind", kind);
        tag.putLong("min", min.asLong());
        tag.putLong("max", max.asLong());
        tag.putInt("opacity", opacity);
        return tag;
    }

    public UUID body() { return body; }
    public String kind() { return kind; }
    public BlockPos min() { return min; }
    public BlockPos max() { return max; }
    public int opacity() { return opacity; }

    /** True for a cabin-local region whose box holds pos (relative to the cabin origin). */
    public boolean contains(BlockPos pos) {
        return body == null && matches(pos);
    }

    /** True when the box holds pos, in whatever frame the corners are kept. */
    public boolean matches(BlockPos pos) {
        // Both bounds are inclusive, so a one-block box has min equal to max.
        return pos.getX() >= min.getX() && pos.getX() <= max.getX()
                && pos.getY() >= min.getY() && pos.getY() <= max.getY()
                && pos.getZ() >= min.getZ() && pos.getZ() <= max.getZ();
    }

    /** Shifts a cabin-local box by delta when the cabin origin moves; body regions stay put. */
    public HighlightRegion move(BlockPos delta) {
        // Returning the same instance is fine because regions are immutable.
        return body != null ? this : new HighlightRegion(null, kind, min.offset(delta), max.offset(delta), opacity);
    }

    public HighlightRegion withOpacity(int opacity) {
        // No clamping happens here; only load limits opacity to 0 to 100.
        return new HighlightRegion(body, kind, min, max, opacity);
    }
}
