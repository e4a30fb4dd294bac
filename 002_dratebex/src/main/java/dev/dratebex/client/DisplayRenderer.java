/*
 * Works out, on the client, which cabin enclosure the camera is in and redraws the blocks inside
 * it. Every ten game ticks, or when the topology version changes, each client tick rescans all
 * sub-levels for cabin block entities and builds a Candidate with its enclosure shape from each.
 * In experimental mode it merges grouped candidates. It then picks one: first a server-sent
 * animating shape that contains the camera, then a candidate that contains the camera, then the
 * nearest visible powered candidate when partition rendering is available. The choice is kept in
 * static fields that the public queries and the render handler read, so every answer reflects the
 * last tick.
 */
package dev.dratebex.client;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import dev.dratebex.CabinEntity;
import dev.dratebex.CabinPackets;
import dev.dratebex.CabinSettings;
import dev.dratebex.CockpitTrapdoor;
import dev.dratebex.MovingScreens;
import dev.dratebex.DrateBex;
import dev.dratebex.PanelStore;
import dev.dratebex.ScreenFaces;
import dev.dratebex.ScreenTopologyCache;
import dev.dratebex.ThinDisplayBlock;
import dev.dratebex.region.CabinViewCoordinates;
import dev.dratebex.region.Enclosure;
import dev.dratebex.region.GroupedCabin;
import dev.dratebex.region.PartitionSurface;
import dev.dratebex.region.ScreenCoordinates;
import dev.dratebex.region.ThinGeometry;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Vector3d;

/**
 * Holds no instances; all state is static and is rebuilt by tick, which must run before the
 * queries and render give results for the current level.
 */
@EventBusSubscriber(modid = "omni_display", value = Dist.CLIENT)
public final class DisplayRenderer {
    /**
     * Pairs a discovered cabin with its enclosure. hudShape is the shape used for HUD bounds and
     * for ranking group members. For a merged group, shape is the combined enclosure and hudShape
     * is the host's own. moving is the contraption entity, or null for a cabin on a stationary
     * sub-level.
     */
    private record Candidate(ClientSubLevel sub, CabinEntity host, Enclosure.Result shape, Enclosure.Result hudShape,
                             AbstractContraptionEntity moving) {
        /**
         * Non-grouped stationary cabin: the HUD uses the same shape as the enclosure.
         */
        Candidate(ClientSubLevel sub, CabinEntity host, Enclosure.Result shape) {
            this(sub, host, shape, shape, null);
        }

        Candidate(ClientSubLevel sub, CabinEntity host, Enclosure.Result shape, Enclosure.Result hudShape) {
            this(sub, host, shape, hudShape, null);
        }

        /**
         * Drops the host entity and hudShape and keeps only what rendering and hit tests need,
         * using the host's current settings object.
         */
        Body body() {
            return new Body(sub, shape, moving, host.settings);
        }
    }

    /**
     * Public, read-only view of one active enclosure, used both for drawing and for camera
     * containment tests.
     */
    public record Body(ClientSubLevel sub, Enclosure.Result shape, AbstractContraptionEntity moving,
                       CabinSettings settings) {
        /**
         * Stationary bodies bake the sub-level's render pose into a fresh matrix. Moving bodies
         * take the contraption pose with collision off, so partialTick only matters for moving
         * ones.
         */
        public Matrix4d pose(float partialTick) {
            return moving == null
                    ? sub.renderPose().bakeIntoMatrix(new Matrix4d())
                    : MovingScreenView.pose(moving, sub, partialTick, false);
        }

        public Level level() {
            // Block lookups for a moving body go to the contraption's own world, not the client
            // level.
            return moving == null ? Minecraft.getInstance().level : moving.getContraption().getContraptionWorld();
        }

        public BlockPos origin() {
            // Stationary shapes are measured from the plot's center block; contraption shapes use
            // the zero origin.
            return moving == null ? sub.getPlot().getCenterBlock() : BlockPos.ZERO;
        }

        /**
         * Decides whether a screen face looks into the cabin. Stationary bodies ask ScreenFaces
         * with the shape found for that position; moving bodies ask MovingScreenView with this
         * body's shape.
         */
        public boolean inward(BlockPos pos, Direction facing) {
            return moving == null
                    ? ScreenFaces.inward(level(), DisplayRenderer.surfaceShape(pos), pos, facing)
                    : MovingScreenView.inward(moving, shape, pos, facing);
        }
    }

    /**
     * Sub-level of the current selection, or null when nothing is selected; valid() and most
     * queries depend on it.
     */
    private static ClientSubLevel owner;
    /**
     * Maps every wall block of each discovered stationary candidate to that candidate. It is
     * filled before group merging, so it points at ungrouped candidates. If two candidates share a
     * wall, the one added later wins.
     */
    private static final Map<BlockPos, Candidate> surfaces = new HashMap<>();
    /**
     * Block corners of automatic, set together with region whenever the selected shape changes.
     */
    private static BlockPos min;
    private static BlockPos max;
    /**
     * Selected cabin entity; null in fault mode, when emergency carries the settings instead.
     */
    private static CabinEntity host;
    /**
     * Candidates in the selected assembly group, copied so that equals() can detect group changes
     * between ticks.
     */
    private static List<Candidate> activeBodies = List.of();
    /**
     * Body views of activeBodies, rebuilt on every tick that has a selection.
     */
    private static List<Body> bodyViews = List.of();
    private static Candidate primary;
    private static Enclosure.Result hudShape;
    /**
     * Lazy cache of every discovered candidate as a Body; discover resets it to null.
     */
    private static List<Body> occlusionViews;

