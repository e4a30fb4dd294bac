/*
 * Walks the wall cells of each display body, keeps the cells that carry screen faces, and records
 * one Surface per shown face with its plane offset and its door, hatch and panel flags. Two
 * separate caches hold these walks. One covers the occlusion bodies (refreshBackings, read through
 * backingsForBody) and is keyed by list identity, level identity and topology version. The other
 * covers the render bodies (faces, read through forBody) and is also rebuilt when game time goes
 * backwards or the last walk skipped cells. potentiallyVisible reads faces() to decide cheaply
 * whether any screen face might be on screen, and clear() resets both caches.
 */
package dev.dratebex.client;

import dev.dratebex.CockpitTrapdoor;
import dev.dratebex.MovingScreens;
import dev.dratebex.DrateBex;
import dev.dratebex.PanelStore;
import dev.dratebex.ScreenFaces;
import dev.dratebex.ScreenTopologyCache;
import dev.dratebex.ThinDisplayBlock;
import dev.dratebex.region.Enclosure;
import dev.dratebex.region.IdentitySurfaceGroups;
import dev.dratebex.region.PartitionSurface;
import dev.dratebex.region.ScreenCoordinates;
import dev.dratebex.region.ScreenVisibility;
import dev.dratebex.region.TrapdoorGeometry;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Vector3d;

/**
 * Cached per-face screen-surface list, rebuilt only when the body set, the world, the screen topology
 * ({@link ScreenTopologyCache}) or the tick changes, or when the previous walk was incomplete.
 */
final class ScreenSurfaceCache {
    /**
     * One screen surface: its body, wall cell, block state, face direction, and plane offset.
     */
    record Surface(DisplayRenderer.Body body, BlockPos pos, BlockState state,
            Direction face, double plane, boolean door, boolean hatch, boolean panel) {}

    /**
     * Per-body data for one potentiallyVisible call: the camera position in body-local
     * coordinates, the body origin, and the matrix that takes origin-relative block coordinates to
     * clip space.
     */
    private record View(Vector3d local, BlockPos origin, Matrix4d clip) {}

    private static IdentitySurfaceGroups<DisplayRenderer.Body, Surface> groups =
        new IdentitySurfaceGroups<>(List.of(), Surface::body);
    /**
     * Keys of the faces() cache: shape is compared with equals and world by identity; -1 marks no
     * cached version or tick.
     */
    private static Object shape;          private static Object world; private static long version = -1;
    private static long tick = -1; private static List<Surface> surfaces = List.of();
    /**
     * incomplete is set when faces() skipped a cell; it forces the next faces() call to rebuild
     * and makes potentiallyVisible answer true. The backing keys are compared by identity.
     */
    private static boolean incomplete;    private static List<DisplayRenderer.Body> backingBodies;
    private static Object backingWorld;   private static long backingVersion = -1;
    private static IdentitySurfaceGroups<DisplayRenderer.Body, Surface> backingGroups =
        new IdentitySurfaceGroups<>(List.of(), Surface::body);

