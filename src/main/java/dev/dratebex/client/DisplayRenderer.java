/*
 * Picks which cabin enclosure the client camera belongs to and exposes that choice to the rest of
 * the client code through static state. Each client tick may rescan loaded sub-levels for cabin
 * block entities, either on a 10-tick timer or when the topology version changes, and turns them
 * into candidates; experimental mode adds moving contraption screens and merged groups. Tick then
 * drops stale faults and selects a faulted cabin's reported shape, a cabin containing the camera,
 * or the nearest visible powered cabin. The result is kept in static fields such as owner,
 * automatic, region, host, primary, activeBodies and emergency, which the query methods read, so
 * their answers only change after tick. At the AFTER_BLOCK_ENTITIES stage, render draws the kept
 * contents of each static active body using those same fields.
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
import dev.dratebex.region.ActiveScreenViews;
import dev.dratebex.region.CabinViewCoordinates;
import dev.dratebex.region.Enclosure;
import dev.dratebex.region.GroupedCabin;
import dev.dratebex.region.PartitionSurface;
import dev.dratebex.region.PreviewRenderState;
import dev.dratebex.region.ScreenCoordinates;
import dev.dratebex.region.ThinGeometry;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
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
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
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
 * All members are static and shared by the tick and render handlers and by outside callers. The
 * fields only describe a cabin once tick has selected one, and clear() resets them.
 */
@EventBusSubscriber(modid = "omni_display", value = Dist.CLIENT)
public final class DisplayRenderer {
    /**
     * Sub-level of the selected cabin, or of the faulted cabin in emergency mode; null when
     * nothing is selected.
     */
    private static ClientSubLevel owner;
    /**
     * Block corners of the selected shape's min and max cells. They are set together with
     * automatic and region, and cleared together with them.
     */
    private static BlockPos min;
    private static BlockPos max;
    /**
     * Block entity of the selected cabin. It stays null in emergency mode, which is why valid()
     * accepts a null host only when emergency is set.
     */
    private static CabinEntity host;

    // A physical screen candidate.
    private record Candidate(
            ClientSubLevel sub,
            CabinEntity host,
            Enclosure.Result shape,
            Enclosure.Result hudShape,
            AbstractContraptionEntity moving
    ) {
        /**
         * Plain static candidate: its HUD shape is the same as its shape, and it has no
         * contraption.
         */
        Candidate(ClientSubLevel s, CabinEntity h, Enclosure.Result shape) {
            this(s, h, shape, shape, null);
        }

        Candidate(ClientSubLevel s, CabinEntity h, Enclosure.Result shape, Enclosure.Result hudShape) {
            this(s, h, shape, hudShape, null);
        }

        /**
         * Builds a new Body on every call and reads the host's current settings, so each call sees
         * the latest settings at the cost of one allocation.
         */
        Body body() {
            return new Body(sub, shape, moving, host.settings);
        }
    }

    /**
     * Candidates of the current assembly. They are replaced as a whole in tick, never changed in
     * place.
     */
    private static List<Candidate> activeBodies = List.of();
    /**
     * Body views of activeBodies, rebuilt in tick at the same time so both lists stay in step.
     */
    private static List<Body> bodyViews = List.of();
    /**
     * Candidate picked as the HUD owner. A moving primary sends the HUD pose, align and restore
     * through the contraption instead of the cabin block.
     */
    private static Candidate primary;

    /**
     * In normal mode, a non-moving primary relies on owner being set, so callers are expected to
     * use this only while a cabin is selected. The presenting flag picks the logical pose over the
     * render pose.
     */
    public static Matrix4d hudPose(float partialTick, boolean presenting) {
        if (HelmetView.active()) {
            ClientSubLevel level = HelmetView.owner();
            return presenting
                    ? level.logicalPose().bakeIntoMatrix(new Matrix4d())
                    : level.renderPose().bakeIntoMatrix(new Matrix4d());
        }
        if (primary != null && primary.moving != null) {
            return MovingScreenView.pose(primary.moving, primary.sub, partialTick, presenting);
        }
        return presenting ? owner.logicalPose().bakeIntoMatrix(new Matrix4d())
                : owner.renderPose().bakeIntoMatrix(new Matrix4d());
    }

    /**
     * Wall block position mapped to the static candidate that owns it, rebuilt by discover before
     * grouped candidates are merged. When two cabins share a wall position, the one added later
     * wins.
     */
    private static final Map<BlockPos, Candidate> surfaces = new HashMap<>();
    /**
     * Shape used for HUD bounds: the largest member's own shape for a merged group, otherwise the
     * candidate's shape.
     */
    private static Enclosure.Result hudShape;

    /**
     * Positions that no cabin claims fall back to the currently selected settings, which can be
     * null.
     */
    public static CabinSettings surfaceSettings(BlockPos pos) {
        Candidate candidate = surfaces.get(pos);
        return candidate == null ? settings() : candidate.host.settings;
    }

    /**
     * Unclaimed positions fall back to the selected shape, automatic, which can be null.
     */
    public static Enclosure.Result surfaceShape(BlockPos pos) {
        Candidate candidate = surfaces.get(pos);
        return candidate == null ? automatic : candidate.shape;
    }