    static List<Body> occlusionBodies() {
        // Built at most once per discovery. When nothing was discovered it falls back to the
        // active bodies, which then come only from a fault.
        if (occlusionViews == null) occlusionViews = candidates.stream().map(Candidate::body).toList();
        return occlusionViews.isEmpty() ? bodies() : occlusionViews;
    }

    public static List<Body> bodies() {
        // In fault mode, returns a single stationary body made from the server-sent shape and
        // settings, replacing the discovered group.
        if (emergency != null && owner != null && automatic != null)
            return List.of(new Body(owner, automatic, null, emergency));
        return bodyViews;
    }

    public static boolean screen(BlockPos pos) {
        // In fault mode only the server-sent walls count. Otherwise any stationary active body
        // with this wall cell matches; moving bodies never match.
        if (emergency != null && automatic != null) return automatic.walls().contains(cell(pos));
        var cell = cell(pos);
        return activeBodies.stream()
                .anyMatch(candidate -> candidate.moving == null && candidate.shape.walls().contains(cell));
    }

    public static boolean screenFace(BlockPos pos, Direction facing) {
        var cell = cell(pos);
        // Goes through bodies(), so fault mode is covered. A stationary wall also needs
        // Body.inward to accept the face.
        return bodies().stream().anyMatch(body -> body.moving() == null
                && body.shape().walls().contains(cell)
                && body.inward(pos, facing));
    }

    public static boolean panelScreen(BlockPos pos) {
        var minecraft = Minecraft.getInstance();
        // A non-zero PanelStore mask alone is not enough: the block must also be a wall of the
        // active screen.
        return PanelStore.mask(minecraft.level, pos) != 0 && screen(pos);
    }

    public static ClientSubLevel surfaceOwner(BlockPos pos) {
        var candidate = surfaces.get(pos);
        // Positions that are not known walls fall back to the current owner, which may be null.
        return candidate == null ? owner : candidate.sub;
    }

    public static CabinSettings surfaceSettings(BlockPos pos) {
        var candidate = surfaces.get(pos);
        // Discovered wall settings apply only while that wall is also part of the active screen;
        // otherwise the selection's settings are used, which may be null.
        return candidate == null || !screen(pos) ? settings() : candidate.host.settings;
    }

    public static Enclosure.Result surfaceShape(BlockPos pos) {
        var candidate = surfaces.get(pos);
        // Same rule as surfaceSettings, falling back to the selected shape.
        return candidate == null || !screen(pos) ? automatic : candidate.shape;
    }

    public static boolean member(ClientSubLevel subLevel) {
        // True only for sub-levels that carry a stationary body of the active group; visible()
        // relies on it to filter them out.
        return activeBodies.stream()
                .anyMatch(candidate -> candidate.moving == null && candidate.sub == subLevel);
    }

    private static boolean powered(Candidate candidate) {
        if (candidate.sub.isRemoved() || candidate.host.isRemoved()) return false;
        return candidate.host.settings.power || candidate.host.settings.animating(world.getGameTime());
    }

    private static List<Candidate> assembly(Candidate selected) {
        // Without experimental mode or a group id, the selection stands alone. Otherwise the
        // result keeps candidates with an equal group id whose sub-level Attachments reports as
        // reachable, dropping removed contraptions.
        if (!ServerRenderState.experimental || selected.host.settings.group == null) return List.of(selected);
        var connected = Attachments.reachable(selected.sub);
        return candidates.stream()
                .filter(candidate -> selected.host.settings.group.equals(candidate.host.settings.group)
                        && connected.contains(candidate.sub)
                        && (candidate.moving == null || !candidate.moving.isRemoved()))
                .toList();
    }

    /**
     * Working candidate list; discover rebuilds it, and in experimental mode it holds merged group
     * entries.
     */
    private static final List<Candidate> candidates = new ArrayList<>();
    /**
     * Non-null only while a server-sent shape is selected; settings(), bodies(), screen() and
     * keeps() all switch on it.
     */
    private static CabinSettings emergency;

    /**
     * Snapshot of a server-sent cabin: its sub-level, decoded settings and reconstructed
     * enclosure.
     */
    private record Fault(ClientSubLevel sub, CabinSettings settings, Enclosure.Result shape) {
    }

    /**
     * Keyed by settings id, so a later packet for the same cabin replaces the earlier one. tick
     * drops entries once they stop animating.
     */
    private static final Map<UUID, Fault> faults = new HashMap<>();

