/*
 * Draws an animated overlay of hexagon cells on the wall faces of an enclosure, darkening each
 * cell by an amount that ScreenWave computes from time and from graph distances. rebuild tiles
 * every supported wall face with clipped hexagon pieces and merges coincident cell centres into
 * shared nodes. It links nearby nodes into a graph and runs shortest-path searches from a
 * heading-derived start, from the fault origin and from each click origin, storing normalised
 * distances on every node. Both draw and nativeMask first call select to swap in the cached state
 * for the given enclosure, then call rebuild if the heading, fault or clicks differ from what that
 * state was built for. All of this state sits in static fields, so only one enclosure's graph is
 * live at a time.
 */
package dev.dratebex.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

/**
 * Every field is static and shared by all callers; faces and nodes always belong to the enclosure
 * held in selection.
 */
public final class ScreenAnimation {
    /**
     * Lookup key for the pieces of one wall face: the wall block position plus the side being
     * tiled.
     */
    private record Face(BlockPos position, Direction direction) {}

    /**
     * One hexagon cell clipped to a face, in face units of 0 to 64 on each axis, plus the node
     * whose distances set its darkness.
     */
    private record Piece(Node node, List<double[]> polygon) {}

    /**
     * Graph vertex at a hexagon centre, in coordinates relative to the enclosure's min cell;
     * pieces on coplanar neighbouring faces can share one node.
     */
    private static final class Node {
        final Vector3d p;
        final Direction normal;
        final List<Node> neighbours = new ArrayList<>();

        /**
         * Starts infinite so the first relaxation in the search always succeeds; after rebuild it
         * holds the start-based distance normalised to 0..1.
         */
        double distance = Double.POSITIVE_INFINITY;
        /**
         * Scratch value for each per-site search; once rebuild ends it holds the fault site's
         * normalised distance, or 0 when there is no fault origin, since savedFault is then never
         * written.
         */
        double faultDistance;
        /**
         * One slot per click origin; a slot stays NaN when that click origin is null.
         */
        double[] clicks;
        double savedFault;

        Node(Vector3d position, Direction normal) {
            p = position;
            this.normal = normal;
        }
    }

    /**
     * Records the distance at the moment of queueing, so stale entries can be told apart from the
     * node's current best and skipped.
     */
    private record QueueNode(Node node, double distance) {}

    /**
     * Integer cell of the BUCKET-wide grid used to find neighbour candidates.
     */
    private record Bucket(int x, int y, int z) {}

    private static final ResourceLocation WHITE = ResourceLocation.fromNamespaceAndPath(
            "omni_display", "textures/block/wave_white.png");
    /**
     * clickOrigins, faultOrigin and heading record the inputs the live graph was built from, and
     * draw compares them against the settings to decide whether to rebuild.
     */
    private static BlockPos[] clickOrigins = new BlockPos[0];

    private static BlockPos faultOrigin;
    private static Object selection;
    /**
     * Integer.MIN_VALUE is used after selecting an uncached enclosure so that the heading check
     * fails and rebuild runs.
     */
    private static int heading;

    private static Map<Face, List<Piece>> faces = new HashMap<>();
    private static List<Node> nodes = new ArrayList<>();

    private record Cached(Map<Face, List<Piece>> faces, List<Node> nodes, int heading,
            BlockPos fault, BlockPos[] clicks) {}

    /**
     * Saved state for enclosures that are not selected right now; an entry is removed whenever it
     * becomes live, so the live collections are never shared with a cached copy.
     */
    private static final java.util.Map<Object, Cached> groupCache = new java.util.HashMap<>();

    /**
     * Parks the current state in the cache and loads the state for key, or fresh empty state if
     * there is none. When the cache already holds more than 32 entries it is emptied before the
     * park, so memory stays bounded at the cost of rebuilding.
     */
    private static void select(Object key) {
        // The comparison is by reference, so an equal but distinct key still goes through the
        // swap.
        if (selection == key) return;
        if (selection != null) {
            if (groupCache.size() > 32) groupCache.clear();
            groupCache.put(selection, new Cached(faces, nodes, heading, faultOrigin, clickOrigins));
        }
        Cached cached = groupCache.remove(key);
        selection = key;
        if (cached == null) {
            faces = new HashMap<>();
            nodes = new ArrayList<>();
            clickOrigins = new BlockPos[0];
            heading = Integer.MIN_VALUE;
            faultOrigin = null;
        } else {
            faces = cached.faces;
            nodes = cached.nodes;
            heading = cached.heading;
            faultOrigin = cached.fault;
            clickOrigins = cached.clicks;
        }
    }

