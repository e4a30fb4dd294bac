/*
 * Renders the dissolve animation that plays over a cabin's screen faces. For the shape being
 * drawn, rebuild cuts each screen-carrying face into hexagon pieces and links nodes across
 * touching faces. It then runs shortest-path searches that give every node a distance scaled to
 * 0..1 from the wave start, the fault origin and each click origin. draw runs once per face:
 * select swaps in that shape's cached geometry, and rebuild runs when the wave heading or the
 * origins differ from the stored build key. ScreenWave's amount then sets each piece's dark fill,
 * and its delay times an edge glow. All built state sits in plain static fields with no locking.
 */
package dev.dratebex.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.dratebex.CabinSettings;
import dev.dratebex.CockpitTrapdoor;
import dev.dratebex.DrateBex;
import dev.dratebex.ScreenFaces;
import dev.dratebex.ThinDisplayBlock;
import dev.dratebex.region.Enclosure;
import dev.dratebex.region.LargeCabinFade;
import dev.dratebex.region.ScreenWave;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.function.BiPredicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

// The dissolve wave across a cabin's screen faces. Every face is cut into hexagon pieces; the pieces' nodes are ranked
// by their distance over the cabin's surface (Dijkstra over neighbouring nodes) from the point where the wave heading
// leaves the HUD centre, and again from the fault origin and from each click origin. ScreenWave turns those distances
// into each piece's opacity over time.
public final class ScreenAnimation {
    /**
     * Key into faces (wall block plus face direction); record equality lets draw find a face with
     * a freshly made key.
     */
    private record Face(BlockPos pos, Direction dir) {}

    // A hexagon cell clipped to its face, in 64ths of the face's uv square.
    private record Piece(Node node, List<double[]> polygon) {}

    /**
     * A cell centre in cabin-local coordinates, relative to the shape's minimum cell. Pieces of
     * the same cell on coplanar touching faces share one Node, so they fade as one; neighbours
     * exist only while rebuild runs.
     */
    private static final class Node {
        final Vector3d p;
        final Direction normal;
        final List<Node> neighbours = new ArrayList<>();
        /**
         * Starts at infinity so the first relaxation always wins; after rebuild it is scaled into
         * 0..1.
         */
        double distance = Double.POSITIVE_INFINITY;
        double faultDistance, savedFault; // distance from the fault origin; savedFault keeps it while the click distances are computed
        double[] clicks; // clicks[i] = distance from clickOrigins[i] (NaN when that origin is missing)
        Node(Vector3d p, Direction normal) { this.p = p; this.normal = normal; }
    }
    /**
     * Queue entry carrying the distance at push time; it is stale once the node's stored distance
     * has since dropped below it.
     */
    private record QueueNode(Node node, double distance) {}
    /**
     * Integer cell of the 0.4-unit grid used to find link candidates.
     */
    private record Bucket(int x, int y, int z) {}

    /**
     * Sampled only at uv (0.5, 0.5) by polygon and drawUniform, so the vertex colour decides what
     * is shown.
     */
    private static final ResourceLocation WHITE = ResourceLocation.fromNamespaceAndPath("omni_display", "textures/block/wave_white.png");

    /**
     * The group whose geometry fills faces and nodes; select compares it by identity.
     */
    private static Object selection;
    /**
     * Wave heading in degrees the geometry was built for; Integer.MIN_VALUE after a cache miss, so
     * any real heading mismatches and forces a rebuild.
     */
    private static int heading;
    private static BlockPos faultOrigin; // the fault origin, or null - part of the rebuild key
    private static BlockPos[] clickOrigins = new BlockPos[0]; // click origins - part of the rebuild key
    /**
     * rebuild clears and refills these collections in place, which is why select removes an entry
     * from groupCache when it takes it back.
     */
    private static Map<Face, List<Piece>> faces = new HashMap<>();
    private static List<Node> nodes = new ArrayList<>();

