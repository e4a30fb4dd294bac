/*
 * Keeps instrument state for each cabin in level saved data: a recorded snapshot of the blocks of
 * the cabin's vehicle, projected into three 2D views and checked against live blocks, plus up to
 * 16 bound data sources. Command op 1 calls begin, which queues the non-air chunk sections of
 * every sub-level in the cabin's family and the contraptions mounted on them. tick then runs
 * capture in slices limited by time and step count until it builds the nodes. After that, each
 * tick that has authorized viewers, inspect checks up to 4096 recorded blocks and collects the
 * results in a work grid, which replaces the shown grid after a full pass. Binding a source takes
 * two steps: offer stores a pending entry for the player and asks the client for a name, then
 * command op 4 checks that entry and stores the source.
 */
package dev.dratebex;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import dev.dratebex.region.CabinViewCoordinates;
import dev.dratebex.region.InstrumentProjection;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4d;
import org.joml.Vector3d;

/**
 * Server-owned instrument state per cabin: a recorded structure that is projected into three views and compared
 * against the live blocks, plus the data sources bound with the data reader.
 */
public final class Instruments extends SavedData {
    /**
     * Limit on recorded blocks: capture aborts once it has more cells than this and keeps the
     * previous nodes, and load drops any node that would push the record's total past it.
     */
    private static final int MAX_BLOCKS = 131072;
    /**
     * Limit on bound data sources per cabin, enforced in finishReader and again in load.
     */
    private static final int MAX_BINDINGS = 16;
    /**
     * Holds at most one pending reader offer per player, so a new offer replaces the old one; weak
     * keys let player objects that are no longer referenced drop out.
     */
    private static final Map<ServerPlayer, Pending> pending = new WeakHashMap<>();
    /**
     * The block position is kept relative to the body's plot center and later resolved against
     * that body's current center; expires is game time plus 1200 ticks.
     */
    private record Pending(ServerLevel level, UUID cabin, BlockPos anchor, UUID body, BlockPos relative, String block, String fallback, UUID token,
                           long expires) {}

    /**
     * Records keyed by cabin settings id, created on first use by record().
     */
    private final Map<UUID, Record> records = new HashMap<>();

    private static final class Record {
        List<Node> nodes = new ArrayList<>();
        List<CompoundTag> sources = new ArrayList<>();
        /**
         * Selected view, always kept in 0..2 by clamping.
         */
        int view;
        /**
         * Non-null while a recording is running; begin refuses to start another until it is
         * cleared.
         */
        Capture capture;
        /**
         * Index into all node cells laid end to end, where the next inspect slice starts.
         */
        int cursor;
        /**
         * intact, broken and unknown hold the counts from the last complete pass, and total is the
         * sum of all node lengths.
         */
        int intact;
        int broken;
        int unknown;
        int total;
        /**
         * Counters for the pass still in progress, copied into the shown counters when the pass
         * ends.
         */
        int scanIntact;
        int scanBroken;
        int scanUnknown;
        /**
         * Grids from the last finished pass, one per view, as sent to clients.
         */
        byte[][] pixels = new byte[3][InstrumentProjection.SIZE * InstrumentProjection.SIZE];
        /**
         * Grids being filled by the current pass; swapped into pixels when it completes.
         */
        byte[][] work = new byte[3][InstrumentProjection.SIZE * InstrumentProjection.SIZE];
        /**
         * True once a full pass over the current nodes has finished; reset by a new capture and
         * not saved.
         */
        boolean ready;
        /**
         * Bodies seen at capture or inspect time, kept after they leave the container so inspect
         * can tell a removed body (its blocks count as air) from one that is just not present.
         */
        final Map<UUID, SubLevel> observed = new HashMap<>();
        /**
         * packet caches the data built at packetTick; setting packetTick to Long.MIN_VALUE makes
         * the next send rebuild it.
         */
        CompoundTag packet;
        long packetTick = Long.MIN_VALUE;
        /**
         * Game time of the last periodic broadcast from tick; Long.MIN_VALUE means none yet.
         */
        long sent = Long.MIN_VALUE;
        String message = "尚未记录完整结构";
    }

    // One node per recorded body or contraption: block positions, block ids and one pixel index per projection.
    // On disk the block ids are stored as a palette plus int references.
    private static final class Node {
        UUID id;
        boolean contraption;
        /**
         * For bodies, BlockPos.asLong offsets from the plot center; for contraptions, the
         * contraption's own block positions. pixel[view][i] is cell i's grid index in that view.
         */
        long[] positions;
        String[] blocks;
        int[][] pixel;
    }