    /**
     * With selection null, the next select stores nothing and starts from empty state, because the
     * cache has also been cleared.
     */
    public static void reset() {
        selection = null;
        faces = new HashMap<>();
        nodes = new ArrayList<>();
        groupCache.clear();
    }

    /**
     * floor, unlike a plain cast, keeps negative coordinates in the right cell: x = -0.1 gives
     * -0.25, which maps to -1, not 0.
     */
    private static Bucket bucket(Vector3d position) {
        return new Bucket((int) Math.floor(position.x / BUCKET),
                (int) Math.floor(position.y / BUCKET),
                (int) Math.floor(position.z / BUCKET));
    }

    /**
     * Maps face coordinates s (across) and t (down from the top), both 0..1, to a block-local
     * point on the plane at offset along the face axis. For example, NORTH with s = 0 and t = 0
     * gives (1, 1, offset).
     */
    private static Vector3d point(Direction direction, double s, double t, double offset) {
        return switch (direction) {
            case EAST -> new Vector3d(offset, 1 - t, 1 - s);
            case WEST -> new Vector3d(offset, 1 - t, s);
            case NORTH -> new Vector3d(1 - s, 1 - t, offset);
            case SOUTH -> new Vector3d(s, 1 - t, offset);
            case UP -> new Vector3d(s, offset, t);
            case DOWN -> new Vector3d(s, offset, 1 - t);
        };
    }

    /**
     * A face on the positive side of its axis lies at 1 and a negative face lies at 0.
     */
    private static double plane(Direction direction) {
        return direction.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : 0;
    }

    // Hexagon cell of the 64-unit face grid, clipped to the face square; empty if nothing is left.
    private static List<double[]> clipped(int column, int row) {
        // Columns are 16 units apart and odd columns drop by 8, giving offset rows; each hexagon
        // spans 22 units across and 16 down.
        double cx = column * 16;
        double cy = row * 16 + Math.floorMod(column, 2) * 8;
        List<double[]> poly = new ArrayList<>(List.of(
                new double[]{cx - 11, cy}, new double[]{cx - 5, cy - 8},
                new double[]{cx + 5, cy - 8}, new double[]{cx + 11, cy},
                new double[]{cx + 5, cy + 8}, new double[]{cx - 5, cy + 8}));
        // Sutherland–Hodgman clipping against the four half-planes x >= 0, x <= 64, y >= 0 and y
        // <= 64, in that order.
        for (int axis = 0; axis < 2; axis++) for (int side = 0; side < 2; side++) {
            List<double[]> output = new ArrayList<>();
            if (poly.isEmpty()) return poly;
            double bound = side == 0 ? 0 : 64;
            for (int i = 0; i < poly.size(); i++) {
                double[] a = poly.get(i);
                double[] b = poly.get((i + 1) % poly.size());
                boolean aInside = side == 0 ? a[axis] >= bound : a[axis] <= bound;
                boolean bInside = side == 0 ? b[axis] >= bound : b[axis] <= bound;
                if (aInside) output.add(a);
                if (aInside != bInside) {
                    // The division is non-zero because one endpoint passes the bound test and the
                    // other fails, so their coordinates on this axis differ.
                    double t = (bound - a[axis]) / (b[axis] - a[axis]);
                    output.add(new double[]{a[0] + t * (b[0] - a[0]), a[1] + t * (b[1] - a[1])});
                }
            }
            poly = output;
        }
        // The shoelace sum gives twice the signed area. Cells with almost no area are dropped, for
        // example one that touches the square only along an edge. Column 4 has cx = 64, spans
        // 53..75 and is clipped to 53..64; column 5 spans 69..91 and comes back empty.
        double area = 0;
        for (int i = 0; i < poly.size(); i++) {
            double[] a = poly.get(i);
            double[] b = poly.get((i + 1) % poly.size());
            area += a[0] * b[1] - b[0] * a[1];
        }
        return Math.abs(area) < 0.01 ? List.of() : poly;
    }