    /**
     * Public read-only view of one displayed body, holding its sub-level, shape, optional
     * contraption and settings.
     */
    public record Body(ClientSubLevel sub, Enclosure.Result shape,
            AbstractContraptionEntity moving,
            CabinSettings settings) {
        /**
         * Static bodies use the sub-level render pose; moving bodies ask MovingScreenView for the
         * non-presenting contraption pose at the given partial tick.
         */
        public Matrix4d pose(float partialTick) {
            return moving == null
                    ? sub.renderPose().bakeIntoMatrix(new Matrix4d())
                    : MovingScreenView.pose(moving, sub, partialTick, false);
        }

        /**
         * Static cabins are read from the client level, moving ones from their contraption's own
         * world.
         */
        public Level level() {
            return moving == null
                    ? Minecraft.getInstance().level
                    : moving.getContraption().getContraptionWorld();
        }

        /**
         * Static cells are read relative to the plot centre; contraption cells are already local,
         * so the origin is zero.
         */
        public BlockPos origin() {
            return moving == null ? sub.getPlot().getCenterBlock() : BlockPos.ZERO;
        }

        /** Cabin-local face toward the screen cell's valid backing support. */
        public boolean inward(BlockPos pos, Direction face) {
            // The static path looks the shape up by position through surfaceShape, not through
            // this body's own shape, so shared or unclaimed cells resolve the same way the surface
            // queries do.
            return moving == null
                    ? ScreenFaces.inward(level(), surfaceShape(pos), pos, face)
                    : MovingScreenView.inward(moving, shape, pos, face);
        }
    }

    // Lazily built bodies of every discovered candidate, used for occlusion.
    private static List<Body> occlusionViews;

    /**
     * A null value means stale; discover sets it to null. Unlike bodies(), this covers every
     * discovered candidate, powered or not. It falls back to bodies() when nothing was found,
     * which covers emergency mode.
     */
    static List<Body> occlusionBodies() {
        if (occlusionViews == null) occlusionViews = candidates.stream().map(Candidate::body).toList();
        return occlusionViews.isEmpty() ? bodies() : occlusionViews;
    }

    /**
     * The helmet view has no cabin bodies. Emergency mode builds one body from the fault shape and
     * the fault's settings, and takes priority over the stored bodyViews.
     */
    public static List<Body> bodies() {
        if (HelmetView.active()) return List.of();
        if (emergency != null && owner != null && automatic != null) {
            return List.of(new Body(owner, automatic, null, emergency));
        }
        return bodyViews;
    }

    public static boolean screen(BlockPos pos) {
        // The helmet view has no world-placed screen cells.
        if (HelmetView.active()) return false;
        // In emergency mode only the fault shape's walls count.
        if (emergency != null && automatic != null) {
            return automatic.walls().contains(cell(pos));
        }
        // Otherwise only static active bodies count, because moving bodies hold contraption-local
        // cells that cannot match world block positions.
        Enclosure.Cell cell = cell(pos);
        return activeBodies.stream()
                .filter(body -> body.moving == null)
                .anyMatch(body -> body.shape.walls().contains(cell));
    }

    // Whether the given face of an active static wall cell points into its cabin.
    public static boolean screenFace(BlockPos pos, Direction face) {
        // Goes through bodies(), so emergency mode is covered as well as the normal assembly.
        Enclosure.Cell cell = cell(pos);
        return bodies().stream()
                .filter(body -> body.moving() == null)
                .anyMatch(body -> body.shape().walls().contains(cell) && body.inward(pos, face));
    }

    // An active screen cell that also carries a panel mask.
    public static boolean panelScreen(BlockPos pos) {
        // The panel mask is checked first, so screen() only runs for positions that carry a mask.
        return PanelStore.mask(Minecraft.getInstance().level, pos) != 0 && screen(pos);
    }

    public static ClientSubLevel surfaceOwner(BlockPos pos) {
        Candidate candidate = surfaces.get(pos);
        return candidate == null ? owner : candidate.sub;
    }

    /**
     * Moving bodies never make a sub-level a member; only static active bodies do.
     */
    public static boolean member(ClientSubLevel level) {
        if (HelmetView.active()) return level == HelmetView.owner();
        return activeBodies.stream()
                .filter(body -> body.moving == null)
                .anyMatch(body -> body.sub == level);
    }

    /**
     * Reads world's game time, so this is only valid after tick has set world. An animating cabin
     * counts as powered, so it stays displayed while it is not switched on.
     */
    private static boolean powered(Candidate candidate) {
        return !candidate.sub.isRemoved()
                && !candidate.host.isRemoved()
                && (candidate.host.settings.power
                || candidate.host.settings.animating(world.getGameTime()));
    }

    /**
     * Outside experimental mode the assembly is the primary alone. Otherwise it passes
     * ActiveScreenViews.select four tests: same sub-level, powered, same group and reachable
     * through Attachments, and still alive (cabin, sub-level and any contraption). Reachability is
     * computed only when the primary has a group.
     */
    private static List<Candidate> assembly(Candidate primary) {
        if (!ServerRenderState.experimental) return List.of(primary);
        UUID group = primary.host.settings.group;
        Set<ClientSubLevel> nearby = group == null ? Set.of() : Attachments.reachable(primary.sub);
        return ActiveScreenViews.select(candidates, primary,
                c -> c.sub == primary.sub,
                candidate -> powered(candidate),
                candidate -> group != null
                        && group.equals(candidate.host.settings.group)
                        && nearby.contains(candidate.sub),
                candidate -> !candidate.sub.isRemoved()
                        && !candidate.host.isRemoved()
                        && (candidate.moving == null || !candidate.moving.isRemoved()));
    }

    /**
     * Every candidate found by the last discover, in discovery order: static cabins first, then
     * moving ones, then the grouped result in experimental mode.
     */
    private static final List<Candidate> candidates = new ArrayList<>();
    /**
     * Settings of the fault being shown. While it is non-null, the queries switch to the fault
     * shape, owner and region, and host stays null.
     */
    private static CabinSettings emergency;

    private record Fault(ClientSubLevel sub, CabinSettings settings, Enclosure.Result shape) {}

    /**
     * Reported faults keyed by cabin id; a newer report for the same id replaces the older one.
     */
    private static final Map<UUID, Fault> faults = new HashMap<>();