    /**
     * One captured block; model is its position in cabin model space, used only to fit the
     * projections.
     */
    private record Cell(UUID id, boolean contraption, long position, String block, Vector3d model) {}

    /**
     * One chunk section that was not all air when the capture began; it is scanned fully, 4096
     * blocks.
     */
    private record Section(SubLevel body, LevelChunk chunk, int section) {}

    /**
     * Progress of one recording: section and index walk the queued sections block by block, then
     * entity and entityIndex walk the mounted contraptions.
     */
    private static final class Capture {
        SubLevel root;
        List<Section> sections = new ArrayList<>();
        List<Cell> cells = new ArrayList<>();
        int section;
        int index;
        /**
         * Cabin heading in radians; model() turns points around Y by this angle.
         */
        double heading;
        Matrix4d inverseRoot;
        /**
         * Each body's pose is baked once in begin, so every block of a body is placed with the
         * pose it had when recording began.
         */
        final Map<UUID, Matrix4d> poses = new HashMap<>();
        List<AbstractContraptionEntity> mounted = new ArrayList<>();
        int entity;
        int entityIndex;
        /**
         * Copy of the current contraption's blocks; null means the next contraption's list must be
         * taken.
         */
        List<StructureTemplate.StructureBlockInfo> entityBlocks;
    }