    private static void rebuild(int waveHeading, CabinSettings settings, Enclosure.Result source,
            Level level, BiPredicate<BlockPos, Direction> supports) {
        selection = source;
        // Cloned so that a later in-place change to settings.clickOrigins shows up in the
        // Arrays.equals check and forces a rebuild.
        clickOrigins = settings.clickOrigins.clone();
        heading = waveHeading;
        faultOrigin = settings.faultOrigin;
        // Clearing in place is possible because select removed these collections from the cache
        // before they went live.
        faces.clear();
        nodes.clear();
        // A null source leaves faces empty, so draw and nativeMask return early when they look up
        // pieces.
        if (source == null) {
            return;
        }
        Minecraft.getInstance();
        Enclosure.Cell anchor = source.min();
        Map<String, Node> points = new HashMap<>();
        AABB box = DisplayRenderer.hudBounds(source, settings);
        Vec3 centre = box.getCenter();
        // The camera sits at the centre of the HUD bounds, in the same min-cell-relative frame as
        // the nodes.
        Vector3d camera = new Vector3d(centre.x - anchor.x(), centre.y - anchor.y(), centre.z - anchor.z());
        double yaw = Math.toRadians(waveHeading);
        // Heading is in degrees: 0 gives (0, 0, -1), toward -z, and 90 gives (1, 0, 0), toward +x.
        Vector3d view = new Vector3d(Math.sin(yaw), 0, -Math.cos(yaw));
        Vector3d screenPoint = null;
        double screenDistance = Double.POSITIVE_INFINITY;
        for (Enclosure.Cell wall : source.walls()) {
            BlockPos blockPosition = new BlockPos(wall.x(), wall.y(), wall.z());
            BlockState state = level.getBlockState(blockPosition);
            boolean door = DrateBex.isDoor(state);
            for (Direction direction : Direction.values()) {
                // A caller-supplied predicate replaces both the ScreenFaces support test and the
                // inward test below.
                boolean supported = supports != null
                        ? supports.test(blockPosition, direction)
                        : ScreenFaces.supportsFace(level, blockPosition, direction);
                if (!supported) continue;
                // Trapdoor and thin display blocks supply their own plane depth; other blocks use
                // the full-block face at 0 or 1.
                double offset = state.is(DrateBex.TRAPDOOR.get())
                        ? CockpitTrapdoor.plane(state, direction)
                        : state.is(DrateBex.THIN_DISPLAY.get())
                        ? ThinDisplayBlock.plane(state, direction)
                        : plane(direction);
                blockPosition.relative(direction);
                if (supports == null
                        && !ScreenFaces.inward(level, source, blockPosition, direction)) continue;
                // Door blocks are tiled only on the two sides along their FACING axis.
                if (door && direction != state.getValue(DoorBlock.FACING)
                        && direction != state.getValue(DoorBlock.FACING).getOpposite()) continue;
                Vector3d globalPosition = new Vector3d(wall.x() - anchor.x(),
                        wall.y() - anchor.y(), wall.z() - anchor.z());
                Vector3d normal = new Vector3d(direction.getStepX(), direction.getStepY(), direction.getStepZ());
                Vector3d coplanar = point(direction, 0.5, 0.5, offset).add(globalPosition);

                // Ray-plane intersection: distance = ((coplanar - camera) · n) / (view · n). Only
                // faces whose normal opposes the view count. With view (0, 0, -1) and a SOUTH
                // normal (0, 0, 1) the denominator is -1. The nearest hit inside the face's unit
                // square, within a 0.00001 tolerance, wins.
                double denominator = view.dot(normal);
                if (denominator < -1.0E-5) {
                    double distance = new Vector3d(coplanar).sub(camera).dot(normal) / denominator;
                    Vector3d exactPoint = new Vector3d(view).mul(distance).add(camera);
                    if (distance > 0 && distance < screenDistance
                            && Math.abs(exactPoint.x - coplanar.x) <= 0.50001
                            && Math.abs(exactPoint.y - coplanar.y) <= 0.50001
                            && Math.abs(exactPoint.z - coplanar.z) <= 0.50001) {
                        screenPoint = exactPoint;
                        screenDistance = distance;
                    }
                }

                List<Piece> pieces = new ArrayList<>();
                Face face = new Face(blockPosition, direction);
                // The list is registered before it is filled, so a face whose cells are all
                // clipped away still has an entry, just an empty one.
                faces.put(face, pieces);
                // Columns and rows from -1 to 5 cover every cell that can reach the 0..64 square;
                // the cells that miss are removed by the isEmpty check.
                for (int column = -1; column <= 5; column++) for (int row = -1; row <= 5; row++) {
                    List<double[]> polygon = clipped(column, row);
                    if (polygon.isEmpty()) continue;
                    // column / 4 equals cx / 64, and the row term equals cy / 64, so this is the
                    // hexagon centre; it can fall outside 0..1, for example s = 1 at column 4.
                    Vector3d position = point(direction, column / 4.0,
                            (row * 16 + Math.floorMod(column, 2) * 8) / 64.0, offset)
                            .add(globalPosition);
                    // Positions are rounded to 1/64 and prefixed with the direction ordinal, so
                    // only same-facing centres merge. Column 4 on the SOUTH face of the block at x
                    // = 0 and column 0 on the block at x = 1 both land at x = 1, so both pieces
                    // share one node.
                    String key = direction.ordinal() + ":"
                            + Math.round(position.x * 64) + ":"
                            + Math.round(position.y * 64) + ":"
                            + Math.round(position.z * 64);
                    Node node = points.get(key);
                    if (node == null) {
                        node = new Node(position, direction);
                        points.put(key, node);
                        nodes.add(node);
                    }
                    pieces.add(new Piece(node, polygon));
                }
            }
        }

        // With no nodes there is nothing to link or search; faces may still hold empty piece
        // lists.
        if (nodes.isEmpty()) return;
        // Bucket nodes on a BUCKET-wide grid and only pair nodes in the surrounding
        // 3x3x3 cells. Far-apart cells cannot hold a pair within the link radius.
        Map<Bucket, List<Node>> grid = new HashMap<>();
        // Each node is compared only with nodes already added to the grid and is added itself
        // afterwards, so every pair is tested exactly once.
        for (Node node : nodes) {
            Bucket home = bucket(node.p);
            for (int dx = -1; dx <= 1; dx++) for (int dy = -1; dy <= 1; dy++)
                for (int dz = -1; dz <= 1; dz++) {
                    List<Node> near = grid.get(new Bucket(home.x + dx, home.y + dy, home.z + dz));
                    if (near == null) continue;
                    for (Node other : near) {
                        // Nodes on opposite-facing sides are never linked.
                        if (node.normal == other.normal.getOpposite()) continue;
                        // Nodes facing the same way must also lie on the same plane, within 0.001
                        // on their normal axis, so parallel but offset faces stay apart.
                        if (node.normal == other.normal) {
                            int axis = node.normal.getAxis().ordinal();
                            if (Math.abs(node.p.get(axis) - other.p.get(axis)) > 0.001) continue;
                        }
                        // The link radius is 0.39 (0.1521 = 0.39²). On one face, diagonal hexagon
                        // neighbours are sqrt(0.25² + 0.125²) ≈ 0.28 apart and vertical ones 0.25,
                        // so both link, while cells two columns apart (0.5) do not. Perpendicular
                        // faces link on distance alone, which joins walls at corners.
                        if (node.p.distanceSquared(other.p) < 0.1521) {
                            node.neighbours.add(other);
                            other.neighbours.add(node);
                        }
                    }
                }
            grid.computeIfAbsent(home, key -> new ArrayList<>()).add(node);
        }

        // When no face was hit, fall back to a point ahead of the camera at the larger horizontal
        // size of the box.
        if (screenPoint == null) screenPoint = new Vector3d(view).mul(
                Math.max(box.getXsize(), box.getZsize())).add(camera);
        Vector3d origin = screenPoint;
        // orElseThrow cannot fire because nodes was checked non-empty above.
        Node start = nodes.stream()
                .min(java.util.Comparator.comparingDouble(node -> node.p.distanceSquared(origin)))
                .orElseThrow();
        // Dijkstra's algorithm from start, using straight-line edge lengths, with stale queue
        // entries skipped instead of removed.
        start.distance = 0;
        PriorityQueue<QueueNode> queue = new PriorityQueue<>(
                java.util.Comparator.comparingDouble(QueueNode::distance));
        queue.add(new QueueNode(start, 0));
        while (!queue.isEmpty()) {
            QueueNode head = queue.remove();
            if (head.distance != head.node.distance) continue;
            for (Node neighbour : head.node.neighbours) {
                double cost = head.distance + head.node.p.distance(neighbour.p);
                if (cost < neighbour.distance) {
                    neighbour.distance = cost;
                    queue.add(new QueueNode(neighbour, cost));
                }
            }
        }
        // Nodes the search never reached are placed beyond every reached one: with far = 3, a node
        // 2 units from start gets 5.
        double far = nodes.stream().filter(node -> Double.isFinite(node.distance))
                .mapToDouble(node -> node.distance).max().orElse(1);
        for (Node node : nodes) if (!Double.isFinite(node.distance))
            node.distance = far + node.p.distance(start.p);
        // Normalising to 0..1 divides by the maximum; if only the start node exists the maximum is
        // 0, so 1 is used instead.
        double max = nodes.stream().mapToDouble(node -> node.distance).max().orElse(1);
        if (max <= 0) max = 1;
        for (Node node : nodes) {
            node.distance /= max;
        }

        // The fault origin and every click site each seed their own normalised graph
        // distance: the fault's is kept in faultDistance, each click's in its clicks slot.
        for (Node node : nodes) {
            node.clicks = new double[clickOrigins.length];
            java.util.Arrays.fill(node.clicks, Double.NaN);
        }
        // Index -1 handles faultOrigin, and then each index handles one click origin, reusing the
        // same queue.
        for (int index = -1; index < clickOrigins.length; index++) {
            BlockPos position = index < 0 ? faultOrigin : clickOrigins[index];
            if (position == null) continue;
            // Each site is taken at the centre of its block, in the enclosure-relative frame.
            Vector3d local = new Vector3d(position.getX() - anchor.x() + 0.5,
                    position.getY() - anchor.y() + 0.5, position.getZ() - anchor.z() + 0.5);
            Node siteNode = nodes.stream()
                    .min(java.util.Comparator.comparingDouble(node -> node.p.distanceSquared(local)))
                    .orElseThrow();
            for (Node node : nodes) node.faultDistance = Double.POSITIVE_INFINITY;
            siteNode.faultDistance = 0;
            queue.clear();
            queue.add(new QueueNode(siteNode, 0));
            while (!queue.isEmpty()) {
                QueueNode head = queue.remove();
                if (head.distance != head.node.faultDistance) continue;
                for (Node neighbour : head.node.neighbours) {
                    double cost = head.distance + head.node.p.distance(neighbour.p);
                    if (cost < neighbour.faultDistance) {
                        neighbour.faultDistance = cost;
                        queue.add(new QueueNode(neighbour, cost));
                    }
                }
            }
            double unreachable = nodes.stream().filter(n -> Double.isFinite(n.faultDistance))
                    .mapToDouble(n -> n.faultDistance).max().orElse(1);
            for (Node node : nodes) if (!Double.isFinite(node.faultDistance))
                node.faultDistance = unreachable + node.p.distance(siteNode.p);
            // The 1e-3 floor stops a division by zero when every distance is 0.
            double siteMax = Math.max(1e-3,
                    nodes.stream().mapToDouble(n -> n.faultDistance).max().orElse(1));
            for (Node node : nodes) node.faultDistance /= siteMax;
            // Kept aside because the following click passes overwrite faultDistance.
            if (index < 0) for (Node node : nodes) node.savedFault = node.faultDistance;
            else for (Node node : nodes) node.clicks[index] = node.faultDistance;
        }
        // Puts the fault result back and drops the links, which are only needed while rebuild
        // runs.
        for (Node node : nodes) {
            node.faultDistance = node.savedFault;
            node.neighbours.clear();
        }
    }