    // Records a cabin reported as faulted together with its wall and interior
    // cells, so its boundary can still be drawn.
    public static void fault(CabinPackets.Data data) {
        Minecraft minecraft = Minecraft.getInstance();
        // The report is dropped when there is no level or container, or when no client sub-level
        // plot covers its position.
        if (minecraft.level == null) return;
        ClientSubLevelContainer container = SubLevelContainer.getContainer(minecraft.level);
        if (container == null) return;
        LevelPlot plot = container.getPlot(new ChunkPos(data.pos()));
        if (!(plot != null && plot.getSubLevel() instanceof ClientSubLevel sub)) return;
        CabinSettings offered = CabinSettings.load(data.tag(),
                minecraft.level.registryAccess());
        Set<Enclosure.Cell> walls = new HashSet<>();
        Set<Enclosure.Cell> interior = new HashSet<>();
        // Walls and interior arrive as packed block positions under the "walls" and "inside" keys
        // of the tag.
        for (long packed : data.tag().getLongArray("walls")) {
            walls.add(cell(BlockPos.of(packed)));
        }
        for (long packed : data.tag().getLongArray("inside")) {
            interior.add(cell(BlockPos.of(packed)));
        }
        // Both sets must be non-empty; an empty wall set would leave the bounds at their MAX_VALUE
        // and MIN_VALUE starting values.
        if (walls.isEmpty() || interior.isEmpty()) return;
        // Bounding cells of the walls. For example, walls spanning x 3 to 7 give min x 3 and max x
        // 7.
        int minX = Integer.MAX_VALUE;
        int minY = minX;
        int minZ = minX;
        int maxX = Integer.MIN_VALUE;
        int maxY = maxX;
        int maxZ = maxX;
        for (Enclosure.Cell cell : walls) {
            minX = Math.min(minX, cell.x());
            minY = Math.min(minY, cell.y());
            minZ = Math.min(minZ, cell.z());
            maxX = Math.max(maxX, cell.x());
            maxY = Math.max(maxY, cell.y());
            maxZ = Math.max(maxZ, cell.z());
        }
        faults.put(offered.id, new Fault(sub, offered, new Enclosure.Result(Set.copyOf(walls),
                Set.copyOf(interior), new Enclosure.Cell(minX, minY, minZ),
                new Enclosure.Cell(maxX, maxY, maxZ))));
        // Forces a rescan on the next tick so a broken cabin can pick up the new fault shape.
        refresh();
    }
    /**
     * Block-aligned box of the selected shape, from min to max plus one on every axis.
     */
    private static AABB region;
    /**
     * Shape of the selected cabin, or of the fault in emergency mode; also used to decide whether
     * an open shape needs partition rendering.
     */
    private static Enclosure.Result automatic;
    /**
     * Game time of the last discover. The value -100 makes the next 10-tick check pass for any
     * game time from -90 up.
     */
    private static long lastScan;
    /**
     * Topology version seen at the last discover; a different version triggers a rescan even
     * before 10 ticks have passed.
     */
    private static long lastVersion = -1L;
    /**
     * Level that all cached state belongs to. Tick clears everything when the client level is no
     * longer this one.
     */
    private static ClientLevel world;
    /**
     * Vertex memory for render, created lazily there and closed in clear(), which also drops
     * buffers.
     */
    private static ByteBufferBuilder memory;
    private static MultiBufferSource.BufferSource buffers;
    /**
     * Single-entry cache for hudBounds. The shape is compared by identity, while the HUD centre
     * and origin are compared with equals.
     */
    private static Enclosure.Result boundsShape;
    private static Vec3 boundsCenter;
    private static BlockPos boundsOrigin;
    private static AABB boundsValue;

    /**
     * Sets lastScan back so the next tick rescans, without dropping the current selection.
     */
    public static void refresh() {
        lastScan = -100L;
        ScreenSurfaceCache.clear();
    }

    /**
     * Unlike refresh, this also drops the topology cache for the current world and the whole
     * selection, so tick has to choose again from scratch.
     */
    public static void invalidate() {
        ScreenSurfaceCache.clear();
        ScreenTopologyCache.invalidate(world);
        lastScan = -100L;
        clear();
    }

    /**
     * Returns either a ClientSubLevel (helmet view) or an AABB, possibly null, so callers have to
     * check the type.
     */
    public static Object selection() {
        return HelmetView.active() ? HelmetView.owner() : region;
    }

    public static AABB hudBounds() {
        if (HelmetView.active()) return HelmetView.bounds();
        return hudBounds(hudShape == null ? automatic : hudShape, settings());
    }
    /**
     * A null shape returns region without touching the cache. An equal but separately built shape
     * misses the cache, because the shape is compared with ==.
     */
    public static AABB hudBounds(Enclosure.Result shape, CabinSettings cabin) {
        if (shape == null) return region;
        Vec3 center = cabin == null ? null : cabin.hudCenter;
        BlockPos origin = cabin == null ? null : cabin.origin;
        if (shape == boundsShape && Objects.equals(center, boundsCenter)
                && Objects.equals(origin, boundsOrigin)) return boundsValue;
        boundsShape = shape;
        boundsCenter = center;
        boundsOrigin = origin;
        return boundsValue = calculateHudBounds(shape, cabin);
    }