    /**
     * Fetches this level's instance under a fixed key, creating it empty or reading it through
     * load when stored data exists.
     */
    private static Instruments store(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(Instruments::new, Instruments::load, null), "omni_display_instruments");
    }

    /**
     * Looks up or creates the record for the cabin in its level's store; the cast needs the cabin
     * to be in a server level.
     */
    private static Record record(CabinManager.Cabin cabin) {
        return store((ServerLevel) cabin.level).records.computeIfAbsent(cabin.settings.id, id -> new Record());
    }

    /**
     * Gates commands and picks tick viewers: the cabin must exist in the player's level, be
     * powered, and contain the player's eye.
     */
    public static boolean authorized(ServerPlayer player, CabinManager.Cabin cabin) {
        return cabin != null && cabin.level == player.serverLevel() && cabin.settings.power && RadarBridgeInside.inside(player, cabin);
    }

    // Checks whether the player's eye lies inside the cabin interior, measured in the cabin body's local coordinates.
    private static final class RadarBridgeInside {
        static boolean inside(ServerPlayer player, CabinManager.Cabin cabin) {
            ServerSubLevelContainer container = SubLevelContainer.getContainer(player.serverLevel());
            SubLevel body = CabinManager.body(cabin);
            if (container == null || body == null) return false;
            Vec3 eyePosition = player.getEyePosition();
            // Non-null when the eye's chunk belongs to some sub-level plot.
            LevelPlot plot = container.getPlot(new ChunkPos(BlockPos.containing(eyePosition)));
            Vector3d point = new Vector3d(eyePosition.x, eyePosition.y, eyePosition.z);
            if (plot != null && plot.getSubLevel() != body) {
                // The eye is inside another sub-level: go to world space, then into the cabin body.
                plot.getSubLevel().logicalPose().transformPosition(point);
                body.logicalPose().transformPositionInverse(point);
            } else point = CabinViewCoordinates.localEye(eyePosition.x, eyePosition.y, eyePosition.z, plot != null, body.logicalPose()::transformPositionInverse);
            // The local point is turned into a cabin cell and checked against the interior shape.
            return cabin.shape.interior().contains(CabinManager.cell(BlockPos.containing(point.x, point.y, point.z)));
        }
    }

    /**
     * Maps every non-removed sub-level by id, or returns an empty map when the level has no
     * container; rebuilt on each call.
     */
    private static Map<UUID, SubLevel> bodies(ServerLevel level) {
        Map<UUID, SubLevel> result = new HashMap<>();
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container != null) for (ServerSubLevel sub : container.getAllSubLevels()) if (!sub.isRemoved()) result.put(sub.getUniqueId(), sub);
        return result;
    }

    private static Set<UUID> family(ServerLevel level, SubLevel body) { return HighlightStructures.family(level, body); }

    /**
     * Shown in the action bar because the second argument is true.
     */
    private static void notice(ServerPlayer player, String text) {
        player.displayClientMessage(Component.literal(text), true);
    }

    /** Remembers the read block and asks the client to name the new data source. */
    public static void offer(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        CabinManager.Cabin cabin = CabinManager.forHighlight(player, pos);
        SubLevel body = HighlightStructures.at(level, pos);
        // The block must belong both to a cabin reachable from it and to a sub-level.
        if (cabin == null || body == null) { notice(player, "请读取与座舱相连的载具上的方块。"); return; }
        // A read with an empty config checks that the block has something readable and gives the
        // first value as the name preview.
        List<InstrumentReader.Reading> readings = InstrumentReader.read(level, pos, new CompoundTag());
        if (readings.isEmpty()) { notice(player, "此方块没有可读取的显示连接器、物品或流体数据。"); return; }
        String fallback = level.getBlockState(pos).getBlock().getName().getString() + " (" + pos.getX() + ", " + pos.getY() + ", " + pos.getZ() + ")";
        UUID token = UUID.randomUUID();
        // For example, an offer at game time 5000 is accepted until 6200; the relative position
        // and block id are checked again when the name comes back.
        pending.put(player, new Pending(level, cabin.settings.id, cabin.anchor.getBlockPos(), body.getUniqueId(), pos.subtract(body.getPlot().getCenterBlock()),
                InstrumentReader.blockId(level, pos), fallback, token, level.getGameTime() + 1200));
        CompoundTag data = new CompoundTag();
        data.putBoolean("readerNaming", true);
        data.putUUID("token", token);
        data.putString("fallback", fallback);
        data.putString("preview", readings.getFirst().value());
        PacketDistributor.sendToPlayer(player, new CabinPackets.Data(cabin.anchor.getBlockPos(), true, data));
    }

    /**
     * Ops: 0 full send, 1 start recording, 2 pick view, 3 remove source by index, 4 finish reader
     * naming. Op 4 returns before the authorization check because finishReader runs its own
     * checks.
     */
    public static void command(ServerPlayer player, InstrumentPackets.Command command) {
        if (command.op() == 4) { finishReader(player, command.data()); return; }
        CabinManager.Cabin cabin = CabinManager.find(player.serverLevel(), command.anchor());
        if (!authorized(player, cabin)) return;
        Record record = record(cabin);
        // Makes the reply send build a fresh packet instead of reusing one cached this tick.
        record.packetTick = Long.MIN_VALUE;
        switch (command.op()) {
            case 0 -> send(player, cabin, record, true);
            case 1 -> begin(player, cabin, record);
            case 2 -> {
                // For example, 5 becomes 2 and -1 becomes 0.
                record.view = Math.clamp(command.data().getInt("view"), 0, 2);
                store(player.serverLevel()).setDirty();
                send(player, cabin, record, false);
            }
            case 3 -> {
                int index = command.data().getInt("index");
                // An index out of range is ignored and nothing is sent.
                if (index >= 0 && index < record.sources.size()) {
                    record.sources.remove(index);
                    store(player.serverLevel()).setDirty();
                    send(player, cabin, record, false);
                }
            }
            default -> {}
        }
    }

    private static void finishReader(ServerPlayer player, CompoundTag data) {
        // Removed before checking, so each offer can be answered at most once even when the checks
        // below reject it.
        Pending pending = Instruments.pending.remove(player);
        // The token must match, and the player must be in the same level, within the expiry time,
        // and still holding a data reader.
        if (pending == null || !data.hasUUID("token") || !pending.token.equals(data.getUUID("token")) || pending.level != player.serverLevel()
                || pending.expires < player.serverLevel().getGameTime() || !player.getMainHandItem().is(DrateBex.DATA_READER.get())) return;
        CabinManager.Cabin cabin = CabinManager.find(player.serverLevel(), pending.anchor);
        // The cabin at the stored anchor must still have the same id.
        if (cabin == null || !pending.cabin.equals(cabin.settings.id)) return;
        SubLevel body = bodies(player.serverLevel()).get(pending.body);
        // The source body must still exist and still belong to the cabin body's family.
        if (body == null || !family(player.serverLevel(), CabinManager.body(cabin)).contains(pending.body)) return;
        BlockPos pos = body.getPlot().getCenterBlock().offset(pending.relative);
        // The block must be loaded and have the same id as when it was read.
        if (!player.serverLevel().hasChunkAt(pos) || !pending.block.equals(InstrumentReader.blockId(player.serverLevel(), pos))) return;
        Record record = record(cabin);
        String label = data.getString("name").strip();
        // A blank name falls back to block name plus coordinates.
        if (label.isBlank()) label = pending.fallback;
        // Removes control characters and the section sign, then keeps at most 80 characters.
        String safe = label.replaceAll("[\\p{Cntrl}§]", "");
        safe = safe.substring(0, Math.min(safe.length(), 80));
        CompoundTag source = new CompoundTag();
        source.putUUID("body", pending.body);
        source.putLong("position", pending.relative.asLong());
        source.putString("block", pending.block);
        source.putString("name", safe);
        // An entry for the same body and relative position is replaced in place, at the last
        // matching index, and does not count against the limit; the new entry starts with no
        // config.
        int replacement = -1;
        for (int i = 0; i < record.sources.size(); i++) {
            CompoundTag old = record.sources.get(i);
            if (old.getUUID("body").equals(pending.body) && old.getLong("position") == pending.relative.asLong()) replacement = i;
        }
        if (replacement >= 0) record.sources.set(replacement, source);
        else if (record.sources.size() < MAX_BINDINGS) record.sources.add(source); else {
            notice(player, "最多绑定16个数据来源，请先在信息屏配置中删除旧来源。");
            return;
        }
        // Clears the cached packet so the send below includes the new source.
        record.packetTick = Long.MIN_VALUE;
        store(player.serverLevel()).setDirty();
        notice(player, "已添加到右侧信息屏：" + safe);
        send(player, cabin, record, false);
    }

    private static void begin(ServerPlayer player, CabinManager.Cabin cabin, Record record) {
        // A second start while recording is running is ignored.
        if (record.capture != null) return;
        SubLevel body = CabinManager.body(cabin);
        if (body == null) { notice(player, "请在已组装载具上记录完整结构。"); return; }
        Capture capture = new Capture();
        capture.root = body;
        // model() uses this inverse to bring world points back into the root body's local space.
        capture.inverseRoot = body.logicalPose().bakeIntoMatrix(new Matrix4d()).invert();
        capture.heading = Math.toRadians(cabin.settings.heading);
        ServerLevel level = player.serverLevel();
        Set<UUID> members = family(level, body);
        // Rebuilt below with the family bodies that have at least one non-air section.
        record.observed.clear();
        for (SubLevel sub : bodies(level).values()) {
            if (!members.contains(sub.getUniqueId())) continue;
            for (PlotChunkHolder holder : sub.getPlot().getLoadedChunks()) {
                LevelChunk chunk = holder.getChunk();
                LevelChunkSection[] sections = chunk.getSections();
                // Only sections with some non-air block are queued.
                for (int index = 0; index < sections.length; index++) if (!sections[index].hasOnlyAir()) {
                    capture.sections.add(new Section(sub, chunk, index));
                    record.observed.put(sub.getUniqueId(), sub);
                    capture.poses.computeIfAbsent(sub.getUniqueId(), id -> sub.logicalPose().bakeIntoMatrix(new Matrix4d()));
                }
            }
        }
        // A contraption counts when its controller block, or its own position if it has no
        // controller, lies in a family sub-level.
        for (Entity entity : level.getAllEntities()) if (entity instanceof AbstractContraptionEntity contraption && contraption.getContraption() != null) {
            BlockPos controller = HighlightStructures.controller(entity);
            SubLevel sub = controller == null ? HighlightStructures.at(level, entity.blockPosition()) : HighlightStructures.at(level, controller);
            if (sub != null && members.contains(sub.getUniqueId())) capture.mounted.add(contraption);
        }
        // From here tick calls capture each tick until it finishes or aborts.
        record.capture = capture;
        record.message = "正在逐格记录完整结构…";
        send(player, cabin, record, false);
    }

    /**
     * Maps a world point into model space: inverse root pose, minus the root plot center, then
     * turned by heading around Y. It changes the vector passed in.
     */
    private static Vector3d model(Capture capture, Vector3d world) {
        capture.inverseRoot.transformPosition(world);
        BlockPos center = capture.root.getPlot().getCenterBlock();
        return world.sub(center.getX(), center.getY(), center.getZ()).rotateY(capture.heading);
    }

    private static void capture(ServerLevel level, Record record) {
        Capture capture = record.capture;
        // Each call runs for at most 1.5 ms and 8192 steps, shared by the section and contraption
        // loops.
        long deadline = System.nanoTime() + 1_500_000L;
        int budget = 8192;
        while (capture.section < capture.sections.size() && budget-- > 0 && System.nanoTime() < deadline) {
            Section current = capture.sections.get(capture.section);
            // A removed body aborts the whole recording; the previous nodes stay.
            if (current.body.isRemoved()) { record.capture = null; record.message = "记录中断：结构已移除，请重新记录"; return; }
            int value = capture.index++;
            // Splits the section index into coordinates, for example 273 gives x 1, z 1, y 1.
            int x = value & 15, z = value >> 4 & 15, y = value >> 8;
            BlockState state = current.chunk.getSections()[current.section].getBlockState(x, y, z);
            if (!state.isAir()) {
                BlockPos pos = new BlockPos(current.chunk.getPos().getMinBlockX() + x,
                        current.chunk.getMinBuildHeight() + current.section * 16 + y,
                        current.chunk.getPos().getMinBlockZ() + z);
                // The block center goes through the body's pose from begin into world space.
                Vector3d world = capture.poses.get(current.body.getUniqueId())
                        .transformPosition(new Vector3d(pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5));
                // Stores the position relative to the plot center, the form inspect and sources
                // resolve against the body's current center.
                capture.cells.add(new Cell(current.body.getUniqueId(), false, pos.subtract(current.body.getPlot().getCenterBlock()).asLong(),
                        BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString(), model(capture, world)));
            }
            // After the 4096th block of a section, move to the next one.
            if (capture.index == 4096) { capture.section++; capture.index = 0; }
            // Leaves record.nodes untouched, so the old recording stays in use.
            if (capture.cells.size() > MAX_BLOCKS) { record.capture = null; record.message = "结构超过131072格，保留原有记录"; return; }
        }
        // Contraptions are read only after all sections are done, possibly in later ticks.
        if (capture.section < capture.sections.size()) return;
        // Blocks of mounted contraptions, placed through the entity's current pose.
        while (capture.entity < capture.mounted.size() && budget-- > 0 && System.nanoTime() < deadline) {
            AbstractContraptionEntity mounted = capture.mounted.get(capture.entity);
            if (capture.entityBlocks == null) capture.entityBlocks = new ArrayList<>(mounted.getContraption().getBlocks().values());
            // Finishing a contraption uses one step without reading a block.
            if (capture.entityIndex >= capture.entityBlocks.size()) { capture.entity++; capture.entityIndex = 0; capture.entityBlocks = null; continue; }
            var block = capture.entityBlocks.get(capture.entityIndex++);
            if (block.state().isAir()) continue;
            // Puts the block center in the space where the entity stands; when that falls in a
            // sub-level's plot, the sub-level's pose then takes it to world space.
            Vec3 world = mounted.toGlobalVector(Vec3.atCenterOf(block.pos()), 1.0F);
            SubLevel sub = HighlightStructures.at(level, mounted.blockPosition());
            Vector3d point = new Vector3d(world.x, world.y, world.z);
            if (sub != null) sub.logicalPose().transformPosition(point);
            // Keeps the contraption's own block position, which inspect looks up directly in the
            // contraption's block map.
            capture.cells.add(new Cell(mounted.getUUID(), true, block.pos().asLong(), BuiltInRegistries.BLOCK.getKey(block.state().getBlock()).toString(),
                    model(capture, point)));
            if (capture.cells.size() > MAX_BLOCKS) { record.capture = null; record.message = "结构超过131072格，保留原有记录"; return; }
        }
        if (capture.entity < capture.mounted.size()) return;
        if (capture.cells.isEmpty()) { record.capture = null; record.message = "没有找到可记录的机身方块"; return; }
        // Bounds of all model positions, used to fit each view to the recorded shape.
        double[] min = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
        double[] max = {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        for (Cell cell : capture.cells) for (int axis = 0; axis < 3; axis++) { min[axis] = Math.min(min[axis], cell.model.get(axis)); max[axis] = Math.max(max[axis], cell.model.get(axis)); }
        Map<String, List<Cell>> groups = new LinkedHashMap<>();
        // Groups by id and flag; LinkedHashMap keeps first-seen order, which sets node order and
        // so the cell order inspect's cursor walks.
        for (Cell cell : capture.cells) groups.computeIfAbsent(cell.id + ":" + cell.contraption, key -> new ArrayList<>()).add(cell);
        List<Node> recorded = new ArrayList<>();
        for (List<Cell> group : groups.values()) {
            Node node = new Node();
            node.id = group.getFirst().id;
            node.contraption = group.getFirst().contraption;
            node.positions = new long[group.size()];
            node.blocks = new String[group.size()];
            node.pixel = new int[3][group.size()];
            for (int i = 0; i < group.size(); i++) {
                Cell cell = group.get(i);
                node.positions[i] = cell.position;
                node.blocks[i] = cell.block;
                Vector3d local = cell.model;
                // Top (x/z), side (z/-y) and front (x/-y) projections over the recorded bounds.
                node.pixel[0][i] = InstrumentProjection.pixel(local.x, local.z, min[0], max[0], min[2], max[2]);
                node.pixel[1][i] = InstrumentProjection.pixel(local.z, -local.y, min[2], max[2], -max[1], -min[1]);
                node.pixel[2][i] = InstrumentProjection.pixel(local.x, -local.y, min[0], max[0], -max[1], -min[1]);
            }
            recorded.add(node);
        }
        record.nodes = recorded;
        record.total = capture.cells.size();
        record.capture = null;
        // The old grids stay on screen with ready false until inspect finishes a full pass over
        // the new nodes.
        record.ready = false;
        record.cursor = 0;
        record.scanUnknown = 0;
        record.scanBroken = 0;
        record.scanIntact = 0;
        // A fresh work grid keeps a half-finished pass over the old nodes out of the new one.
        record.work = new byte[3][InstrumentProjection.SIZE * InstrumentProjection.SIZE];
        record.message = "完整结构已记录";
        store(level).setDirty();
    }

    /**
     * Checks one slice of at most 4096 cells, counted across all nodes in order, starting at
     * cursor.
     */
    private static void inspect(ServerLevel level, Record record, SubLevel body) {
        if (record.nodes.isEmpty()) return;
        Map<UUID, SubLevel> bodies = bodies(level);
        Set<UUID> members = family(level, body);
        for (Node node : record.nodes) if (bodies.containsKey(node.id)) record.observed.put(node.id, bodies.get(node.id));
        int start = record.cursor;
        // For example, with 10000 cells the slices are 0-4096, 4096-8192 and 8192-10000, then it
        // starts over at 0.
        int end = Math.min(record.total, start + 4096);
        int offset = 0;
        for (Node node : record.nodes) {
            // Part of this node inside the slice; for example offset 3000, length 2000 and slice
            // 4096-8192 gives i from 1096 to 2000.
            int overlapStart = Math.max(0, start - offset);
            int overlapEnd = Math.min(node.positions.length, end - offset);
            if (overlapStart < overlapEnd) {
                SubLevel live = bodies.get(node.id);
                Entity entity = node.contraption ? level.getEntity(node.id) : null;
                for (int i = overlapStart; i < overlapEnd; i++) {
                    String current = "";
                    boolean known = false;
                    if (node.contraption) {
                        if (entity instanceof AbstractContraptionEntity mounted && mounted.getContraption() != null) {
                            known = true;
                            var block = mounted.getContraption().getBlocks().get(BlockPos.of(node.positions[i]));
                            current = block == null ? "minecraft:air" : BuiltInRegistries.BLOCK.getKey(block.state().getBlock()).toString();
                        }
                    } else if (live == null && record.observed.containsKey(node.id) && record.observed.get(node.id).isRemoved()) {
                        known = true;
                        current = "minecraft:air";
                    } else if (live != null) {
                        BlockPos pos = live.getPlot().getCenterBlock().offset(BlockPos.of(node.positions[i]));
                        // An unloaded chunk makes the cell unknown.
                        known = level.hasChunkAt(pos);
                        // A body that left the cabin's family counts as air.
                        if (known) current = members.contains(node.id) ? InstrumentReader.blockId(level, pos) : "minecraft:air";
                    }
                    // 1 = intact, 2 = unknown, 3 = broken
                    int state = !known ? 2
                            : InstrumentProjection.broken(node.blocks[i], current, true)
                            ? 3 : 1;
                    if (state == 1) record.scanIntact++;
                    else if (state == 3) record.scanBroken++;
                    else record.scanUnknown++;
                    for (int view = 0; view < 3; view++)
                        InstrumentProjection.merge(record.work[view], node.pixel[view][i], state);
                }
            }
            offset += node.positions.length;
            // Nodes past the slice end are skipped.
            if (offset >= end) break;
        }
        record.cursor = end;
        // At the end of a full pass, the work grid and scan counts become the shown ones and a new
        // pass starts.
        if (record.cursor >= record.total) {
            record.pixels = record.work;
            record.work = new byte[3][InstrumentProjection.SIZE * InstrumentProjection.SIZE];
            record.intact = record.scanIntact;
            record.broken = record.scanBroken;
            record.unknown = record.scanUnknown;
            record.scanUnknown = record.scanBroken = record.scanIntact = 0;
            record.cursor = 0;
            record.ready = true;
        }
    }

    public static void tick(CabinManager.Cabin cabin) {
        // Does nothing while the cabin is moving, outside a server level, or without an id.
        // Recording advances even with no viewers.
        if (cabin.moving != null || !(cabin.level instanceof ServerLevel level) || cabin.settings.id == null) return;
        Record record = record(cabin);
        if (record.capture != null) capture(level, record);
        List<ServerPlayer> viewers = level.players().stream().filter(player -> authorized(player, cabin)).toList();
        if (viewers.isEmpty()) return;
        inspect(level, record, CabinManager.body(cabin));
        // Broadcasts at most once every 10 game ticks.
        if (level.getGameTime() - record.sent < 10 && record.sent != Long.MIN_VALUE) return;
        record.sent = level.getGameTime();
        for (ServerPlayer player : viewers) send(player, cabin, record, false);
    }

    private static void send(ServerPlayer player, CabinManager.Cabin cabin, Record record, boolean complete) {
        // Sends after the first in the same tick reuse the cached packet unless a complete send is
        // asked for.
        if (record.packetTick == player.serverLevel().getGameTime() && record.packet != null && !complete) {
            PacketDistributor.sendToPlayer(player, new CabinPackets.Data(cabin.anchor.getBlockPos(), false, record.packet));
            return;
        }
        CompoundTag data = new CompoundTag();
        data.putBoolean("instruments", true);
        data.putUUID("cabin", cabin.settings.id);
        data.putInt("view", record.view);
        data.putInt("total", record.total);
        data.putInt("intact", record.intact);
        data.putInt("broken", record.broken);
        data.putInt("unknown", record.unknown);
        data.putBoolean("ready", record.ready);
        data.putBoolean("capturing", record.capture != null);
        // While recording, the message shows the number of cells captured so far.
        data.putString("message", record.capture == null ? record.message : "正在记录：" + record.capture.cells.size() + " 格");
        for (int view = 0; view < 3; view++) data.putByteArray("grid" + view, record.pixels[view]);
        ListTag sourceList = new ListTag();
        Map<UUID, SubLevel> bodies = bodies(player.serverLevel());
        Set<UUID> members = family(player.serverLevel(), CabinManager.body(cabin));
        for (CompoundTag saved : record.sources) {
            CompoundTag line = new CompoundTag();
            line.putString("name", saved.getString("name"));
            ListTag values = new ListTag();
            SubLevel body = bodies.get(saved.getUUID("body"));
            BlockPos pos = body == null ? null : body.getPlot().getCenterBlock().offset(BlockPos.of(saved.getLong("position")));
            List<InstrumentReader.Reading> live;
            // Sources that cannot be read send one status reading with fraction -1.
            if (body == null) live = List.of(new InstrumentReader.Reading("状态", "未加载", -1.0));
            else if (!members.contains(body.getUniqueId())) live = List.of(new InstrumentReader.Reading("状态", "已脱离载具", -1.0));
            else if (!player.serverLevel().hasChunkAt(pos)) live = List.of(new InstrumentReader.Reading("状态", "未加载", -1.0));
            else if (!saved.getString("block").equals(InstrumentReader.blockId(player.serverLevel(), pos)))
                live = List.of(new InstrumentReader.Reading("状态", "来源已移除", -1.0));
            else {
                // The stored config goes to the reader and is put back into the source, so it is
                // written out with the next save.
                CompoundTag config = saved.getCompound("config");
                live = InstrumentReader.read(player.serverLevel(), pos, config);
                saved.put("config", config);
            }
            for (InstrumentReader.Reading reading : live) {
                CompoundTag value = new CompoundTag();
                value.putString("label", reading.label());
                value.putString("value", reading.value());
                value.putDouble("fraction", reading.fraction());
                values.add(value);
            }
            line.put("values", values);
            sourceList.add(line);
        }
        data.put("sources", sourceList);
        // Cached with this tick's time for the other viewers' sends.
        record.packet = data;
        record.packetTick = player.serverLevel().getGameTime();
        PacketDistributor.sendToPlayer(player, new CabinPackets.Data(cabin.anchor.getBlockPos(), complete, data));
    }

    /**
     * Rebuilds records from disk. Grids are not stored, so each loaded record shows empty grids
     * until a full inspect pass is done.
     */
    private static Instruments load(CompoundTag tag, HolderLookup.Provider provider) {
        Instruments data = new Instruments();
        for (Tag child : tag.getList("records", 10)) {
            CompoundTag item = (CompoundTag) child;
            if (!item.hasUUID("id")) continue;
            Record record = new Record();
            record.view = Math.clamp(item.getInt("view"), 0, 2);
            // Keeps at most 16 sources and skips any without a body id.
            for (Tag line : item.getList("sources", 10)) if (record.sources.size() < MAX_BINDINGS && ((CompoundTag) line).hasUUID("body"))
                record.sources.add(((CompoundTag) line).copy());
            for (Tag stored : item.getList("nodes", 10)) {
                CompoundTag entry = (CompoundTag) stored;
                if (!entry.hasUUID("id")) continue;
                Node node = new Node();
                node.id = entry.getUUID("id");
                node.contraption = entry.getBoolean("contraption");
                node.positions = entry.getLongArray("positions");
                // blocks holds palette indexes and palette holds the string ids.
                int[] palette = entry.getIntArray("blocks");
                ListTag names = entry.getList("palette", 8);
                node.blocks = new String[node.positions.length];
                node.pixel = new int[][]{entry.getIntArray("p0"), entry.getIntArray("p1"), entry.getIntArray("p2")};
                // A node is dropped if its arrays differ in length or it would push the total past
                // MAX_BLOCKS.
                if (palette.length != node.positions.length || Arrays.stream(node.pixel).anyMatch(panel -> panel.length != palette.length)
                        || record.total + palette.length > MAX_BLOCKS) continue;
                boolean ok = true;
                for (int i = 0; i < palette.length; i++) {
                    // An index outside the palette drops the whole node.
                    if (palette[i] < 0 || palette[i] >= names.size()) { ok = false; break; }
                    node.blocks[i] = names.getString(palette[i]);
                }
                if (ok) { record.nodes.add(node); record.total += palette.length; }
            }
            if (record.total > 0) record.message = "完整结构记录已载入";
            data.records.put(item.getUUID("id"), record);
        }
        return data;
    }

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag records = new ListTag();
        for (Map.Entry<UUID, Record> entry : this.records.entrySet()) {
            Record record = entry.getValue();
            // Records with no nodes and no sources are not written.
            if (record.nodes.isEmpty() && record.sources.isEmpty()) continue;
            CompoundTag item = new CompoundTag();
            item.putUUID("id", entry.getKey());
            item.putInt("view", record.view);
            ListTag lines = new ListTag();
            for (CompoundTag source : record.sources) lines.add(source.copy());
            item.put("sources", lines);
            ListTag nodes = new ListTag();
            for (Node node : record.nodes) {
                CompoundTag saved = new CompoundTag();
                saved.putUUID("id", node.id);
                saved.putBoolean("contraption", node.contraption);
                saved.putLongArray("positions", node.positions);
                LinkedHashMap<String, Integer> palette = new LinkedHashMap<>();
                int[] refs = new int[node.blocks.length];
                // Builds the palette in first-seen order, for example stone, dirt, stone gives
                // palette [stone, dirt] and refs [0, 1, 0].
                for (int i = 0; i < refs.length; i++) refs[i] = palette.computeIfAbsent(node.blocks[i], name -> palette.size());
                ListTag paletteTag = new ListTag();
                for (String block : palette.keySet()) paletteTag.add(StringTag.valueOf(block));
                saved.put("palette", paletteTag);
                saved.putIntArray("blocks", refs);
                for (int view = 0; view < 3; view++) saved.putIntArray("p" + view, node.pixel[view]);
                nodes.add(saved);
            }
            item.put("nodes", nodes);
            records.add(item);
        }
        tag.put("records", records);
        return tag;
    }
}