    /**
     * Must be at least the 0.39 link radius, or linked pairs could sit more than one cell apart
     * and be missed by the 3x3x3 scan.
     */
    private static final double BUCKET = 0.4;

    /**
     * Draws at full opacity.
     */
    public static void draw(BlockPos position, Direction face, Direction mounted,
            boolean inset, PoseStack pose, MultiBufferSource buffers, float partialTick) {
        draw(position, face, mounted, inset, pose, buffers, partialTick, 1F);
    }

    /**
     * Returns when DisplayRenderer does not treat the position as a screen; otherwise it supplies
     * the settings and enclosure shape stored for that position.
     */
    public static void draw(BlockPos position, Direction face, Direction mounted,
            boolean inset, PoseStack pose, MultiBufferSource buffers, float partialTick, float alpha) {
        if (!DisplayRenderer.screen(position)) return;
        // Read the block shape, not the call-site shape.
        draw(position, face, mounted, inset, pose, buffers, partialTick, alpha,
                DisplayRenderer.surfaceSettings(position),
                DisplayRenderer.surfaceShape(position),
                Minecraft.getInstance().level);
    }

    public static void draw(BlockPos position, Direction face, Direction mounted,
            boolean inset, PoseStack pose, MultiBufferSource buffers, float partialTick, float alpha,
            CabinSettings settings, Enclosure.Result source, Level level) {
        draw(position, face, mounted, inset, pose, buffers, partialTick, alpha, settings,
                source, level, null);
    }