    private static AABB calculateHudBounds(Enclosure.Result shape, CabinSettings cabin) {
        if (shape == null) return region;
        int x0 = Integer.MAX_VALUE;
        int y0 = x0;
        int z0 = x0;
        int x1 = Integer.MIN_VALUE;
        int y1 = x1;
        int z1 = x1;
        // Bounding box of the interior cells, widened by one on the max side. For example,
        // interior x 2 to 4 gives a box from x 2 to x 5.
        for (Enclosure.Cell cell : shape.interior()) {
            x0 = Math.min(x0, cell.x());
            y0 = Math.min(y0, cell.y());
            z0 = Math.min(z0, cell.z());
            x1 = Math.max(x1, cell.x());
            y1 = Math.max(y1, cell.y());
            z1 = Math.max(z1, cell.z());
        }
        AABB base = new AABB(x0, y0, z0, x1 + 1.0, y1 + 1.0, z1 + 1.0);
        if (shape.open()) {
            int wallX0 = Integer.MAX_VALUE;
            int wallY0 = wallX0;
            int wallZ0 = wallX0;
            int wallX1 = Integer.MIN_VALUE;
            int wallY1 = wallX1;
            int wallZ1 = wallX1;
            for (Enclosure.Cell cell : shape.walls()) {
                wallX0 = Math.min(wallX0, cell.x());
                wallY0 = Math.min(wallY0, cell.y());
                wallZ0 = Math.min(wallZ0, cell.z());
                wallX1 = Math.max(wallX1, cell.x());
                wallY1 = Math.max(wallY1, cell.y());
                wallZ1 = Math.max(wallZ1, cell.z());
            }
            // Open cabins: span the wall extents around the shape's center.
            double wallSpanX = (wallX1 - wallX0 + 1) * 0.5;
            double wallSpanY = (wallY1 - wallY0 + 1) * 0.5;
            double wallSpanZ = (wallZ1 - wallZ0 + 1) * 0.5;
            base = new AABB(
                    shape.centerX() - wallSpanX, shape.centerY() - wallSpanY, shape.centerZ() - wallSpanZ,
                    shape.centerX() + wallSpanX, shape.centerY() + wallSpanY, shape.centerZ() + wallSpanZ);
        }
        // Move to the customized HUD center, given relative to the cabin origin.
        if (cabin != null && cabin.hudCenter != null && cabin.origin != null) {
            // hudCenter is relative to the cabin origin: the box is moved so its centre lands on
            // hudCenter plus the origin, and its size stays the same.
            base = base.move(cabin.hudCenter.add(cabin.origin.getX(), cabin.origin.getY(),
                    cabin.origin.getZ()).subtract(base.getCenter()));
        }
        return base;
    }

    public static ClientSubLevel owner() {
        return HelmetView.active() ? HelmetView.owner() : owner;
    }