    /** Screens backing the occlusion bodies, snapshotted once per occlusion shape — see {@link #backingsForBody}. */
    static void refreshBackings() {
        Minecraft mc = Minecraft.getInstance();
        List<DisplayRenderer.Body> shape = DisplayRenderer.occlusionBodies();
        long version = ScreenTopologyCache.version(mc.level);
        // The body list is compared by identity, so a new list instance holding the same bodies
        // still triggers a full rebuild.
        if (backingBodies == shape&& backingWorld == mc.level&& backingVersion == version) return;
        var found = new ArrayList<Surface>();
        for (DisplayRenderer.Body body : shape) {
            for (Enclosure.Cell cell : body.shape().walls()) {
                BlockPos pos = new BlockPos(cell.x(), cell.y(), cell.z());
                BlockState state = body.level().getBlockState(pos);
                // Moving bodies read screen data from a snapshot keyed by position; a cell missing
                // from the snapshot gets mask 0. Static bodies read the panel mask from
                // PanelStore.
                MovingScreens.Screen moving = body.moving() == null ? null
                    : MovingScreenView.snapshot(body.moving()).get(pos);
                int mask = body.moving() == null ? PanelStore.mask(body.level(), pos)
                    : (moving == null ? 0 : moving.mask());
                // Skips cells that are neither a screen block nor carry a panel mask.
                if (!DrateBex.isScreen(state) && mask == 0) continue;
                boolean door = DrateBex.isDoor(state), hatch = state.is(DrateBex.TRAPDOOR.get());
                for (Direction face : Direction.values()) {
                    // A nonzero mask selects faces by bit, with the bit index taken from
                    // get3DDataValue; mask 0b10 shows only the face with value 1 (UP). Without a
                    // mask, a face is shown when it points into the enclosure.
                    boolean shown = mask != 0 ? (mask & 1 << face.get3DDataValue()) != 0
                        : body.moving() == null ? ScreenFaces.inward(body.level(), body.shape(), pos, face)
                        : MovingScreenView.inward(body.moving(), body.shape(), pos, face);
                    if (!shown) continue;
                    // The default plane is 1 for faces on the positive side of the cell and 0 for
                    // the negative side. Thin displays, trapdoors and doors replace it with their
                    // own geometry; doors pass whether they face a negative direction and whether
                    // this face is positive.
                    double plane = face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : 0;
                    if (state.is(DrateBex.THIN_DISPLAY.get())) plane = ThinDisplayBlock.plane(state, face);
                    else if (hatch) plane = CockpitTrapdoor.plane(state, face);
                    else if (door) plane = TrapdoorGeometry.plane(
                        state.getValue(DoorBlock.FACING).getAxisDirection() != Direction.AxisDirection.POSITIVE,
                        face.getAxisDirection() == Direction.AxisDirection.POSITIVE);
                    // The panel flag is true exactly when the face was selected through a panel
                    // mask.
                    found.add(new Surface(body, pos, state, face, plane, door, hatch, mask != 0));
                }
            }
        }
        // The keys are stored only after the walk finishes, so a walk that throws leaves the old
        // keys and is retried on the next call.
        backingGroups = new IdentitySurfaceGroups<>(List.copyOf(found), Surface::body);
        backingBodies = shape; backingWorld = mc.level; backingVersion = version;
    }

    /** A body's backing surfaces, matched by body identity. */
    static List<Surface> backingsForBody(DisplayRenderer.Body owner) {
        // Backings are matched by body identity, so only the exact body instances from the last
        // refresh find their surfaces.
        return backingGroups.matching(owner, (a, b) -> a == b);
    }

    /**
     * Resets both caches. The null world and null backing keys force the next faces() and
     * refreshBackings() calls to rebuild.
     */
    static void clear() {
        backingBodies = null; backingWorld = null; backingVersion = -1;
        world = null; shape = null; surfaces = List.of();
        groups = new IdentitySurfaceGroups<>(surfaces, Surface::body); tick = -1; version = -1; incomplete = false;
    }

    /** The cached per-face walk — empty when there is no level or nothing to render. */
    static List<Surface> faces() {
        Minecraft mc = Minecraft.getInstance();
        List<DisplayRenderer.Body> shape = DisplayRenderer.bodies();
        // Returns early without touching the cache.
        if (mc.level == null || shape.isEmpty()) return List.of();
        long version = ScreenTopologyCache.version(mc.level);
        long tick = mc.level.getGameTime();
        // Reuses the cache only for the same level instance, a complete last walk, an equal body
        // list, an unchanged topology version and a tick not earlier than the cached one. With a
        // cached tick of 100, tick 101 reuses the cache and tick 90 rebuilds it.
        if (world == mc.level&& !incomplete && Objects.equals(ScreenSurfaceCache.shape, shape)
            && version == ScreenSurfaceCache.version && tick >= ScreenSurfaceCache.tick) return surfaces;
        // The keys are stored before the walk. incomplete is cleared here and set again if any
        // cell is skipped.
        ScreenSurfaceCache.shape = shape; world = mc.level; ScreenSurfaceCache.version = version;
        ScreenSurfaceCache.tick = tick; incomplete = false;
        var found = new ArrayList<Surface>();
        for (DisplayRenderer.Body body : shape) {
            for (Enclosure.Cell cell : body.shape().walls()) {
                BlockPos pos = new BlockPos(cell.x(), cell.y(), cell.z());
                // For static bodies, a cell in an unloaded chunk or one not reported as a screen
                // is skipped and marks the walk incomplete, so the next call walks again. Moving
                // bodies never mark it.
                if (body.moving() == null && !mc.level.hasChunkAt(pos)) { incomplete = true; continue; }
                BlockState state = body.level().getBlockState(pos);
                if (body.moving() == null && !ScreenFaces.isScreen(mc.level, pos)) { incomplete = true; continue; }
                boolean door = DrateBex.isDoor(state), hatch = state.is(DrateBex.TRAPDOOR.get());
                for (Direction face : Direction.values()) {
                    if (!body.inward(pos, face)) continue;
                    double plane = face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : 0;
                    if (state.is(DrateBex.THIN_DISPLAY.get())) plane = ThinDisplayBlock.plane(state, face);
                    else if (hatch) plane = CockpitTrapdoor.plane(state, face);
                    else if (door) plane = TrapdoorGeometry.plane(
                        state.getValue(DoorBlock.FACING).getAxisDirection() != Direction.AxisDirection.POSITIVE,
                        face.getAxisDirection() == Direction.AxisDirection.POSITIVE);
                    // Static bodies take the panel flag from this face's PanelStore mask bit.
                    // Moving bodies flag any block that is not a screen block.
                    found.add(new Surface(body, pos, state, face, plane, door, hatch, body.moving() == null
                        ? (PanelStore.mask(mc.level, pos) & (1 << face.get3DDataValue())) != 0
                        : !DrateBex.isScreen(state)));
                }
            }
        }
        ScreenSurfaceCache.surfaces = List.copyOf(found);
        // groups is rebuilt from the same immutable list that faces() returns, so forBody always
        // matches the current walk.
        groups = new IdentitySurfaceGroups<>(ScreenSurfaceCache.surfaces, Surface::body);
        return ScreenSurfaceCache.surfaces;
    }