    /**
     * Darkens each piece of the face, then outlines pieces that are mid-pulse from the latest wave
     * event; face chooses which graph face to read, while mounted chooses the plane drawn on.
     */
    public static void draw(BlockPos position, Direction face, Direction mounted,
            boolean inset, PoseStack pose, MultiBufferSource buffers, float partialTick, float alpha,
            CabinSettings settings, Enclosure.Result source, Level level,
            BiPredicate<BlockPos, Direction> supports) {
        Minecraft minecraft = Minecraft.getInstance();
        if (settings == null || minecraft.level == null) return;
        // Draws only while one of the three render paths is active.
        if (!DisplayRenderer.active() && !LocalScene.drawingSurfaces()
                && !NativeClipRuntime.frame()) return;
        double now = minecraft.level.getGameTime() + partialTick;
        if (!settings.animating(now)) return;
        // Large cabins skip the graph entirely and get one uniform fill, unless the partition
        // compositor is drawing the fade.
        if (LargeCabinFade.enabled(source)) {
            if (!PartitionRenderer.largeFadeCompositor()) {
                drawUniform(position, mounted, inset, pose, buffers, alpha, settings, level, now);
            }
            return;
        }
        select(source);
        if (selection != source || heading != settings.waveHeading
                || !java.util.Objects.equals(faultOrigin, settings.faultOrigin)
                || !java.util.Arrays.equals(clickOrigins, settings.clickOrigins)) {
            rebuild(settings.waveHeading, settings, source, level, supports);
        }
        List<Piece> pieces = faces.get(new Face(position, face));
        if (pieces == null) return;
        VertexConsumer lines = LocalScene.drawingSurfaces() || NativeClipRuntime.frame()
                ? ScreenWaveOverlay.consumer()
                : buffers.getBuffer(RenderType.entityTranslucent(WHITE));
        // Inset mounting puts the plane at 3/16 for EAST and at 0 otherwise; thin display and
        // trapdoor states then replace this with their own plane.
        double surface = inset ? mounted == Direction.EAST ? 3 / 16.0 : 0.0 : plane(mounted);
        BlockState surfaceState = level.getBlockState(position);
        if (surfaceState.is(DrateBex.THIN_DISPLAY.get()))
            surface = ThinDisplayBlock.plane(surfaceState, mounted);
        if (surfaceState.is(DrateBex.TRAPDOOR.get()))
            surface = CockpitTrapdoor.plane(surfaceState, mounted);
        // Moves the overlay 0.0005 outward along the mounted side so it does not sit exactly on
        // the block surface.
        double offset = surface + (mounted.getAxisDirection() == Direction.AxisDirection.POSITIVE
                ? 0.0005 : -0.0005);
        for (Piece piece : pieces) {
            // blackness = round((1 - value) × 255 × alpha); value 0.25 with alpha 1 gives 191.
            double value = ScreenWave.amount(settings.waveBase, settings.waveTimes,
                    settings.waveTargets, now, piece.node.distance, piece.node.faultDistance,
                    settings.faultEvent, piece.node.clicks);
            int blackness = (int) Math.round((1 - value) * 255 * alpha);
            if (blackness > 0) {
                polygon(lines, pose, mounted, offset, piece.polygon,
                        4, 6, 9, blackness);
            }
            // Only the newest wave event can pulse; with no events the outline step is skipped.
            int latest = settings.waveTimes.length - 1;
            if (latest < 0) continue;
            // The pulse starts 24 ticks per unit of delay after the event and lasts 6 ticks, with
            // progress running from 0 to 1.
            double hold = ScreenWave.delay(settings.waveTargets[latest], piece.node.distance,
                    piece.node.faultDistance, latest, settings.faultEvent, piece.node.clicks) * 24.0;
            double progress = (now - settings.waveTimes[latest] - hold) / 6.0;
            double eventValue = ScreenWave.amount(settings.waveBase, settings.waveTimes,
                    settings.waveTargets, settings.waveTimes[latest], piece.node.distance,
                    piece.node.faultDistance, settings.faultEvent, piece.node.clicks);
            // Strength is sin(progress × π) times the gap between the event's target and the value
            // at the event time; with target true and value 0.2, it reaches 0.8 at progress 0.5.
            double pulse = progress > 0 && progress < 1
                    ? Math.sin(progress * Math.PI) * Math.abs((settings.waveTargets[latest] ? 1 : 0) - eventValue)
                    : 0;
            if (pulse > 0.01) {
                int boost = (int) (pulse * 255 * alpha);
                List<double[]> polygon = piece.polygon;
                // The colour depends on whether this is the fault event, on the target, and, for a
                // true target, on whether progress has passed 0.55.
                int colour = latest == settings.faultEvent ? 0xFF627C
                        : settings.waveTargets[latest]
                        ? (progress < 0.55 ? 0x70E6DE : 0xA398D7)
                        : 0xFFC17E;
                for (int index = 0; index < polygon.size(); index++) {
                    double[] first = polygon.get(index);
                    double[] second = polygon.get((index + 1) % polygon.size());
                    // Edges lying on the square's border come from clipping and are not drawn.
                    if ((first[0] == second[0] && (first[0] == 0 || first[0] == 64))
                            || (first[1] == second[1] && (first[1] == 0 || first[1] == 64))) continue;
                    double dx = second[0] - first[0];
                    double dy = second[1] - first[1];
                    double length = Math.hypot(dx, dy);
                    if (length < 0.01) continue;
                    // Builds a strip 0.25 units wide on the left normal of the edge. For the first
                    // hexagon edge, dx = 6 and dy = -8, which gives (0.2, 0.15), pointing toward
                    // the cell centre.
                    double perpendicularX = -dy / length * 0.25;
                    double perpendicularY = dx / length * 0.25;
                    double[] third = new double[]{second[0] + perpendicularX, second[1] + perpendicularY};
                    double[] fourth = new double[]{first[0] + perpendicularX, first[1] + perpendicularY};
                    // Lifted a further 0.001 so the strip sits above the black fill.
                    polygon(lines, pose, mounted,
                            offset + (mounted.getAxisDirection() == Direction.AxisDirection.POSITIVE
                                    ? 0.001 : -0.001),
                            List.of(first, second, third, fourth),
                            colour >> 16 & 255, colour >> 8 & 255, colour & 255, boost);
                }
            }
        }
    }