    // Stores a cabin shape sent by the server, used while its settings are animating.
    public static void fault(CabinPackets.Data data) {
        var minecraft = Minecraft.getInstance();
        // A packet that arrives with no level, no sub-level container, no plot at the packet's
        // chunk, or a plot without a client sub-level is dropped.
        if (minecraft.level == null) return;
        var container = SubLevelContainer.getContainer(minecraft.level);
        if (container == null) return;
        var plot = container.getPlot(new ChunkPos(data.pos()));
        if (!(plot != null && (Object) plot.getSubLevel() instanceof ClientSubLevel sub)) return;
        var settings = CabinSettings.load(data.tag(), minecraft.level.registryAccess());
        var walls = new HashSet<Enclosure.Cell>();
        var inside = new HashSet<Enclosure.Cell>();
        // Wall and interior cells arrive as packed BlockPos longs under "walls" and "inside".
        for (long packed : data.tag().getLongArray("walls")) walls.add(cell(BlockPos.of(packed)));
        for (long packed : data.tag().getLongArray("inside")) inside.add(cell(BlockPos.of(packed)));
        // Both sets must be non-empty; otherwise the bounds below would stay at their MAX and MIN
        // start values.
        if (walls.isEmpty() || inside.isEmpty()) return;
        // Bounds come from the wall cells alone. For example, walls spanning x 2..6 give min x 2
        // and max x 6, both inclusive.
        int minX = Integer.MAX_VALUE, minY = minX, minZ = minX, maxX = Integer.MIN_VALUE, maxY = maxX, maxZ = maxX;
        for (var value : walls) {
            minX = Math.min(minX, value.x());
            minY = Math.min(minY, value.y());
            minZ = Math.min(minZ, value.z());
            maxX = Math.max(maxX, value.x());
            maxY = Math.max(maxY, value.y());
            maxZ = Math.max(maxZ, value.z());
        }
        // Stores immutable copies, so later packets cannot change a shape that is already stored.
        faults.put(settings.id, new Fault(sub, settings, new Enclosure.Result(Set.copyOf(walls), Set.copyOf(inside),
                new Enclosure.Cell(minX, minY, minZ), new Enclosure.Cell(maxX, maxY, maxZ))));
    }

    /**
     * Topology version seen at the last scan; tick rescans whenever ScreenTopologyCache reports a
     * different value.
     */
    private static long lastVersion = -1L;
    /**
     * Enclosure of the current selection (fault or candidate), compared with equals() to detect a
     * change of shape.
     */
    private static Enclosure.Result automatic;
    /**
     * Block-aligned box of automatic, with max corners widened by 1 so the whole end blocks are
     * covered.
     */
    private static AABB region;
    private static long lastScan;
    /**
     * Level that all cached state belongs to; tick resets everything when the client level
     * changes.
     */
    private static ClientLevel world;
    /**
     * Vertex memory, allocated on first render and closed by clear(), which also drops buffers.
     */
    private static ByteBufferBuilder memory;
    private static MultiBufferSource.BufferSource buffers;
    /**
     * Restore key, default key code 72, registered through the Keys mod-bus subscriber.
     */
    private static final KeyMapping RESTORE = new KeyMapping("key.omni_display.restore", 72,
            "key.categories.omni_display");

    private static void message(String key) {
        var player = Minecraft.getInstance().player;
        if (player != null) player.displayClientMessage(Component.literal(key), true);
    }

    public static void refresh() {
        // Setting -100 makes the next tick rescan. For example, at game time 0, 0 - (-100) = 100,
        // which is at least the 10-tick interval.
        lastScan = -100L;
        ScreenSurfaceCache.clear();
    }

    public static void invalidate() {
        // Unlike refresh, this also drops topology data for the level and the whole current
        // selection.
        ScreenSurfaceCache.clear();
        ScreenTopologyCache.invalidate(world);
        lastScan = -100L;
        clear();
    }

    public static Object selection() {
        return region;
    }

    public static AABB hudBounds() {
        // Prefers the selection's own HUD shape, which for a merged group is the host's original
        // shape, over the combined one.
        return hudBounds(hudShape != null ? hudShape : automatic, settings());
    }

    /**
     * One-entry memo for hudBounds: the shape (by identity) and the HUD center and origin that
     * produced boundsValue.
     */
    private static Enclosure.Result boundsShape;
    private static Vec3 boundsCenter;
    private static BlockPos boundsOrigin;
    private static AABB boundsValue;

    public static AABB hudBounds(Enclosure.Result shape, CabinSettings physical) {
        // With no shape, falls back to region, which is null when nothing is selected.
        if (shape == null) return region;
        var center = physical == null ? null : physical.hudCenter;
        var origin = physical == null ? null : physical.origin;
        // Shape is compared by reference, so an equal but new Result still recomputes. Center and
        // origin are compared by value, so moving the HUD center invalidates the memo.
        if (shape != boundsShape || !Objects.equals(center, boundsCenter) || !Objects.equals(origin, boundsOrigin)) {
            boundsShape = shape;
            boundsCenter = center;
            boundsOrigin = origin;
            boundsValue = calculateHudBounds(shape, physical);
        }
        return boundsValue;
    }