    // The built geometry of recently shown cabins, so switching back to one skips a rebuild.
    private record Cached(Map<Face, List<Piece>> faces, List<Node> nodes, int heading, BlockPos fault, BlockPos[] clicks) {}
    /**
     * Keyed by group object; once more than 32 entries are held, the whole map is emptied rather
     * than one entry evicted.
     */
    private static final Map<Object, Cached> groupCache = new HashMap<>();

    /**
     * With the 0.39 link radius below (0.1521 = 0.39²), any two linkable nodes lie in the same or
     * an adjacent grid cell.
     */
    private static final double BUCKET = 0.4;

    /**
     * Stashes the outgoing group's geometry and build key, then restores the incoming group's
     * entry or starts empty. Example: drawing cabin A, then B, then A again reuses A's pieces, as
     * long as the heading and origins still match.
     */
    private static void select(Object group) {
        if (selection == group) return;
        if (selection != null) {
            // The purge runs before the put, so the outgoing group is always kept.
            if (groupCache.size() > 32) groupCache.clear();
            groupCache.put(selection, new Cached(faces, nodes, heading, faultOrigin, clickOrigins));
        }
        Cached warm = groupCache.remove(group); // miss = empty state, which forces a rebuild
        selection = group;
        // Fresh collections rather than cleared ones, because the previous ones now belong to a
        // cache entry.
        if (warm == null) {
            faces = new HashMap<>();
            nodes = new ArrayList<>();
            clickOrigins = new BlockPos[0];
            heading = Integer.MIN_VALUE;
            faultOrigin = null;
        } else {
            faces = warm.faces;
            nodes = warm.nodes;
            heading = warm.heading;
            faultOrigin = warm.fault;
            clickOrigins = warm.clicks;
        }
    }

    // Drops the built wave geometry of every cabin.
    public static void reset() {
        // heading and the origins stay as they are; with selection null, the next select finds no
        // cache entry and resets them.
        selection = null;
        faces = new HashMap<>();
        nodes = new ArrayList<>();
        groupCache.clear();
    }

    private static Bucket bucket(Vector3d p) {
        // Math.floor keeps negative coordinates in their own cell: -0.3 / 0.4 = -0.75 goes to cell
        // -1, where a plain cast would give 0.
        return new Bucket((int)Math.floor(p.x / BUCKET), (int)Math.floor(p.y / BUCKET), (int)Math.floor(p.z / BUCKET));
    }

    // The block-local point for uv coordinates (each in [0,1]) on a face whose plane lies at the given offset along its axis.
    private static Vector3d point(Direction dir, double u, double v, double plane) {
        // v grows downward (1 - v) on every vertical face. Example: NORTH at u 0.25, v 0.5, plane
        // 0 gives (0.75, 0.5, 0).
        return switch (dir) {
            case WEST -> new Vector3d(plane, 1 - v, u);
            case EAST -> new Vector3d(plane, 1 - v, 1 - u);
            case NORTH -> new Vector3d(1 - u, 1 - v, plane);
            case SOUTH -> new Vector3d(u, 1 - v, plane);
            case DOWN -> new Vector3d(u, plane, 1 - v);
            case UP -> new Vector3d(u, plane, v);
        };
    }

    private static double plane(Direction dir) {
        // Positive-facing faces lie on the block's far side (1), negative-facing ones on its near
        // side (0).
        return dir.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : 0;
    }