    /**
     * Writes one vertex colour per piece, with alpha equal to the wave amount (not its
     * complement), at the given origin and surface with no outward offset. UVs repeat the face
     * coordinates. Returns false when not animating, under the large-cabin fade, or when the face
     * has no pieces.
     */
    static boolean nativeMask(BufferBuilder vertices, BlockPos position, Direction face,
            double surface, double originX, double originY, double originZ, float alpha,
            CabinSettings settings, Enclosure.Result source, Level level, double now,
            BiPredicate<BlockPos, Direction> supports) {
        if (!settings.animating(now) || LargeCabinFade.enabled(source)) return false;
        select(source);
        if (selection != source || heading != settings.waveHeading
                || !java.util.Objects.equals(faultOrigin, settings.faultOrigin)
                || !java.util.Arrays.equals(clickOrigins, settings.clickOrigins)) {
            rebuild(settings.waveHeading, settings, source, level, supports);
        }
        List<Piece> pieces = faces.get(new Face(position, face));
        if (pieces == null) return false;
        for (Piece piece : pieces) {
            int a = (int) Math.round(255 * alpha * ScreenWave.amount(settings.waveBase,
                    settings.waveTimes, settings.waveTargets, now, piece.node.distance,
                    piece.node.faultDistance, settings.faultEvent, piece.node.clicks));
            List<double[]> polygon = piece.polygon;
            // Fan triangulation: each triangle is sent as four vertices with the last one
            // repeated, filling one quad.
            for (int i = 1; i + 1 < polygon.size(); i++) {
                for (double[] p : List.of(polygon.get(0), polygon.get(i),
                        polygon.get(i + 1), polygon.get(i + 1))) {
                    Vector3d world = point(face, p[0] / 64, p[1] / 64, surface);
                    vertices.addVertex((float) (originX + world.x),
                            (float) (originY + world.y), (float) (originZ + world.z))
                            .setUv((float) (p[0] / 64), (float) (p[1] / 64))
                            .setColor(255, 255, 255, a);
                }
            }
        }
        return true;
    }

