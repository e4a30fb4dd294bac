/*
 * Builds lists of the screen faces that point into each display body's enclosure, caches them per
 * client level, and uses them to judge whether any screen could be in view. It keeps two
 * independent caches that share the same plane rules. refreshBackings builds one from the
 * occlusion bodies, keyed by identity of the body list, the level and the topology version.
 * faces() builds the other from the renderer's bodies, keyed by list equality, level, topology
 * version and game time, and rebuilds it while any wall cell could not be read. Each cache is
 * grouped by body for the per-body lookups, and clear empties both.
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

final class ScreenSurfaceCache {
    /**
     * One inward-pointing side of a wall block. plane is the face's offset inside the block along
     * its axis. panel marks a face that carries a panel, but the two builders derive it from
     * different inputs.
     */
    record Surface(DisplayRenderer.Body body, BlockPos pos, BlockState state, Direction face,
                   double plane, boolean door, boolean hatch, boolean panel) {}
    /**
     * Per-body data computed once per visibility test: the eye in body-local coordinates, the body
     * origin, and the full projection × modelView × body clip matrix.
     */
    private record View(Vector3d local, BlockPos origin, Matrix4d clip) {}
    private static IdentitySurfaceGroups<DisplayRenderer.Body, Surface> groups =
            new IdentitySurfaceGroups<>(List.of(), Surface::body);
    private static Object shape;
    private static Object world;
    private static long version = -1, tick = -1;
    private static List<Surface> surfaces = List.of();
    /**
     * Set when a stationary body's wall cell was unloaded or not a screen. It forces faces() to
     * rebuild on its next call and makes potentiallyVisible answer true.
     */
    private static boolean incomplete;
    private static List<DisplayRenderer.Body> backingBodies;
    private static Object backingWorld;
    private static long backingVersion = -1;
    private static IdentitySurfaceGroups<DisplayRenderer.Body, Surface> backingGroups =
            new IdentitySurfaceGroups<>(List.of(), Surface::body);

    static void refreshBackings() {
        Minecraft minecraft = Minecraft.getInstance();
        List<DisplayRenderer.Body> bodies = DisplayRenderer.occlusionBodies();
        long stamp = ScreenTopologyCache.version(minecraft.level);
        // The body list is compared by identity, so a new list with the same contents still
        // triggers a rebuild.
        if (backingBodies == bodies && backingWorld == minecraft.level && backingVersion == stamp) return;
        ArrayList<Surface> next = new ArrayList<>();
        for (DisplayRenderer.Body body : bodies)
            for (Enclosure.Cell wall : body.shape().walls()) {
            BlockPos at = new BlockPos(wall.x(), wall.y(), wall.z());
            BlockState state = body.level().getBlockState(at);
            // For a moving body the panel mask comes from the snapshot entry at this position. A
            // missing entry gives mask 0, so only an actual screen block can still contribute.
            MovingScreens.Screen moving = body.moving() == null ? null
                    : MovingScreenView.snapshot(body.moving()).get(at);
            int mask = body.moving() == null ? PanelStore.mask(body.level(), at)
                    : moving == null ? 0 : moving.mask();
            // Cells that are neither screen blocks nor carry any panel face add nothing.
            if (!DrateBex.isScreen(state) && mask == 0) continue;
            boolean door = DrateBex.isDoor(state);
            boolean hatch = state.is(DrateBex.TRAPDOOR.get());
            for (Direction face : Direction.values()) {
                // A panel mask holds one bit per Direction data value. For example, mask 4 (bit 2)
                // selects only NORTH. Without a mask, inwardness is worked out from the enclosure
                // shape.
                boolean inward = mask != 0 ? (mask & 1 << face.get3DDataValue()) != 0
                        : body.moving() == null
                                ? ScreenFaces.inward(body.level(), body.shape(), at, face)
                                : MovingScreenView.inward(body.moving(), body.shape(), at, face);
                if (!inward) continue;
                // The default plane puts positive-facing sides at 1 and negative-facing sides at 0
                // in block-local units. Thin displays, trapdoors and doors override it with their
                // own geometry.
                double plane = face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : 0;
                if (state.is(DrateBex.THIN_DISPLAY.get()))
                    plane = ThinDisplayBlock.plane(state, face);
                else if (hatch) plane = CockpitTrapdoor.plane(state, face);
                else if (door) plane = TrapdoorGeometry.plane(
                        state.getValue(DoorBlock.FACING).getAxisDirection() != Direction.AxisDirection.POSITIVE,
                        face.getAxisDirection() == Direction.AxisDirection.POSITIVE);
                next.add(new Surface(body, at, state, face, plane, door, hatch, mask != 0));
            }
        }
        // The grouping is replaced as a whole from an immutable copy. The three keys are stored
        // only after it is built.
        backingGroups = new IdentitySurfaceGroups<>(List.copyOf(next), Surface::body);
        backingBodies = bodies;
        backingWorld = minecraft.level;
        backingVersion = stamp;
    }

    static List<Surface> backingsForBody(DisplayRenderer.Body body) {
        return backingGroups.matching(body, (left, right) -> left == right);
    }

    /**
     * Resets both caches. A null world fails the reuse check, so the next faces() call always
     * rebuilds.
     */
    static void clear() {
        backingBodies = null;
        backingWorld = null;
        backingVersion = -1;
        world = null;
        shape = null;
        surfaces = List.of();
        groups = new IdentitySurfaceGroups<>(surfaces, Surface::body);
        tick = version = -1;
        incomplete = false;
    }

    static List<Surface> faces() {
        Minecraft minecraft = Minecraft.getInstance();
        List<DisplayRenderer.Body> bodies = DisplayRenderer.bodies();
        // With no level or no bodies, the cache is left untouched and nothing is drawn.
        if (minecraft.level == null || bodies.isEmpty()) return List.of();
        long now = ScreenTopologyCache.version(minecraft.level);
        long time = minecraft.level.getGameTime();
        // The cached list is reused only when the level, the body list contents and the topology
        // version all match, the last build was complete, and game time has not gone below the
        // recorded tick.
        if (world == minecraft.level && !incomplete && Objects.equals(shape, bodies)
                && now == version && time >= tick) return surfaces;
        shape = bodies;
        world = minecraft.level;
        version = now;
        tick = time;
        incomplete = false;
        ArrayList<Surface> next = new ArrayList<>();
        for (DisplayRenderer.Body body : bodies)
            for (Enclosure.Cell wall : body.shape().walls()) {
                BlockPos at = new BlockPos(wall.x(), wall.y(), wall.z());
                // For stationary bodies, a cell in an unloaded chunk is skipped but marks the
                // result incomplete, so a partial list is never reused. Moving bodies skip both
                // checks.
                if (body.moving() == null && !minecraft.level.hasChunkAt(at)) {
                    incomplete = true; continue;
                }
                BlockState state = body.level().getBlockState(at);
                if (body.moving() == null && !ScreenFaces.isScreen(minecraft.level, at)) {
                    incomplete = true; continue;
                }
                boolean door = DrateBex.isDoor(state);
                boolean hatch = state.is(DrateBex.TRAPDOOR.get());
                for (Direction face : Direction.values()) {
                    if (!body.inward(at, face)) continue;
                    double plane = face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : 0;
                    if (state.is(DrateBex.THIN_DISPLAY.get()))
                        plane = ThinDisplayBlock.plane(state, face);
                    else if (hatch) plane = CockpitTrapdoor.plane(state, face);
                    else if (door) plane = TrapdoorGeometry.plane(
                            state.getValue(DoorBlock.FACING).getAxisDirection()
                                    != Direction.AxisDirection.POSITIVE,
                            face.getAxisDirection() == Direction.AxisDirection.POSITIVE);
                    // For a stationary body, panel is the panel-mask bit for this face. For a
                    // moving body, it is any wall that is not a screen block.
                    next.add(new Surface(body, at, state, face, plane, door, hatch,
                            body.moving() == null
                                    ? (PanelStore.mask(minecraft.level, at) & 1 << face.get3DDataValue()) != 0
                                    : !DrateBex.isScreen(state)));
                }
            }
        surfaces = List.copyOf(next);
        groups = new IdentitySurfaceGroups<>(surfaces, Surface::body);
        return surfaces;
    }

    static List<Surface> forBody(DisplayRenderer.Body body) {
        // Matches by the same sub and moving objects and an equal shape, so a separate Body
        // instance describing the same body still finds its surfaces.
        return groups.matching(body, (left, right) -> left.sub() == right.sub()
                && left.moving() == right.moving() && left.shape().equals(right.shape()));
    }

    static boolean potentiallyVisible(Camera camera, Matrix4f modelView, Matrix4f projection) {
        // With no owner, or while a view is active, the test is skipped and the answer is always
        // visible.
        if (DisplayRenderer.owner() == null || DisplayRenderer.viewActive()) return true;
        List<Surface> candidates = faces();
        // A partial face list might miss a visible screen, so the answer is conservatively true.
        if (incomplete) return true;
        Vec3 eye = camera.getPosition();
        IdentityHashMap<DisplayRenderer.Body, View> bodiesInView = new IdentityHashMap<>();
        for (Surface candidate : candidates) {
            if (candidate.body().sub().isRemoved() || candidate.body().moving() != null
                    && candidate.body().moving().isRemoved()) continue;
            // The IdentityHashMap keeps one View per body instance. The pose is then evaluated
            // only once per call, at the current partial tick.
            View view = bodiesInView.computeIfAbsent(candidate.body(), body -> {
                Matrix4d pose = body.pose(Minecraft.getInstance().getTimer()
                        .getGameTimeDeltaPartialTick(false));
                Vector3d local = ScreenCoordinates.localEye(pose,
                        new Vector3d(eye.x, eye.y, eye.z));
                BlockPos origin = body.origin();
                // Maps origin-relative block coordinates through the body pose into
                // camera-relative world space. Those are the coordinates the model-view and
                // projection matrices expect.
                Matrix4d clip = new Matrix4d().translation(-eye.x, -eye.y, -eye.z).mul(pose)
                        .translate(origin.getX(), origin.getY(), origin.getZ());
                return new View(local, origin, new Matrix4d(projection).mul(new Matrix4d(modelView)).mul(clip));
            });
            Vector3d local = view.local();
            BlockPos origin = view.origin();
            Matrix4d clip = view.clip();
            // Faces seen from behind are skipped. Doors bypass this test and are checked only
            // against the frustum.
            if (!candidate.door && !PartitionSurface.frontFacing(
                    candidate.face.get3DDataValue(),
                    local.x - candidate.pos.getX(), local.y - candidate.pos.getY(),
                    local.z - candidate.pos.getZ(), candidate.plane)) continue;
            double dx = candidate.pos.getX() - origin.getX();
            double dy = candidate.pos.getY() - origin.getY();
            double dz = candidate.pos.getZ() - origin.getZ();
            // The box is padded by 0.02 of a block, or 2 blocks for doors. For example, dx = 3
            // tests 2.98..4.02, while a door at dx = 3 tests 1..6.
            double offset = candidate.door ? 2 : .02;
            // The first surface whose padded box meets the frustum makes the whole answer true.
            if (ScreenVisibility.intersects(clip,
                    dx - offset, dy - offset, dz - offset,
                    dx + 1 + offset, dy + 1 + offset, dz + 1 + offset)) return true;
        }
        return false;
    }
}