    // The hexagon cell (u, v) of the face's staggered grid, in 64ths, clipped to the face's 0..64 square; empty when
    // nothing with area is left.
    private static List<double[]> clipped(int u, int v) {
        // Centres are 16 apart in u and v and hexagons are 22 wide and 16 tall, so neighbours
        // share edges exactly. Example: column 0 centre (0,0) and column 1 centre (16,8) share the
        // edge (11,0)-(5,8).
        double cx = u * 16;
        // odd columns sit half a cell lower
        double cy = v * 16 + Math.floorMod(u, 2) * 8;
        List<double[]> poly = new ArrayList<>(List.of(
            new double[]{cx - 11, cy},
            new double[]{cx - 5, cy - 8},
            new double[]{cx + 5, cy - 8},
            new double[]{cx + 11, cy},
            new double[]{cx + 5, cy + 8},
            new double[]{cx - 5, cy + 8}
        ));
        // Sutherland–Hodgman clipping against u >= 0, v >= 0, u <= 64 and v <= 64 in turn. Each
        // pass keeps the inside vertices and adds the crossing point of every edge that changes
        // side.
        for (int axis = 0; axis < 2; axis++) {
            for (int side = 0; side < 2; side++) { // clip to the 0 / 64 planes of that axis
                List<double[]> next = new ArrayList<>();
                // An earlier pass may already have removed every vertex.
                if (poly.isEmpty()) return poly;
                double planeVal = side == 0 ? 0 : 64;
                for (int i = 0; i < poly.size(); i++) {
                    double[] a = poly.get(i);
                    double[] b = poly.get((i + 1) % poly.size());
                    boolean inA = side == 0 ? a[axis] >= planeVal : a[axis] <= planeVal;
                    boolean inB = side == 0 ? b[axis] >= planeVal : b[axis] <= planeVal;
                    if (inA) next.add(a);
                    if (inA != inB) {
                        // t is the fraction along a→b where the edge meets the plane; inA != inB
                        // means a and b differ on this axis, so the division is never by zero.
                        double t = (planeVal - a[axis]) / (b[axis] - a[axis]);
                        next.add(new double[]{a[0] + t * (b[0] - a[0]), a[1] + t * (b[1] - a[1])});
                    }
                }
                poly = next;
            }
        }
        // Shoelace sum, twice the signed area. Example: in an odd column, v = -1 has its centre at
        // -8, so only its bottom edge at v = 0 survives clipping; that segment has zero area and
        // is dropped.
        double area = 0; // drop slivers that have no area left
        for (int i = 0; i < poly.size(); i++) {
            double[] a = poly.get(i), b = poly.get((i + 1) % poly.size());
            area += a[0] * b[1] - b[0] * a[1];
        }
        return Math.abs(area) < 0.01 ? List.of() : poly;
    }