    /**
     * Tests the entity's mid-height point. If that point lies in some sub-level's plot, it is
     * first moved to world space through that sub-level's logical pose. The local named world here
     * hides the static field of the same name.
     */
    public static boolean retainsEntity(Entity entity, ClientSubLevel sub) {
        if (HelmetView.active()) return false;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || sub == null) return false;
        Vec3 position = entity.position().add(0.0, entity.getBbHeight() * 0.5, 0.0);
        Vector3d world = new Vector3d(position.x, position.y, position.z);
        ClientSubLevelContainer subs = SubLevelContainer.getContainer(minecraft.level);
        LevelPlot plot = subs == null
                ? null
                : subs.getPlot(new ChunkPos(BlockPos.containing(position)));
        if (plot != null) plot.getSubLevel().logicalPose().transformPosition(world);
        for (Candidate body : activeBodies) {
            if (body.sub != sub) continue;
            // Static bodies use the inverse logical pose; moving ones use the presenting
            // contraption pose at partial tick 1.
            Vector3d local = body.moving == null
                    ? sub.logicalPose().transformPositionInverse(new Vector3d(world))
                    : ScreenCoordinates.localEye(MovingScreenView.pose(
                            body.moving, sub, 1.0F, true), world);
            if (contains(body.shape, null, local)) return true;
        }
        // In emergency mode the fault shape of the owner is tested, with region as the fallback
        // box.
        return emergency != null && sub == owner
                && contains(automatic, region,
                sub.logicalPose().transformPositionInverse(world));
    }

    /**
     * True for any interior or wall cell of a static active body, or of the fault shape in
     * emergency mode. Positions are in the sub-level's own block coordinates.
     */
    public static boolean keeps(BlockPos pos) {
        if (HelmetView.active()) return false;
        Enclosure.Cell cell = cell(pos);
        for (Candidate body : activeBodies) {
            if (body.moving == null && (body.shape.interior().contains(cell)
                    || body.shape.walls().contains(cell))) return true;
        }
        return emergency != null && automatic != null
                && (automatic.interior().contains(cell)
                || automatic.walls().contains(cell));
    }

    /**
     * Restore key, registered in Keys and consumed in tick.
     */
    private static final KeyMapping RESTORE = new KeyMapping(
            "key.omni_display.restore", 72, "key.categories.omni_display");

    private static void message(String text) {
        // Shown on the action bar rather than in chat.
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) player.displayClientMessage(Component.literal(text), true);
    }

    /**
     * Resets only the selection and its caches. The candidates, surfaces and faults stay, and tick
     * clears those itself when the level changes.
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
        min = max = null;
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

    /**
     * World identity is compared so that state left from a previous level is never treated as
     * valid.
     */
    private static boolean valid() {
        Minecraft minecraft = Minecraft.getInstance();
        // A faulted cabin has no host; a moving display also needs its
        // contraption entity to be alive.
        return owner != null
                && minecraft.level == world
                && !owner.isRemoved()
                && (emergency != null || (host != null
                && !host.isRemoved()
                && (primary == null || primary.moving == null || !primary.moving.isRemoved())));
    }

    /**
     * Unlike active(), this ignores where the camera is and whether partition rendering is
     * available; only the preview state turns it off.
     */
    public static boolean renderEngaged() {
        if (PreviewRenderState.active()) return false;
        return HelmetView.active()
                || valid()
                && settings() != null
                && region != null
                && (settings().power
                || settings().animating(world.getGameTime()));
    }

    public static boolean active() {
        if (PreviewRenderState.active()) return false;
        if (HelmetView.active()) return true;
        // Open shapes only display while partition rendering is enabled.
        if (automatic != null && automatic.open()
                && !PartitionRenderer.enabled()) return false;
        // Not during the normal pass, nor while an enabled partition is unavailable.
        if (PartitionRenderer.normalPass()
                || (PartitionRenderer.enabled() && !PartitionRenderer.available())) {
            return false;
        }
        // Besides power and region, either an enabled and available partition or a camera inside
        // the cabin is required.
        return valid()
                && settings() != null
                && (settings().power
                || settings().animating(world.getGameTime()))
                && region != null
                && (PartitionRenderer.enabled() && PartitionRenderer.available()
                || cameraInside());
    }

    /**
     * True only when the camera is actually inside, even when partition rendering alone would make
     * active() true.
     */
    public static boolean viewActive() {
        return HelmetView.active() || active() && cameraInside();
    }

    /**
     * First person tests the camera entity's eye against logical poses. Other camera modes test
     * the main camera position against render poses, so the test follows the drawn view.
     */
    private static boolean cameraInside() {
        Minecraft m = Minecraft.getInstance();
        if (m.options.getCameraType().isFirstPerson()) {
            return emergency != null
                    ? insideLogicalView(owner, automatic, region)
                    : activeBodies.stream().anyMatch(DisplayRenderer::insideCandidate);
        }
        Vec3 p = m.gameRenderer.getMainCamera().getPosition();
        if (emergency != null) {
            return contains(automatic, region, owner.renderPose()
                    .transformPositionInverse(new Vector3d(p.x, p.y, p.z)));
        }
        return activeBodies.stream().anyMatch(body -> contains(body.shape, null,
                ScreenCoordinates.localEye(body.body().pose(Minecraft.getInstance()
                        .getTimer().getGameTimeDeltaPartialTick(false)), new Vector3d(p.x, p.y, p.z))));
    }
    private static boolean contains(Enclosure.Result shape, AABB bounds, Vector3d point) {
        // Positions that are not finite, for example from a degenerate pose inverse, never count
        // as inside.
        if (point == null || !Double.isFinite(point.x)
                || !Double.isFinite(point.y) || !Double.isFinite(point.z)) return false;
        if (shape == null) return bounds != null
                && bounds.contains(point.x, point.y, point.z);
        // Interior cells always count. A wall cell counts only if it is a thin display or cockpit
        // trapdoor and the point lies on the interior side of that block.
        BlockPos block = BlockPos.containing(point.x, point.y, point.z);
        if (shape.interior().contains(cell(block))) return true;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !shape.walls().contains(cell(block))) return false;
        BlockState state = level.getBlockState(block);
        if (!state.is(DrateBex.THIN_DISPLAY.get()) && !state.is(DrateBex.TRAPDOOR.get())) return false;
        for (Direction face : Direction.values()) {
            if (shape.interior().contains(cell(block.relative(face)))
                    && ScreenFaces.supportsFace(level, block, face)) {
                // Offset of the point inside the block along the face axis; for a point at x 12.3
                // in the block at x 12, this is 0.3.
                double coordinate = switch (face.getAxis()) {
                    case X -> point.x - block.getX();
                    case Y -> point.y - block.getY();
                    case Z -> point.z - block.getZ();
                };
                if (state.is(DrateBex.TRAPDOOR.get())) {
                    double face0 = CockpitTrapdoor.plane(state, face);
                    // For a trapdoor, a positive face counts the point as inside when it is at or
                    // past the trapdoor's plane; a negative face counts it when it is at or before
                    // the plane.
                    if (face.getAxisDirection() == Direction.AxisDirection.POSITIVE
                            ? coordinate >= face0 : coordinate <= face0) return true;
                } else if (ThinGeometry.inside(
                        state.getValue(ThinDisplayBlock.ATTACHED_FACE).getAxisDirection()
                                == Direction.AxisDirection.POSITIVE,
                        face.getAxisDirection() == Direction.AxisDirection.POSITIVE,
                        coordinate)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean insideCandidate(Candidate body) {
        // Static cabins use the logical-view test without a fallback box.
        if (body.moving == null) return insideLogicalView(body.sub, body.shape, null);
        Minecraft m = Minecraft.getInstance();
        Entity camera = m.getCameraEntity();
        if (camera == null || body.moving.isRemoved()) return false;
        Vec3 p = camera.getEyePosition();
        Vector3d world = new Vector3d(p.x, p.y, p.z);
        LevelPlot source = SubLevelContainer.getContainer(m.level)
                .getPlot(new ChunkPos(BlockPos.containing(p)));
        // The eye is moved from plot space to world space when it lies in some sub-level's plot,
        // then into contraption space through the presenting pose.
        if (source != null) source.getSubLevel().logicalPose().transformPosition(world);
        return contains(body.shape, null, ScreenCoordinates.localEye(
                MovingScreenView.pose(body.moving, body.sub, 1.0F, true), world));
    }

    private static boolean insideLogicalView(ClientSubLevel body, Enclosure.Result shape, AABB bounds) {
        Minecraft m = Minecraft.getInstance();
        Entity camera = m.getCameraEntity();
        if (camera == null || m.level == null) return false;
        Vec3 p = camera.getEyePosition();
        ClientSubLevelContainer container = SubLevelContainer.getContainer(m.level);
        if (container == null) return false;
        LevelPlot source = container.getPlot(new ChunkPos(BlockPos.containing(p.x, p.y, p.z)));
        if (source != null && source.getSubLevel() != body) {
            // The eye lies in another sub-level's plot: bring it to world space first.
            Vector3d world = source.getSubLevel().logicalPose()
                    .transformPosition(new Vector3d(p.x, p.y, p.z));
            return contains(shape, bounds, body.logicalPose().transformPositionInverse(world));
        }
        // Otherwise the eye is in this body's own plot or in no plot. The flag tells
        // CabinViewCoordinates which of the two applies.
        return contains(shape, bounds, CabinViewCoordinates.localEye(p.x, p.y, p.z,
                source != null, body.logicalPose()::transformPositionInverse));
    }

    /**
     * While active, this hides member sub-levels, the owner and any sub-level attached to them;
     * otherwise the input is returned unchanged.
     */
    public static Iterable<ClientSubLevel> visible(Iterable<ClientSubLevel> levels) {
        if (!active()) return levels;
        List<ClientSubLevel> visible = new ArrayList<>();
        for (ClientSubLevel level : levels) {
            if (!member(level) && level != owner && !Attachments.connected(level)) visible.add(level);
        }
        return visible;
    }

    private static Enclosure.Cell cell(BlockPos pos) {
        return new Enclosure.Cell(pos.getX(), pos.getY(), pos.getZ());
    }

    public static CabinSettings settings() {
        if (HelmetView.active()) return HelmetView.settings();
        // Helmet settings come first, then emergency settings, then the host's settings; the
        // result is null when nothing is selected.
        return emergency != null ? emergency : host == null ? null : host.settings;
    }

    public static Enclosure.Result enclosure() {
        return automatic;
    }

    /**
     * Sends the same action code 7 and mode through whichever channel owns the display: the
     * helmet, the contraption entity id, or the cabin block position. Nothing is sent when no
     * display is selected.
     */
    public static void align(int mode) {
        if (HelmetView.active()) {
            HelmetView.send(7, mode);
            return;
        }
        // Moving displays are addressed by their contraption entity id.
        if (primary != null && primary.moving != null) {
            PacketDistributor.sendToServer(
                    new MovingScreens.Action(primary.moving.getId(), 7, mode));
        } else if (host != null) {
            PacketDistributor.sendToServer(new CabinPackets.Action(host.getBlockPos(), 7, mode));
        }
    }
    public static BlockPos anchor() { return host == null ? null : host.getBlockPos(); }
    /**
     * Stored as a percentage. For example, an opacity of 35 gives 0.35, and with no settings the
     * default is 0.10.
     */
    public static float opacity() { return settings() == null ? .10f : settings().opacity / 100f; }

    // Tests the world-space bounds of the candidate's posed box against the frustum.
    private static boolean inView(Candidate body) {
        Frustum frustum = Minecraft.getInstance().levelRenderer.getFrustum();
        // Without a frustum, every candidate counts as visible.
        if (frustum == null) return true;
        Enclosure.Cell min = body.shape.min(), max = body.shape.max();
        double x0 = Double.POSITIVE_INFINITY, y0 = x0, z0 = x0;
        double x1 = Double.NEGATIVE_INFINITY, y1 = x1, z1 = x1;
        Matrix4d pose = body.body().pose(Minecraft.getInstance().getTimer()
                .getGameTimeDeltaPartialTick(false));
        // Bits 1, 2 and 4 of i pick the min or max-plus-one corner per axis. For example, i = 5
        // gives x at max+1, y at min and z at max+1, so all eight corners are transformed.
        for (int i = 0; i < 8; ++i) {
            Vector3d point = pose.transformPosition(new Vector3d(
                    (i & 1) == 0 ? min.x() : max.x() + 1.0,
                    (i & 2) == 0 ? min.y() : max.y() + 1.0,
                    (i & 4) == 0 ? min.z() : max.z() + 1.0));
            x0 = Math.min(x0, point.x); y0 = Math.min(y0, point.y); z0 = Math.min(z0, point.z);
            x1 = Math.max(x1, point.x); y1 = Math.max(y1, point.y); z1 = Math.max(z1, point.z);
        }
        return frustum.isVisible(new AABB(x0, y0, z0, x1, y1, z1));
    }

    private static void discover() {
        // Occlusion views must be rebuilt from the new candidate list.
        occlusionViews = null;
        candidates.clear();
        surfaces.clear();
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return;
        ClientSubLevelContainer container = SubLevelContainer.getContainer(minecraft.level);
        if (container == null) return;
        for (Object entry : container.getAllSubLevels()) {
            if (!(entry instanceof ClientSubLevel sub)) continue;
            // Wall cells already claimed by a cabin on this sub-level; a cabin
            // standing in one of them is not scanned again.
            Set<BlockPos> claimed = new HashSet<>();
            // Loaded block entities plus panel hosts of every loaded chunk in the plot.
            ArrayList<BlockEntity> serviceable = new ArrayList<>();
            for (PlotChunkHolder c : sub.getPlot().getLoadedChunks()) {
                serviceable.addAll(c.getChunk().getBlockEntities().values());
                // Panel hosts are tracked apart from the chunk's block entities.
                serviceable.addAll(PanelStore.hosts(minecraft.level, c.getChunk().getPos()));
            }
            for (BlockEntity entity : serviceable) {
                // A cabin needs a non-null id to be scanned, since faults are looked up by that
                // id.
                if (entity instanceof CabinEntity cabin && !cabin.isRemoved()
                        && cabin.settings.id != null
                        && !claimed.contains(cabin.getBlockPos())) try {
                    Enclosure.Result shape = ScreenTopologyCache.scan(minecraft.level,
                            cabin.getBlockPos());
                    for (Enclosure.Cell wall : shape.walls()) {
                        claimed.add(new BlockPos(wall.x(), wall.y(), wall.z()));
                    }
                    candidates.add(new Candidate(sub, cabin, shape));
                } catch (IllegalArgumentException ignored) {
                    // A broken cabin falls back to its reported fault shape.
                    Fault fault = faults.get(cabin.settings.id);
                    if (cabin.settings.broken && fault != null) {
                        candidates.add(new Candidate(sub, cabin, fault.shape));
                        for (Enclosure.Cell wall : fault.shape.walls()) {
                            claimed.add(new BlockPos(wall.x(), wall.y(), wall.z()));
                        }
                    }
                }
            }
        }
        // Moving contraption candidates are appended after all static ones, using their own shape
        // as the HUD shape.
        if (ServerRenderState.experimental) {
            candidates.addAll(MovingScreenView.candidates().stream()
                    .map(candidate -> new Candidate(candidate.sub(), candidate.host(),
                            candidate.shape(), candidate.shape(), candidate.entity()))
                    .toList());
        }
        for (Candidate candidate : candidates) {
            // Only static cabins own world surface positions.
            if (candidate.moving != null) continue;
            for (Enclosure.Cell wall : candidate.shape.walls()) {
                surfaces.put(new BlockPos(wall.x(), wall.y(), wall.z()), candidate);
            }
        }

        // Merge candidates sharing a group on the same body into one cabin.
        if (ServerRenderState.experimental) {
            // Grouping works on a copy, because candidates is refilled while the loop runs.
            ArrayList<Candidate> originals = new ArrayList<>(candidates);
            occlusionViews = null;
            candidates.clear();
            Set<Candidate> assigned = new HashSet<>();
            for (Candidate candidate : originals) {
                // A candidate already taken into an earlier group is skipped. Candidate is a
                // record, so equality compares all its fields.
                if (!assigned.add(candidate)) continue;
                UUID group = candidate.host.settings.group;
                // Members share the sub-level, the same contraption (or both none) and the group
                // id; the list includes the candidate itself.
                List<Candidate> members = group == null
                        ? List.of(candidate)
                        : originals.stream()
                        .filter(other -> other.sub == candidate.sub
                                && other.moving == candidate.moving
                                && group.equals(other.host.settings.group))
                        .toList();
                assigned.addAll(members);
                if (members.size() == 1) {
                    candidates.add(candidate);
                    continue;
                }
                // Most wall cells wins, with ties broken by the lowest block position. For
                // example, members with 12 and 20 wall cells pick the one with 20.
                Candidate primary = members.stream()
                        .sorted(Comparator
                                .comparingInt((Candidate c) -> c.shape.walls().size())
                                .reversed()
                                .thenComparing(c -> c.host.getBlockPos()))
                        .findFirst()
                        .orElse(candidate);
                try {
                    // The combined cabin keeps the group's sub-level and contraption and the
                    // primary's host, so its settings come from that host.
                    Enclosure.Result exact = GroupedCabin.combine(
                            members.stream().map(c -> c.shape).toList(), primary.shape);
                    // The largest member hosts the combined cabin and supplies its HUD shape.
                    candidates.add(new Candidate(candidate.sub, primary.host, exact,
                            primary.shape, candidate.moving));
                } catch (IllegalArgumentException ignored) {
                    // Shapes that can't be combined stay separate.
                    candidates.addAll(members);
                }
            }
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        HelmetView.update();
        // A new level drops everything, including candidates and faults that belonged to the old
        // level, and forces a rescan.
        if (world != minecraft.level) {
            clear();
            occlusionViews = null;
            candidates.clear();
            faults.clear();
            world = minecraft.level;
            lastScan = -100L;
        }
        if (world == null || minecraft.player == null) {
            Attachments.update();
            return;
        }
        // The helmet view replaces cabin selection entirely, so any cabin selection is cleared.
        if (HelmetView.active()) {
            if (owner != null) clear();
            Attachments.update();
            return;
        }
        // Rescans every 10 game ticks or whenever the topology version changes.
        if (world.getGameTime() - lastScan >= 10L
                || lastVersion != ScreenTopologyCache.version(world)) {
            discover();
            lastScan = world.getGameTime();
            lastVersion = ScreenTopologyCache.version(world);
        }
        Candidate best = null;
        // Drop faults that are over, lost their sub-level, or whose cabin is healthy again.
        faults.values().removeIf(fault -> (!fault.settings.broken
                && !fault.settings.animating(world.getGameTime()))
                || fault.sub.isRemoved()
                || candidates.stream().anyMatch(candidate ->
                Objects.equals(candidate.host.settings.id, fault.settings.id)
                        && !candidate.host.settings.broken));
        Fault faulted = null;
        // After the sweep above, a fault that is not broken is still animating, and only such
        // faults containing the eye are picked; the first one found in map order wins.
        for (Fault fault : faults.values()) {
            if (!fault.settings.broken && insideLogicalView(fault.sub, fault.shape, null)) {
                faulted = fault;
                break;
            }
        }
        // Among cabins containing the camera, the first one found wins, except that a powered
        // cabin replaces an unpowered best. For example, unpowered A followed by powered B picks
        // B.
        for (Candidate candidate : candidates) {
            if (!candidate.sub.isRemoved()
                    && !candidate.host.isRemoved()
                    && (candidate.moving == null || !candidate.moving.isRemoved())
                    && insideCandidate(candidate)) {
                // A powered cabin takes over from an unpowered one.
                if (best == null || (!best.host.settings.power
                        && candidate.host.settings.power)) {
                    best = candidate;
                }
            }
        }
        // With no cabin around the camera, take the nearest visible powered one
        // while partition rendering is available.
        if (best == null && faulted == null
                && PartitionRenderer.enabled() && PartitionRenderer.available()) {
            // The limit is the render distance in blocks, squared. For example, 12 chunks gives
            // 192 blocks and a limit of 36864. Distance is taken from the eye in body-local space
            // to the shape's block box.
            Vec3 eye = minecraft.gameRenderer.getMainCamera().getPosition();
            double range = minecraft.options.getEffectiveRenderDistance() * 16.0;
            double bestDistance = range * range;
            for (Candidate candidate : candidates) {
                if (candidate.sub.isRemoved() || candidate.host.isRemoved()
                        || (candidate.moving != null && candidate.moving.isRemoved())
                        || (!candidate.host.settings.power
                        && !candidate.host.settings.animating(world.getGameTime()))
                        || !inView(candidate)) continue;
                Vector3d local = ScreenCoordinates.localEye(candidate.body()
                        .pose(minecraft.getTimer().getGameTimeDeltaPartialTick(false)),
                        new Vector3d(eye.x, eye.y, eye.z));
                Enclosure.Cell min = candidate.shape.min();
                Enclosure.Cell max = candidate.shape.max();
                double distance = PartitionSurface.distanceSquared(local.x, local.y, local.z,
                        min.x(), min.y(), min.z(),
                        max.x() + 1.0, max.y() + 1.0, max.z() + 1.0);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = candidate;
                }
            }
        }
        // Inside the assembly, the HUD owner is chosen again as the member with the most HUD-shape
        // wall cells, with ties broken by block position.
        List<Candidate> set = best == null ? List.of() : assembly(best);
        if (!set.isEmpty()) {
            best = set.stream()
                    .sorted(Comparator
                            .comparingInt((Candidate c) -> c.hudShape.walls().size())
                            .reversed()
                            .thenComparing(c -> c.host.getBlockPos()))
                    .findFirst()
                    .orElse(best);
        }
        if (faulted != null) {
            // Region and corners are rebuilt only when the owner or the shape changes, so the HUD
            // bounds cache survives unchanged frames.
            if (owner != faulted.sub || !faulted.shape.equals(automatic)) {
                clear();
                owner = faulted.sub;
                automatic = faulted.shape;
                Enclosure.Cell c0 = automatic.min(), c1 = automatic.max();
                min = new BlockPos(c0.x(), c0.y(), c0.z());
                max = new BlockPos(c1.x(), c1.y(), c1.z());
                region = new AABB(min.getX(), min.getY(), min.getZ(),
                        max.getX() + 1.0, max.getY() + 1.0, max.getZ() + 1.0);
            }
            emergency = faulted.settings;
            host = null;
        } else if (best == null) {
            if (owner != null) clear();
        } else {
            if (owner != best.sub || !best.shape.equals(automatic)) {
                clear();
                owner = best.sub;
                automatic = best.shape;
                Enclosure.Cell c0 = automatic.min(), c1 = automatic.max();
                min = new BlockPos(c0.x(), c0.y(), c0.z());
                max = new BlockPos(c1.x(), c1.y(), c1.z());
                region = new AABB(min.getX(), min.getY(), min.getZ(),
                        max.getX() + 1.0, max.getY() + 1.0, max.getZ() + 1.0);
            }
            host = best.host;
            primary = best;
            hudShape = best.hudShape;
            emergency = null;
            // The surface cache is cleared only when the set of active bodies changes.
            if (!activeBodies.equals(set)) ScreenSurfaceCache.clear();
            activeBodies = List.copyOf(set);
            bodyViews = activeBodies.stream().map(Candidate::body).toList();
        }
        // Every queued press is consumed, so presses made while the conditions fail are dropped.
        // Moving displays stop locally; static cabins send action 2 to the server.
        while (RESTORE.consumeClick()) if (minecraft.screen == null && host != null
                && viewActive()) {
            if (primary != null && primary.moving != null) {
                MovingScreenView.stop(primary.moving);
            } else {
                PacketDistributor.sendToServer(new CabinPackets.Action(host.getBlockPos(), 2, 0));
            }
        }
        Attachments.update();
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Draws only in the AFTER_BLOCK_ENTITIES stage, while active and outside the helmet view.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES
                || !active()
                || HelmetView.active()) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (memory == null) {
            // Initial capacity of 262144 bytes, kept until clear() closes it.
            memory = new ByteBufferBuilder(1 << 18);
            buffers = MultiBufferSource.immediate(memory);
        }
        Vec3 camera = event.getCamera().getPosition();
        // Only static bodies are drawn here; moving ones are skipped.
        for (Body body : bodies()) {
            if (body.moving() != null) continue;
            ClientSubLevel body_ = body.sub();
            BlockPos minimum = new BlockPos(body.shape().min().x(), body.shape().min().y(), body.shape().min().z());
            BlockPos maximum = new BlockPos(body.shape().max().x(), body.shape().max().y(), body.shape().max().z());
            // Camera-relative translation, then the sub-level's render pose, then the shape's min
            // corner, so each block is later translated by its offset from that corner.
            Matrix4d pose = new Matrix4d().translation(-camera.x, -camera.y, -camera.z)
                    .mul(body_.renderPose().bakeIntoMatrix(new Matrix4d()))
                    .translate(minimum.getX(), minimum.getY(), minimum.getZ());
            PoseStack stack = new PoseStack();
            stack.mulPose(new Matrix4f(pose));
            try {
                for (BlockPos pos : CabinContentsCache.positions(body)) {
                    // Skips positions that are not kept and positions that have a highlight,
                    // meaning highlightAt returns zero or more.
                    if (!keeps(pos)
                            || settings().highlightAt(body_.getUniqueId(), pos,
                            body_.getPlot().getCenterBlock(), true) >= 0) continue;
                    BlockState state = world.getBlockState(pos);
                    // Screens, panel screens and blocks without a model shape are skipped, except
                    // LittleTiles block entities.
                    if (DrateBex.isScreen(state) || panelScreen(pos)
                            || (state.getRenderShape() != RenderShape.MODEL
                            && !LittleTilesCompat.isTiles(world.getBlockEntity(pos)))) continue;
                    stack.pushPose();
                    stack.translate(pos.getX() - minimum.getX(), pos.getY() - minimum.getY(),
                            pos.getZ() - minimum.getZ());
                    try {
                        // LittleTiles rendering is tried first; HighlightModels draws the block
                        // only when LittleTiles reports that it did not.
                        if (!LittleTilesCompat.render(world, pos, stack, buffers,
                                LevelRenderer.getLightColor(world, pos))) {
                            HighlightModels.render(world, pos, state, stack, buffers,
                                    LevelRenderer.getLightColor(world, pos));
                        }
                    } finally {
                        // Popping in finally keeps the stack balanced even if one block's render
                        // throws.
                        stack.popPose();
                    }
                }
            } finally {
                // Each body's batch is flushed before the next body is drawn.
                buffers.endBatch();
            }
        }
    }

    /**
     * Registered on the mod bus, where key mappings are registered: the restore key and the
     * partition renderer's keys.
     */
    @EventBusSubscriber(modid = "omni_display",
            value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Keys {
        @SubscribeEvent public static void register(
                RegisterKeyMappingsEvent event) {
            event.register(RESTORE);
            PartitionRenderer.registerKeys(event);
        }
    }
}