    // Uniform black over the whole face at the large-cabin fade amount, with no
    // wavefront or flash.
    private static void drawUniform(BlockPos position, Direction mounted,
            boolean inset, PoseStack pose, MultiBufferSource buffers, float alpha,
            CabinSettings settings, Level level, double now) {
        // Uses LargeCabinFade's amount in place of per-node distances, so every point of the face
        // gets the same value.
        int blackness = (int) Math.round((1 - LargeCabinFade.amount(settings.waveBase, settings.waveTimes,
                settings.waveTargets, now)) * 255 * alpha);
        if (blackness <= 0) return;
        double surface = inset ? mounted == Direction.EAST ? 3 / 16.0 : 0.0 : plane(mounted);
        BlockState surfaceState = level.getBlockState(position);
        if (surfaceState.is(DrateBex.THIN_DISPLAY.get())) surface = ThinDisplayBlock.plane(surfaceState, mounted);
        if (surfaceState.is(DrateBex.TRAPDOOR.get())) surface = CockpitTrapdoor.plane(surfaceState, mounted);
        double offset = surface + (mounted.getAxisDirection() == Direction.AxisDirection.POSITIVE
                ? 0.0005 : -0.0005);
        VertexConsumer lines = LocalScene.drawingSurfaces() || NativeClipRuntime.frame()
                ? ScreenWaveOverlay.consumer()
                : buffers.getBuffer(RenderType.entityTranslucent(WHITE));
        // Corners go (0,0), (1,0), (1,1), (0,1), making a single quad over the whole face.
        for (int corner = 0; corner < 4; corner++) {
            Vector3d point = point(mounted, corner == 1 || corner == 2 ? 1 : 0,
                    corner >= 2 ? 1 : 0, offset);
            lines.addVertex(pose.last(), (float) point.x, (float) point.y, (float) point.z)
                    .setColor(4, 6, 9, blackness)
                    .setUv(0.5F, 0.5F)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(0xF000F0)
                    .setNormal(pose.last(), mounted.getStepX(), mounted.getStepY(), mounted.getStepZ());
        }
    }

    /**
     * Fans the polygon into quads with a repeated last vertex, maps face units to 0..1 by dividing
     * by 64, and draws at full light with the UV at the texture's centre.
     */
    private static void polygon(VertexConsumer lines, PoseStack pose, Direction mounted,
            double offset, List<double[]> screen, int red, int green, int blue, int alpha) {
        for (int index = 1; index + 1 < screen.size(); index++) {
            for (double[] point : List.of(screen.get(0), screen.get(index),
                    screen.get(index + 1), screen.get(index + 1))) {
                Vector3d position = point(mounted, point[0] / 64, point[1] / 64, offset);
                lines.addVertex(pose.last(), (float) position.x, (float) position.y, (float) position.z)
                        .setColor(red, green, blue, alpha)
                        .setUv(0.5F, 0.5F)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(0xF000F0)
                        .setNormal(pose.last(), mounted.getStepX(), mounted.getStepY(), mounted.getStepZ());
            }
        }
    }
}