    /**
     * Matches on same sub-level, same moving instance and equal shape rather than on body
     * identity, so a newly built body with equal fields still finds surfaces cached under an older
     * instance.
     */
    static List<Surface> forBody(DisplayRenderer.Body body) {
        return groups.matching(body, (a, b) -> a.sub() == b.sub()
            && a.moving() == b.moving()&& a.shape().equals(b.shape()));
    }

    /** Conservative test whether any cached screen face may be in view; returns true whenever that is uncertain. */
    static boolean potentiallyVisible(Camera camera, Matrix4f modelViewMatrix, Matrix4f projectionMatrix) {
        // With no owner or with an active view, answers true without testing any face.
        if (DisplayRenderer.owner() == null || DisplayRenderer.viewActive()) return true;
        List<Surface> faces = faces();
        // faces() may have skipped cells, and their faces cannot be ruled out, so the answer is
        // true.
        if (incomplete) return true;
        Vec3 view = camera.getPosition();
        var views = new IdentityHashMap<DisplayRenderer.Body, View>();
        for (Surface face : faces) {
            // Faces of removed sub-levels or removed moving screens are ignored.
            if (face.body().sub().isRemoved()
                || (face.body().moving() != null&& face.body().moving().isRemoved())) continue;
            // Computed once per body per call. The pose uses the current partial tick. The clip
            // matrix is projection × modelView × (camera-relative translation × pose × translation
            // to the origin), which matches the origin-relative box coordinates below.
            View eye = views.computeIfAbsent(face.body(), body -> {
                Matrix4d pose = body.pose(Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false));
                Vector3d local = ScreenCoordinates.localEye(pose, new Vector3d(view.x, view.y, view.z));
                BlockPos origin = body.origin();
                var transform = new Matrix4d()
                    .translation(-view.x, -view.y, -view.z).mul(pose)
                    .translate(origin.getX(), origin.getY(), origin.getZ());
                return new View(local, origin, new Matrix4d(projectionMatrix).mul(new Matrix4d(modelViewMatrix)).mul(transform));
            });
            Vector3d local = eye.local();
            BlockPos origin = eye.origin();
            Matrix4d clip = eye.clip();
            // Faces of ordinary screens that point away from the eye (eye measured from the cell
            // corner against the face plane) are skipped. Door and hatch faces are always
            // box-tested.
            if (!face.door() && !face.hatch()
                && !PartitionSurface.frontFacing(face.face().get3DDataValue(),
                local.x - face.pos().getX(), local.y - face.pos().getY(), local.z - face.pos().getZ(), face.plane())) continue;
            double x = face.pos().getX() - origin.getX(), y = face.pos().getY() - origin.getY(), z = face.pos().getZ() - origin.getZ();
            // The cell box is widened by 0.02, or by 2 blocks for doors and hatches. A cell at
            // (3,0,1) from the origin tests (2.98,-0.02,0.98) to (4.02,1.02,2.02).
            double expansion = face.door() || face.hatch() ? 2.0 : 0.02;
            if (ScreenVisibility.intersects(clip, x - expansion, y - expansion, z - expansion,
                x + 1 + expansion, y + 1 + expansion, z + 1 + expansion)) return true;
        }
        // Reached only when every live face was back-facing or outside the frustum.
        return false;
    }
}