    /**
     * Builds the box from interior cells, converting inclusive cell maxima to block edges. For
     * example, interior x 3..5 gives a box from 3 to 6.
     */
    private static AABB calculateHudBounds(Enclosure.Result shape, CabinSettings physical) {
        if (shape == null) return region;
        int minX = Integer.MAX_VALUE, minY = minX, minZ = minX, maxX = Integer.MIN_VALUE, maxY = maxX, maxZ = maxX;
        for (var value : shape.interior()) {
            minX = Math.min(minX, value.x());
            minY = Math.min(minY, value.y());
            minZ = Math.min(minZ, value.z());
            maxX = Math.max(maxX, value.x());
            maxY = Math.max(maxY, value.y());
            maxZ = Math.max(maxZ, value.z());
        }
        var selected = new AABB(minX, minY, minZ, maxX + 1.0, maxY + 1.0, maxZ + 1.0);
        // For open shapes the box takes the full wall extent and is centred on the shape's center.
        // For example, walls at x 2..5 give halfX = 4 * 0.5 = 2, so the box runs centerX - 2 to
        // centerX + 2.
        if (shape.open()) {
            int wallMinX = Integer.MAX_VALUE, wallMinY = wallMinX, wallMinZ = wallMinX, wallMaxX = Integer.MIN_VALUE;
            int wallMaxY = wallMaxX, wallMaxZ = wallMaxX;
            for (var value : shape.walls()) {
                wallMinX = Math.min(wallMinX, value.x());
                wallMinY = Math.min(wallMinY, value.y());
                wallMinZ = Math.min(wallMinZ, value.z());
                wallMaxX = Math.max(wallMaxX, value.x());
                wallMaxY = Math.max(wallMaxY, value.y());
                wallMaxZ = Math.max(wallMaxZ, value.z());
            }
            double halfX = (wallMaxX - wallMinX + 1) * 0.5;
            double halfY = (wallMaxY - wallMinY + 1) * 0.5;
            double halfZ = (wallMaxZ - wallMinZ + 1) * 0.5;
            selected = new AABB(shape.centerX() - halfX, shape.centerY() - halfY, shape.centerZ() - halfZ,
                    shape.centerX() + halfX, shape.centerY() + halfY, shape.centerZ() + halfZ);
        }
        // When both are set, moves the box so its center lands on hudCenter offset by the origin
        // block, keeping the size unchanged.
        if (physical != null && physical.hudCenter != null && physical.origin != null)
            selected = selected.move(physical.hudCenter.add(physical.origin.getX(), physical.origin.getY(), physical.origin.getZ())
                    .subtract(selected.getCenter()));
        return selected;
    }

    public static ClientSubLevel owner() {
        return owner;
    }

    /**
     * Renders and filters use this to keep only blocks inside or on the walls of a stationary
     * active body or of the fault shape.
     */
    public static boolean keeps(BlockPos pos) {
        var cell = cell(pos);
        return activeBodies.stream().anyMatch(candidate -> candidate.moving == null
                && (candidate.shape.interior().contains(cell) || candidate.shape.walls().contains(cell))
        ) || emergency != null && automatic != null && (automatic.interior().contains(cell) || automatic.walls().contains(cell));
    }

    /**
     * Resets the selection and every dependent cache and frees the vertex memory. It leaves
     * candidates, surfaces, faults and lastScan alone, so tick clears those separately on a level
     * change.
     */
    private static void clear() {
        boundsShape = null;
        boundsValue = null;
        CabinContentsCache.clear();
        ScreenSurfaceCache.clear();
        ScreenAnimation.reset();
        HologramRenderer.clear();
        Attachments.reset();
        owner = null;
        primary = null;
        activeBodies = List.of();
        bodyViews = List.of();
        hudShape = null;
        min = null;
        max = null;
        host = null;
        emergency = null;
        region = null;
        automatic = null;
        if (memory != null) {
            memory.close();
            memory = null;
            buffers = null;
        }
    }

    private static boolean valid() {
        var level = Minecraft.getInstance().level;
        // Needs an owner still present in the same level. Fault mode needs nothing more; otherwise
        // the host must be alive and, for a moving primary, its contraption too.
        return owner != null && level == world && !owner.isRemoved()
                && (emergency != null
                || host != null && !host.isRemoved() &&
                (primary == null || primary.moving == null || !primary.moving.isRemoved()));
    }

    public static boolean active() {
        // Open shapes are only shown through partition rendering.
        if (automatic != null && automatic.open() && !PartitionRenderer.enabled()) return false;
        // Off during the partition renderer's normal pass, and whenever partition rendering is on
        // but unavailable.
        if (PartitionRenderer.normalPass()
                || PartitionRenderer.enabled() && !PartitionRenderer.available()) return false;
        // Also needs settings that are powered or animating. Without available partition
        // rendering, the camera must be inside the enclosure.
        return valid() && settings() != null
                && (settings().power || settings().animating(world.getGameTime()))
                && region != null
                && (PartitionRenderer.enabled() && PartitionRenderer.available() || cameraInside());
    }

    /**
     * Stricter than active(): partition rendering alone is not enough, the camera must be inside
     * the cabin.
     */
    public static boolean viewActive() {
        return active() && cameraInside();
    }