    /**
     * Stores the build key first, so even a null shape leaves a key that matches and is not
     * rebuilt every frame. It then builds the pieces per screen face, links the nodes and fills in
     * the distance fields.
     */
    private static void rebuild(int heading, CabinSettings settings, Enclosure.Result shape, Level level, BiPredicate<BlockPos, Direction> supports) {
        selection = shape;
        clickOrigins = settings.clickOrigins.clone();
        ScreenAnimation.heading = heading;
        faultOrigin = settings.faultOrigin;
        faces.clear();
        nodes.clear();
        if (shape == null) return;
        Minecraft.getInstance();
        Enclosure.Cell origin = shape.min();
        Map<String, Node> byKey = new HashMap<>();
        // HUD bounds are in world coordinates; subtracting the minimum cell moves the centre into
        // the nodes' cabin-local frame.
        AABB hud = DisplayRenderer.hudBounds(shape, settings);
        Vec3 hudCenter = hud.getCenter();
        Vector3d center = new Vector3d(hudCenter.x - origin.x(), hudCenter.y - origin.y(), hudCenter.z - origin.z());
        double radians = Math.toRadians(heading);
        // Heading 0 points along -z and 90 along +x: heading 90 gives forward (1, 0, ~0).
        Vector3d forward = new Vector3d(Math.sin(radians), 0, -Math.cos(radians));
        Vector3d start = null; // where the heading ray from the HUD centre first hits a screen face
        double bestT = Double.POSITIVE_INFINITY;
        for (Enclosure.Cell wall : shape.walls()) {
            BlockPos pos = new BlockPos(wall.x(), wall.y(), wall.z());
            BlockState state = level.getBlockState(pos);
            boolean door = DrateBex.isDoor(state);
            for (Direction dir : Direction.values()) {
                // A supplied predicate replaces ScreenFaces.supportsFace and also skips the inward
                // check below.
                if (!(supports != null ? supports.test(pos, dir) : ScreenFaces.supportsFace(level, pos, dir))) continue;
                // Trapdoors and thin displays report their own face depth; other blocks use the
                // full cube's 0 or 1.
                double facePlane = state.is(DrateBex.TRAPDOOR.get()) ? CockpitTrapdoor.plane(state, dir)
                    : state.is(DrateBex.THIN_DISPLAY.get()) ? ThinDisplayBlock.plane(state, dir) : plane(dir);
                pos.relative(dir);
                if (!(supports != null || ScreenFaces.inward(level, shape, pos, dir))) continue;
                // doors only carry a screen on their two broad sides
                if (door && dir != state.getValue(DoorBlock.FACING) && dir != state.getValue(DoorBlock.FACING).getOpposite()) continue;
                Vector3d offset = new Vector3d(wall.x() - origin.x(), wall.y() - origin.y(), wall.z() - origin.z());
                Vector3d normal = new Vector3d(dir.getStepX(), dir.getStepY(), dir.getStepZ());
                Vector3d faceCenter = point(dir, 0.5, 0.5, facePlane).add(offset);
                // Only faces whose normal opposes forward can be hit; t is the distance along
                // forward to the face's plane.
                double facing = forward.dot(normal);
                if (facing < -1e-5) {
                    double t = new Vector3d(faceCenter).sub(center).dot(normal) / facing;
                    Vector3d hit = new Vector3d(forward).mul(t).add(center);
                    // t > 0 keeps hits ahead of the HUD centre, the 0.50001 test keeps hits inside
                    // the unit face with slack for rounding, and the smallest t is the first face
                    // along the ray.
                    if (t > 0 && t < bestT && Math.abs(hit.x - faceCenter.x) <= 0.50001
                            && Math.abs(hit.y - faceCenter.y) <= 0.50001
                            && Math.abs(hit.z - faceCenter.z) <= 0.50001) {
                        start = hit;
                        bestT = t;
                    }
                }
                List<Piece> pieces = new ArrayList<>();
                faces.put(new Face(pos, dir), pieces);
                // The -1..5 range tries every cell that can overlap the 0..64 square; cells wholly
                // outside come back empty.
                for (int u = -1; u <= 5; u++) {
                    for (int v = -1; v <= 5; v++) {
                        List<double[]> poly = clipped(u, v);
                        if (poly.isEmpty()) continue;
                        // Centres of columns 0 and 4, and of even-column rows 0 and 4, sit exactly
                        // on the face border. A coplanar neighbouring face therefore yields the
                        // same point and, through the key below, the same node.
                        Vector3d p = point(dir, u / 4.0, (v * 16 + Math.floorMod(u, 2) * 8) / 64.0, facePlane).add(offset);
                        // pieces of the same cell on touching faces share one node
                        String key = dir.ordinal() + ":" + Math.round(p.x * 64) + ":" + Math.round(p.y * 64) + ":" + Math.round(p.z * 64);
                        Node node = byKey.get(key);
                        if (node == null) {
                            node = new Node(p, dir);
                            byKey.put(key, node);
                            nodes.add(node);
                        }
                        pieces.add(new Piece(node, poly));
                    }
                }
            }
        }
        // Without nodes there is no seed, and the orElseThrow calls below would fail.
        if (nodes.isEmpty()) return;
        // link nearby nodes, looked up through a coarse spatial grid
        Map<Bucket, List<Node>> grid = new HashMap<>();
        // Each node is compared only with nodes already inserted in the 27 surrounding cells, so
        // each pair is tested once and linked in both directions.
        for (Node node : nodes) {
            Bucket b = bucket(node.p);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        List<Node> near = grid.get(new Bucket(b.x + dx, b.y + dy, b.z + dz));
                        if (near == null) continue;
                        for (Node other : near) {
                            // Opposite normals are the two sides of a thin wall and are never
                            // linked, so distances do not pass through it.
                            if (node.normal == other.normal.getOpposite()) continue;
                            // Same-normal nodes link only when coplanar (equal coordinate along
                            // the normal, within 0.001), which keeps parallel faces at different
                            // depths apart.
                            if (node.normal == other.normal) {
                                int axis = node.normal.getAxis().ordinal();
                                if (Math.abs(node.p.get(axis) - other.p.get(axis)) > 0.001) continue;
                            }
                            // On one face, row neighbours lie 0.25 apart and diagonal ones about
                            // 0.28 ((0.25, 0.125)); the next column over is 0.5 away and stays
                            // unlinked.
                            if (node.p.distanceSquared(other.p) < 0.1521) {
                                node.neighbours.add(other);
                                other.neighbours.add(node);
                            }
                        }
                    }
                }
            }
            grid.computeIfAbsent(b, key -> new ArrayList<>()).add(node);
        }
        // No face was hit: fall back to a point ahead of the HUD centre by the HUD's larger
        // horizontal size.
        if (start == null) start = new Vector3d(forward).mul(Math.max(hud.getXsize(), hud.getZsize())).add(center);
        Vector3d from = start;
        // The seed is whichever node lies nearest that point, even when the point is on no face.
        Node seed = nodes.stream().min(Comparator.comparingDouble(n -> n.p.distanceSquared(from))).orElseThrow();
        seed.distance = 0;
        PriorityQueue<QueueNode> queue = new PriorityQueue<>(Comparator.comparingDouble(QueueNode::distance));
        queue.add(new QueueNode(seed, 0));
        while (!queue.isEmpty()) {
            QueueNode top = queue.remove();
            if (top.distance != top.node.distance) continue; // stale entry
            for (Node next : top.node.neighbours) {
                // Edge weight is the straight-line distance between the two linked nodes.
                double d = top.distance + top.node.p.distance(next.p);
                if (d < next.distance) {
                    next.distance = d;
                    queue.add(new QueueNode(next, d));
                }
            }
        }
        // unreachable nodes go after the farthest reached one, then everything is scaled to 0..1
        double reached = nodes.stream().filter(n -> Double.isFinite(n.distance)).mapToDouble(n -> n.distance).max().orElse(1.0);
        for (Node node : nodes) {
            if (!Double.isFinite(node.distance)) node.distance = reached + node.p.distance(seed.p);
        }
        double longest = nodes.stream().mapToDouble(n -> n.distance).max().orElse(1.0);
        // If every node sits at distance 0, dividing by 1 leaves them at 0 instead of dividing by
        // zero.
        if (longest <= 0) longest = 1;
        for (Node node : nodes) node.distance /= longest;
        for (Node node : nodes) {
            // One slot per click origin; a null origin leaves its slot NaN.
            node.clicks = new double[clickOrigins.length];
            Arrays.fill(node.clicks, Double.NaN);
        }
        // index -1 is the fault origin, the rest are the click origins
        for (int i = -1; i < clickOrigins.length; i++) {
            BlockPos target = i < 0 ? faultOrigin : clickOrigins[i];
            if (target == null) continue;
            // The origin block's centre, in the cabin-local frame.
            Vector3d at = new Vector3d(target.getX() - origin.x() + 0.5, target.getY() - origin.y() + 0.5, target.getZ() - origin.z() + 0.5);
            // The source is the nearest node, whatever face it lies on.
            Node source = nodes.stream().min(Comparator.comparingDouble(n -> n.p.distanceSquared(at))).orElseThrow();
            // faultDistance is scratch space for every pass; the fault pass copies its result into
            // savedFault before the click passes overwrite it.
            for (Node node : nodes) node.faultDistance = Double.POSITIVE_INFINITY;
            source.faultDistance = 0;
            queue.clear();
            queue.add(new QueueNode(source, 0));
            while (!queue.isEmpty()) {
                QueueNode top = queue.remove();
                if (top.distance != top.node.faultDistance) continue;
                for (Node next : top.node.neighbours) {
                    double d = top.distance + top.node.p.distance(next.p);
                    if (d < next.faultDistance) {
                        next.faultDistance = d;
                        queue.add(new QueueNode(next, d));
                    }
                }
            }
            double reachedFault = nodes.stream().filter(n -> Double.isFinite(n.faultDistance)).mapToDouble(n -> n.faultDistance).max().orElse(1.0);
            for (Node node : nodes) {
                if (!Double.isFinite(node.faultDistance)) node.faultDistance = reachedFault + node.p.distance(source.p);
            }
            // The 0.001 floor keeps a zero maximum from dividing by zero.
            double longestFault = Math.max(0.001, nodes.stream().mapToDouble(n -> n.faultDistance).max().orElse(1.0));
            for (Node node : nodes) node.faultDistance /= longestFault;
            if (i < 0) {
                for (Node node : nodes) node.savedFault = node.faultDistance;
            } else {
                for (Node node : nodes) node.clicks[i] = node.faultDistance;
            }
        }
        // Links are needed only for the searches; clearing them drops the graph while the nodes
        // live on in the cache.
        for (Node node : nodes) {
            node.faultDistance = node.savedFault;
            node.neighbours.clear();
        }
    }

    public static void draw(BlockPos pos, Direction face, Direction side, boolean inset, PoseStack stack, MultiBufferSource buffers, float partialTick) {
        // Draws at full strength (mix 1).
        draw(pos, face, side, inset, stack, buffers, partialTick, 1.0F);
    }

    public static void draw(BlockPos pos, Direction face, Direction side, boolean inset, PoseStack stack, MultiBufferSource buffers, float partialTick, float mix) {
        // Does nothing unless DisplayRenderer.screen reports a screen at pos; otherwise takes the
        // settings, shape and level from DisplayRenderer.
        if (!DisplayRenderer.screen(pos)) return;
        draw(pos, face, side, inset, stack, buffers, partialTick, mix, DisplayRenderer.surfaceSettings(pos), DisplayRenderer.surfaceShape(pos), Minecraft.getInstance().level);
    }

    public static void draw(BlockPos pos, Direction face, Direction side, boolean inset, PoseStack stack, MultiBufferSource buffers, float partialTick, float mix, CabinSettings cabin, Enclosure.Result shape, Level level) {
        draw(pos, face, side, inset, stack, buffers, partialTick, mix, cabin, shape, level, null);
    }

    // face picks the built face to draw, side the face it is drawn on; supports, when given, replaces
    // ScreenFaces in deciding which faces carry a screen.
    public static void draw(BlockPos pos, Direction face, Direction side, boolean inset, PoseStack stack, MultiBufferSource buffers, float partialTick, float mix, CabinSettings cabin, Enclosure.Result shape, Level level, BiPredicate<BlockPos, Direction> supports) {
        // Skips drawing without a client level, while DisplayRenderer is inactive, or when
        // cabin.animating is false at the current game time plus partial tick.
        var minecraft = Minecraft.getInstance();
        if (cabin == null || minecraft.level == null || !DisplayRenderer.active()) return;
        double time = minecraft.level.getGameTime() + partialTick;
        if (!cabin.animating(time)) return;
        // For shapes LargeCabinFade enables, no cell geometry is built; a uniform quad is drawn
        // unless PartitionRenderer.largeFadeCompositor returns true, and the method returns either
        // way.
        if (LargeCabinFade.enabled(shape)) {
            if (!PartitionRenderer.largeFadeCompositor()) drawUniform(pos, side, inset, stack, buffers, mix, cabin, level, time);
            return;
        }
        select(shape);
        // Rebuild whenever the heading, fault origin or click origins differ from the stored key;
        // Arrays.equals compares the origins element by element.
        if (selection != shape || heading != cabin.waveHeading || !Objects.equals(faultOrigin, cabin.faultOrigin) || !Arrays.equals(clickOrigins, cabin.clickOrigins)) {
            rebuild(cabin.waveHeading, cabin, shape, level, supports);
        }
        // Lookup uses the built face direction, which may differ from side, the face actually
        // drawn on.
        List<Piece> visible = faces.get(new Face(pos, face));
        if (visible == null) return;
        VertexConsumer consumer = buffers.getBuffer(RenderType.entityTranslucent(WHITE));
        // Inset screens sit at 3/16 on EAST and on plane 0 otherwise; thin displays and trapdoors
        // then use their own plane.
        double plane = inset ? (side == Direction.EAST ? 3 / 16.0 : 0) : plane(side);
        BlockState borderState = level.getBlockState(pos);
        if (borderState.is(DrateBex.THIN_DISPLAY.get())) plane = ThinDisplayBlock.plane(borderState, side);
        if (borderState.is(DrateBex.TRAPDOOR.get())) plane = CockpitTrapdoor.plane(borderState, side);
        // The overlay sits 0.0005 outside the face so it is not drawn at the surface's own depth;
        // the glow goes a further 0.001 out.
        double z = plane + (side.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 0.0005 : -0.0005);
        for (Piece piece : visible) {
            // The fill is near-black (4, 6, 9) with alpha (1 - amount) × 255 × mix. Example:
            // amount 0.25 at mix 1 gives round(191.25) = 191.
            int dVisible = (int)Math.round((1 - ScreenWave.amount(cabin.waveBase, cabin.waveTimes, cabin.waveTargets, time, piece.node.distance, piece.node.faultDistance, cabin.faultEvent, piece.node.clicks)) * 255 * mix);
            if (dVisible > 0) polygon(consumer, stack, side, z, piece.polygon, 4, 6, 9, dVisible);
            // Glow along the piece's edges while the latest wave passes over it.
            int last = cabin.waveTimes.length - 1;
            // No wave has fired yet, so there is no glow.
            if (last < 0) continue;
            double fired = cabin.waveTimes[last];
            double wipeDelay = 24.0;
            // lead is the number of ticks since the latest wave reached this piece: its firing
            // time plus this piece's ScreenWave.delay × 24. Example: fired at 100 with delay 0.5,
            // at time 118 the lead is 118 - 100 - 12 = 6.
            double lead = time - fired - ScreenWave.delay(cabin.waveTargets[last], piece.node.distance, piece.node.faultDistance, last, cabin.faultEvent, piece.node.clicks) * wipeDelay;
            double fade = 6.0;
            // The glow spans 6 ticks, with progress running 0..1 across them.
            double progress = lead / fade;
            double posts = ScreenWave.amount(cabin.waveBase, cabin.waveTimes, cabin.waveTargets, fired, piece.node.distance, piece.node.faultDistance, cabin.faultEvent, piece.node.clicks);
            // Strength rises and falls as sin(progress·π), scaled by the gap between the wave's
            // target (1 when true, 0 when false) and the amount at firing. Example: progress 0.5,
            // target true, posts 0.2 gives 0.8, so alpha 204.
            double alphaD = progress > 0 && progress < 1 ? Math.sin(progress * Math.PI) * Math.abs((cabin.waveTargets[last] ? 1 : 0) - posts) : 0;
            if (alphaD <= 0.01) continue;
            int a = (int)(alphaD * 255 * mix);
            List<double[]> poly = piece.polygon;
            // The fault event has one colour, a true-target wave switches between two colours at
            // progress 0.55, and a false-target wave has a fourth.
            int c = last == cabin.faultEvent ? 0xFF627C : cabin.waveTargets[last]
                ? progress < 0.55 ? 0x70E6DE : 0xA398D7 : 0xFFC17E;
            for (int i = 0; i < poly.size(); i++) {
                double[] p1 = poly.get(i);
                double[] p2 = poly.get((i + 1) % poly.size());
                // edges lying on the face border get no glow
                if (p1[0] == p2[0] && (p1[0] == 0 || p1[0] == 64)) continue;
                if (p1[1] == p2[1] && (p1[1] == 0 || p1[1] == 64)) continue;
                // The strip is 0.25 (in 64ths) wide along (-dv, du); with this vertex order that
                // direction points into the piece, so the glow lies on the inner side of the edge.
                double du = p2[0] - p1[0], dv = p2[1] - p1[1], len = Math.hypot(du, dv);
                // Clipping can leave near-zero edges, and their normal would divide by almost
                // nothing.
                if (len < 0.01) continue;
                List<double[]> colorPoly = List.of(p1, p2, new double[]{p2[0] + -dv / len * 0.25, p2[1] + du / len * 0.25}, new double[]{p1[0] + -dv / len * 0.25, p1[1] + du / len * 0.25});
                polygon(consumer, stack, side, z + (side.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 0.001 : -0.001), colorPoly, c >> 16 & 255, c >> 8 & 255, c & 255, a);
            }
        }
    }

    private static void drawUniform(BlockPos pos, Direction side, boolean inset, PoseStack stack, MultiBufferSource buffers, float mix, CabinSettings cabin, Level level, double time) {
        // One quad covers the whole face with the same near-black fill; alpha comes from
        // LargeCabinFade.amount instead of per piece, and there is no glow.
        int alpha = (int)Math.round((1 - LargeCabinFade.amount(cabin.waveBase, cabin.waveTimes, cabin.waveTargets, time)) * 255 * mix);
        if (alpha <= 0) return;
        double plane = inset ? side == Direction.EAST ? 3 / 16.0 : 0 : plane(side);
        BlockState borderState = level.getBlockState(pos);
        if (borderState.is(DrateBex.THIN_DISPLAY.get())) plane = ThinDisplayBlock.plane(borderState, side);
        if (borderState.is(DrateBex.TRAPDOOR.get())) plane = CockpitTrapdoor.plane(borderState, side);
        double z = plane + (side.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 0.0005 : -0.0005);
        VertexConsumer consumer = buffers.getBuffer(RenderType.entityTranslucent(WHITE));
        // Corners run (0,0), (1,0), (1,1), (0,1) around the uv square.
        for (int i = 0; i < 4; i++) {
            double u = i == 1 || i == 2 ? 1 : 0;
            double v = i >= 2 ? 1 : 0;
            Vector3d point = point(side, u, v, z);
            consumer.addVertex(stack.last(), (float)point.x, (float)point.y, (float)point.z)
                .setColor(4, 6, 9, alpha)
                .setUv(0.5F, 0.5F)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0x00F000F0)
                .setNormal(stack.last(), side.getStepX(), side.getStepY(), side.getStepZ());
        }
    }

    private static void polygon(VertexConsumer consumer, PoseStack stack, Direction side, double z, List<double[]> poly, int r, int g, int b, int alpha) {
        // Fans out from the first corner and sends each triangle as a quad with its last corner
        // repeated, since entityTranslucent takes quads. Example: a six-corner hexagon gives 4
        // quads.
        for (int i = 1; i + 1 < poly.size(); i++) {
            for (double[] corner : List.of(poly.get(0), poly.get(i), poly.get(i + 1), poly.get(i + 1))) {
                // Corners are stored in 64ths, so dividing by 64 gives uv in 0..1.
                Vector3d point = point(side, corner[0] / 64, corner[1] / 64, z);
                consumer.addVertex(stack.last(), (float)point.x, (float)point.y, (float)point.z)
                    .setColor(r, g, b, alpha)
                    .setUv(0.5F, 0.5F)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(0x00F000F0)
                    .setNormal(stack.last(), side.getStepX(), side.getStepY(), side.getStepZ());
            }
        }
    }
}