    private static boolean cameraInside() {
        var minecraft = Minecraft.getInstance();
        // In first person the camera entity's eye is tested through logical poses. In other camera
        // modes the main camera position is tested through render poses.
        if (minecraft.options.getCameraType().isFirstPerson())
            return emergency != null ? insideLogicalView(owner, automatic, region)
                    : activeBodies.stream().anyMatch(DisplayRenderer::insideCandidate);
        var camera = minecraft.gameRenderer.getMainCamera().getPosition();
        if (emergency != null)
            return contains(automatic, region,
                    owner.renderPose().transformPositionInverse(new Vector3d(camera.x, camera.y, camera.z)));
        return activeBodies.stream().anyMatch(candidate ->
                contains(candidate.shape, null,
                        ScreenCoordinates.localEye(candidate.body().pose(
                                        Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false)),
                                new Vector3d(camera.x, camera.y, camera.z))
                ));
    }

    /**
     * local is a position in the sub-level's block space. Null or non-finite coordinates count as
     * outside. A null shape falls back to the selected box test.
     */
    private static boolean contains(Enclosure.Result shape, AABB selected, Vector3d local) {
        if (local == null || !Double.isFinite(local.x) || !Double.isFinite(local.y) || !Double.isFinite(local.z))
            return false;
        if (shape == null) return selected != null && selected.contains(local.x, local.y, local.z);
        var position = BlockPos.containing(local.x, local.y, local.z);
        // Any interior cell counts as inside. A wall cell counts only if it holds a thin display
        // or a trapdoor and the point is on the interior side of that block's surface.
        if (shape.interior().contains(cell(position))) return true;
        var level = Minecraft.getInstance().level;
        if (level == null || !shape.walls().contains(cell(position))) return false;
        var state = level.getBlockState(position);
        if (!state.is(DrateBex.THIN_DISPLAY.get()) && !state.is(DrateBex.TRAPDOOR.get())) return false;
        // Only faces that border an interior cell and that ScreenFaces says the block supports are
        // checked.
        for (var face : Direction.values()) {
            if (!shape.interior().contains(cell(position.relative(face)))
                    || !ScreenFaces.supportsFace(level, position, face)) continue;
            // along is the point's offset within the block on the face's axis. For example, local
            // x 4.7 in block x 4 gives 0.7.
            double along = switch (face.getAxis()) {
                case X -> local.x - position.getX();
                case Y -> local.y - position.getY();
                case Z -> local.z - position.getZ();
            };
            // A trapdoor counts from its plane toward the interior: a positive face needs along >=
            // plane, a negative face along <= plane. With plane 0.5 on a positive X face, 0.7 is
            // inside.
            if (state.is(DrateBex.TRAPDOOR.get())) {
                double plane = CockpitTrapdoor.plane(state, face);
                if (face.getAxisDirection() == Direction.AxisDirection.POSITIVE
                        ? along >= plane : along <= plane) return true;
                continue;
            }
            // A thin display defers to ThinGeometry, using the side it is attached to and the
            // direction of the interior.
            if (ThinGeometry.inside(
                    state.getValue(ThinDisplayBlock.ATTACHED_FACE).getAxisDirection()
                            == Direction.AxisDirection.POSITIVE,
                    face.getAxisDirection() == Direction.AxisDirection.POSITIVE, along
            )) return true;
        }
        return false;
    }

    private static boolean insideCandidate(Candidate candidate) {
        // Stationary candidates use the logical-view test without a fallback box.
        if (candidate.moving == null) return insideLogicalView(candidate.sub, candidate.shape, null);
        var minecraft = Minecraft.getInstance();
        var camera = minecraft.getCameraEntity();
        if (camera == null || candidate.moving.isRemoved()) return false;
        var eye = camera.getEyePosition();
        var plain = new Vector3d(eye.x, eye.y, eye.z);
        var container = SubLevelContainer.getContainer(minecraft.level);
        // If the eye sits in some sub-level's plot, it is first moved into world space through
        // that sub-level's logical pose.
        var physical = container.getPlot(new ChunkPos(BlockPos.containing(eye)));
        if (physical != null) physical.getSubLevel().logicalPose().transformPosition(plain);
        // Then it goes into contraption space through the collision pose at partial tick 1.0.
        return contains(candidate.shape, null,
                ScreenCoordinates.localEye(
                        MovingScreenView.pose(candidate.moving, candidate.sub, 1.0F, true), plain));
    }

    private static boolean insideLogicalView(ClientSubLevel owner, Enclosure.Result shape, AABB fallback) {
        var minecraft = Minecraft.getInstance();
        var camera = minecraft.getCameraEntity();
        if (camera == null || minecraft.level == null) return false;
        var eye = camera.getEyePosition();
        var container = SubLevelContainer.getContainer(minecraft.level);
        if (container == null) return false;
        var physical = container.getPlot(new ChunkPos(BlockPos.containing(eye)));
        // When the eye is in world space or in the owner's own plot, CabinViewCoordinates converts
        // it and is told whether it came from a plot.
        if (physical == null || physical.getSubLevel() == owner)
            return contains(shape, fallback, CabinViewCoordinates.localEye(
                    eye.x, eye.y, eye.z, physical != null, owner.logicalPose()::transformPositionInverse));
        // When the eye is inside another sub-level's plot, it is mapped into world space and then
        // back through the owner's inverse logical pose.
        var world = physical.getSubLevel().logicalPose()
                .transformPosition(new Vector3d(eye.x, eye.y, eye.z));
        return contains(shape, fallback, owner.logicalPose().transformPositionInverse(world));
    }

    public static Iterable<ClientSubLevel> visible(Iterable<ClientSubLevel> upstream) {
        // Unchanged while inactive. Otherwise it drops the selected owner, sub-levels in the
        // active group, and sub-levels Attachments reports as connected.
        if (!active()) return upstream;
        var visible = new ArrayList<ClientSubLevel>();
        for (var subLevel : upstream)
            if (!member(subLevel) && subLevel != owner && !Attachments.connected(subLevel))
                visible.add(subLevel);
        return visible;
    }

    private static Enclosure.Cell cell(BlockPos pos) {
        return new Enclosure.Cell(pos.getX(), pos.getY(), pos.getZ());
    }

    public static CabinSettings settings() {
        // Fault settings take precedence; returns null when neither a fault nor a host is
        // selected.
        return emergency != null ? emergency : host == null ? null : host.settings;
    }

    public static Enclosure.Result enclosure() {
        return automatic;
    }

    public static void align(int edge) {
        // Sends action 7 with the edge to the moving contraption when the primary rides one,
        // otherwise to the host cabin block. With neither, nothing is sent.
        if (primary != null && primary.moving != null)
            PacketDistributor.sendToServer(
                    new MovingScreens.Action(primary.moving.getId(), 7, edge), new CustomPacketPayload[0]);
        else if (host != null)
            PacketDistributor.sendToServer(
                    new CabinPackets.Action(host.getBlockPos(), 7, edge), new CustomPacketPayload[0]);
    }

    public static BlockPos anchor() {
        return host == null ? null : host.getBlockPos();
    }

    public static float opacity() {
        // Settings store opacity as a percentage: 40 gives 0.4. With no settings the default is
        // 0.1.
        return settings() == null ? 0.1F : settings().opacity / 100.0F;
    }

    private static boolean inView(Candidate candidate) {
        var culling = Minecraft.getInstance().levelRenderer.getFrustum();
        // Without a frustum every candidate counts as visible.
        if (culling == null) return true;
        var cellMin = candidate.shape.min();
        var cellMax = candidate.shape.max();
        double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX;
        double maxX = Double.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
        var pose = candidate.body().pose(
                Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false));
        // Each corner's bits choose min or max per axis: bit 0 for x, bit 1 for y, bit 2 for z.
        // For example, corner 5 (binary 101) is max x, min y, max z.
        for (int corner = 0; corner < 8; corner += 1) {
            var world = pose.transformPosition(new Vector3d(
                    (corner & 1) == 0 ? cellMin.x() : cellMax.x() + 1.0,
                    (corner & 2) == 0 ? cellMin.y() : cellMax.y() + 1.0,
                    (corner & 4) == 0 ? cellMin.z() : cellMax.z() + 1.0));
            minX = Math.min(minX, world.x);
            minY = Math.min(minY, world.y);
            minZ = Math.min(minZ, world.z);
            maxX = Math.max(maxX, world.x);
            maxY = Math.max(maxY, world.y);
            maxZ = Math.max(maxZ, world.z);
        }
        // The test uses the world-space box that encloses all eight transformed corners, so a
        // rotated cabin is tested with a looser axis-aligned box.
        return culling.isVisible(new AABB(minX, minY, minZ, maxX, maxY, maxZ));
    }

    /**
     * Rebuilds candidates and surfaces from scratch. Stationary cabins come from each client
     * sub-level's loaded plot chunks, including PanelStore hosts. Moving ones come from
     * MovingScreenView only in experimental mode.
     */
    private static void discover() {
        occlusionViews = null;
        candidates.clear();
        surfaces.clear();
        var minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return;
        var container = SubLevelContainer.getContainer(minecraft.level);
        if (container == null) return;
        for (var subLevel : container.getAllSubLevels()) {
            if (!(subLevel instanceof ClientSubLevel sub)) continue;
            // Per sub-level record of wall blocks already claimed; a cabin standing on one of them
            // is skipped, so one enclosure yields one candidate.
            var scanned = new HashSet<BlockPos>();
            var entities = new ArrayList<BlockEntity>();
            for (PlotChunkHolder holder : sub.getPlot().getLoadedChunks()) {
                entities.addAll(holder.getChunk().getBlockEntities().values());
                entities.addAll(PanelStore.hosts(minecraft.level, holder.getChunk().getPos()));
            }
            for (var entity : entities) {
                // Skips removed cabins and cabins without a settings id.
                if (!(entity instanceof CabinEntity cabin) || cabin.isRemoved()
                        || cabin.settings.id == null || scanned.contains(cabin.getBlockPos())) continue;
                try {
                    var shape = ScreenTopologyCache.scan(minecraft.level, cabin.getBlockPos());
                    for (var value : shape.walls())
                        scanned.add(new BlockPos(value.x(), value.y(), value.z()));
                    candidates.add(new Candidate(sub, cabin, shape));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        if (ServerRenderState.experimental)
            candidates.addAll(MovingScreenView.candidates().stream()
                    .map(candidate -> new Candidate(
                            candidate.sub(), candidate.host(), candidate.shape(), candidate.shape(), candidate.entity()))
                    .toList());
        // Only stationary walls are mapped, and this happens before merging, so surfaces keeps
        // per-cabin shapes and settings.
        for (var candidate : candidates) {
            if (candidate.moving != null) continue;
            for (var wall : candidate.shape.walls())
                surfaces.put(new BlockPos(wall.x(), wall.y(), wall.z()), candidate);
        }
        if (!ServerRenderState.experimental) return;
        // Merge candidates of the same group on the same body into one combined shape.
        var ungrouped = new ArrayList<>(candidates);
        occlusionViews = null;
        candidates.clear();
        var seen = new HashSet<Candidate>();
        // Each unseen seed collects every ungrouped candidate on the same sub-level and same
        // contraption instance with an equal group id; all of them are marked seen so they are not
        // merged twice.
        for (var seed : ungrouped) {
            if (!seen.add(seed)) continue;
            var group = seed.host.settings.group;
            var matching = group == null ? List.of(seed) : ungrouped.stream()
                    .filter(candidate -> candidate.sub == seed.sub && candidate.moving == seed.moving &&
                            group.equals(candidate.host.settings.group))
                    .toList();
            seen.addAll(matching);
            if (matching.size() == 1) {
                candidates.add(seed);
                continue;
            }
            // The member with the most wall cells becomes host; ties go to the smallest block
            // position.
            var host = matching.stream()
                    .sorted(Comparator.comparingInt((Candidate candidate) -> candidate.shape.walls().size())
                            .reversed().thenComparing(candidate -> candidate.host.getBlockPos()))
                    .findFirst().orElse(seed);
            try {
                // The combined shape becomes the enclosure and the host's own shape becomes the
                // HUD shape. If combining fails, the members stay separate.
                var combined = GroupedCabin.combine(
                        matching.stream().map(candidate -> candidate.shape).toList(), host.shape);
                candidates.add(new Candidate(seed.sub, host.host, combined, host.shape, seed.moving));
            } catch (IllegalArgumentException ignored) {
                candidates.addAll(matching);
            }
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        var minecraft = Minecraft.getInstance();
        // A new level makes all cached state invalid, including candidates and pending faults, and
        // forces a rescan.
        if (world != minecraft.level) {
            clear();
            occlusionViews = null;
            candidates.clear();
            faults.clear();
            world = minecraft.level;
            lastScan = -100L;
        }
        // With no level or player only attachments are updated and no selection happens.
        if (world == null || minecraft.player == null) {
            Attachments.update();
            return;
        }
        // Rescans at most every 10 game ticks unless the topology version moved.
        if (world.getGameTime() - lastScan >= 10L || lastVersion != ScreenTopologyCache.version(world)) {
            discover();
            lastScan = world.getGameTime();
            lastVersion = ScreenTopologyCache.version(world);
        }
        Candidate selected = null;
        // Server-sent shapes live only while their settings animate and their sub-level exists;
        // the first one containing the camera takes precedence over every candidate.
        faults.values().removeIf(fault -> !fault.settings.animating(world.getGameTime()) || fault.sub.isRemoved());
        Fault fault = null;
        for (var candidate : faults.values())
            if (insideLogicalView(candidate.sub, candidate.shape, null)) {
                fault = candidate;
                break;
            }
        // Keeps the first candidate containing the camera; a later candidate replaces it only if
        // it is powered and the current one is not.
        for (var candidate : candidates) {
            if (candidate.sub.isRemoved() || candidate.host.isRemoved() ||
                    candidate.moving != null && candidate.moving.isRemoved()) continue;
            if (insideCandidate(candidate) &&
                    (selected == null || !selected.host.settings.power && candidate.host.settings.power))
                selected = candidate;
        }
        // With no enclosing cabin, partition rendering picks the nearest powered or animating
        // candidate in view. The limit is the squared render distance in blocks; 12 chunks give
        // (12 * 16)^2 = 36864.
        if (selected == null && fault == null && PartitionRenderer.enabled() && PartitionRenderer.available()) {
            var camera = minecraft.gameRenderer.getMainCamera().getPosition();
            var radius = Math.pow(minecraft.options.getEffectiveRenderDistance() * 16.0, 2.0);
            for (var candidate : candidates) {
                if (candidate.sub.isRemoved() || candidate.host.isRemoved() ||
                        candidate.moving != null && candidate.moving.isRemoved()
                        || !(candidate.host.settings.power ||
                        candidate.host.settings.animating(world.getGameTime()))
                        || !inView(candidate)) continue;
                var local = ScreenCoordinates.localEye(
                        candidate.body().pose(minecraft.getTimer().getGameTimeDeltaPartialTick(false)),
                        new Vector3d(camera.x, camera.y, camera.z));
                var cellMin = candidate.shape.min();
                var cellMax = candidate.shape.max();
                double score = PartitionSurface.distanceSquared(local.x, local.y, local.z, cellMin.x(), cellMin.y(),
                        cellMin.z(), cellMax.x() + 1.0, cellMax.y() + 1.0, cellMax.z() + 1.0);
                // Each closer hit also shrinks radius, so at the end selected holds the minimum
                // distance.
                if (score < radius) {
                    radius = score;
                    selected = candidate;
                }
            }
        }
        // The assembly member with the largest HUD wall set becomes the selection, with the same
        // tie break as merging. An empty assembly leaves selected unchanged.
        var group = selected == null ? List.<Candidate>of() : assembly(selected);
        if (!group.isEmpty()) selected = group.stream()
                .sorted(Comparator.comparingInt((Candidate candidate) -> candidate.hudShape.walls().size())
                        .reversed().thenComparing(candidate -> candidate.host.getBlockPos()))
                .findFirst().orElse(selected);
        if (fault != null) {
            // Selection state is rebuilt only when the sub-level or the shape changed, so caches
            // survive between ticks while the camera stays in the same fault shape.
            if (owner != fault.sub || !fault.shape.equals(automatic)) {
                clear();
                owner = fault.sub;
                automatic = fault.shape;
                var cellMin = automatic.min();
                var cellMax = automatic.max();
                min = new BlockPos(cellMin.x(), cellMin.y(), cellMin.z());
                max = new BlockPos(cellMax.x(), cellMax.y(), cellMax.z());
                region = new AABB(min.getX(), min.getY(), min.getZ(), max.getX() + 1, max.getY() + 1, max.getZ() + 1);
            }
            emergency = fault.settings;
            host = null;
        } else if (selected == null) {
            // Losing every selection drops the previous one.
            if (owner != null) clear();
        } else {
            // A new owner or shape resets the caches and recomputes the block bounds; otherwise
            // only the host, the group and the views are refreshed.
            if (owner != selected.sub || !selected.shape.equals(automatic)) {
                clear();
                owner = selected.sub;
                automatic = selected.shape;
                var cellMin = automatic.min();
                var cellMax = automatic.max();
                min = new BlockPos(cellMin.x(), cellMin.y(), cellMin.z());
                max = new BlockPos(cellMax.x(), cellMax.y(), cellMax.z());
                region = new AABB(min.getX(), min.getY(), min.getZ(), max.getX() + 1, max.getY() + 1, max.getZ() + 1);
            }
            host = selected.host;
            primary = selected;
            hudShape = selected.hudShape;
            emergency = null;
            // Surface caches are cleared whenever the assembly membership changes, even if the
            // primary shape did not.
            if (!activeBodies.equals(group)) ScreenSurfaceCache.clear();
            activeBodies = List.copyOf(group);
            bodyViews = activeBodies.stream().map(Candidate::body).toList();
        }
        // Every queued press is drained; each one acts only with no GUI open, a host selected and
        // the camera inside the view. A moving primary is stopped locally, otherwise action 2 goes
        // to the cabin block.
        while (RESTORE.consumeClick())
            if (minecraft.screen == null && host != null && viewActive()) {
                if (primary != null && primary.moving != null)
                    MovingScreenView.stop(primary.moving);
                else PacketDistributor.sendToServer(
                        new CabinPackets.Action(host.getBlockPos(), 2, 0), new CustomPacketPayload[0]);
            }
        Attachments.update();
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Draws nothing outside the after-block-entities stage or while inactive.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES || !active()) return;
        var minecraft = Minecraft.getInstance();
        if (memory == null) {
            // A 256 KiB buffer (1 << 18 bytes) is allocated once and reused across frames until
            // clear() closes it.
            memory = new ByteBufferBuilder(1 << 18);
            buffers = MultiBufferSource.immediate(memory);
        }
        var camera = event.getCamera().getPosition();
        for (var body : bodies()) {
            // Moving bodies are skipped here, so only stationary sub-levels are redrawn.
            if (body.moving() != null) continue;
            var sub = body.sub();
            var min = new BlockPos(
                    body.shape().min().x(), body.shape().min().y(), body.shape().min().z());
            var max = new BlockPos(
                    body.shape().max().x(), body.shape().max().y(), body.shape().max().z());
            // Camera-relative matrix: world offset by the camera, then the sub-level render pose,
            // then the shape's min corner, so block offsets below stay small.
            var pose = new Matrix4d()
                    .translation(-camera.x, -camera.y, -camera.z)
                    .mul(sub.renderPose().bakeIntoMatrix(new Matrix4d()))
                    .translate(min.getX(), min.getY(), min.getZ());
            var poseStack = new PoseStack();
            poseStack.mulPose(new Matrix4f(pose));
            try {
                for (var pos : CabinContentsCache.positions(body)) {
                    // Skips positions outside the kept set and positions for which highlightAt
                    // returns a non-negative value.
                    if (!keeps(pos) || settings()
                            .highlightAt(sub.getUniqueId(), pos, sub.getPlot().getCenterBlock(), true) >= 0) continue;
                    var state = world.getBlockState(pos);
                    // Screens and panel screens are skipped, as are blocks without a model render
                    // shape, unless LittleTiles handles them.
                    if (DrateBex.isScreen(state) || panelScreen(pos)) continue;
                    if (state.getRenderShape() != RenderShape.MODEL &&
                            !LittleTilesCompat.isTiles(world.getBlockEntity(pos))) continue;
                    poseStack.pushPose();
                    poseStack.translate(pos.getX() - min.getX(), pos.getY() - min.getY(), pos.getZ() - min.getZ());
                    try {
                        var light = LevelRenderer.getLightColor(world, pos);
                        // LittleTiles rendering goes first; HighlightModels draws the block when
                        // it declines.
                        if (!LittleTilesCompat.render(world, pos, poseStack, buffers, light))
                            HighlightModels.render(world, pos, state, poseStack, buffers, light);
                    } finally {
                        poseStack.popPose();
                    }
                }
            } finally {
                // Each body's batch is flushed even if drawing throws, so buffered vertices do not
                // carry into the next body.
                buffers.endBatch();
            }
        }
    }

    /**
     * Key mappings must be registered on the mod bus, separately from the game-bus handlers above.
     */
    @EventBusSubscriber(modid = "omni_display", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Keys {
        @SubscribeEvent
        public static void register(RegisterKeyMappingsEvent event) {
            event.register(RESTORE);
            PartitionRenderer.registerKeys(event);
        }
    }

    /**
     * A moving primary uses the contraption pose with the requested collision flag. Otherwise
     * collision uses the owner's logical pose and drawing uses its render pose. With no moving
     * primary an owner must be selected.
     */
    public static Matrix4d hudPose(float partialTick, boolean collision) {
        return primary != null && primary.moving != null
                ? MovingScreenView.pose(primary.moving, primary.sub, partialTick, collision)
                : collision ? owner.logicalPose().bakeIntoMatrix(new Matrix4d())
                : owner.renderPose().bakeIntoMatrix(new Matrix4d());
    }
}
