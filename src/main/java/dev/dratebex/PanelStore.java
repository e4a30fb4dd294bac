/*
 * Keeps, per level, a map from block position to panel entries recording which of the six faces
 * carry a panel, which of those are painted interior, the block id the panels were attached to,
 * and cabin settings. Server levels persist the map as saved data, give each entry a Host cabin
 * entity registered with CabinManager, and push every server-side change to clients as a Sync
 * packet, which receive applies to a client-side mirror. refresh periodically revalidates entries
 * and resends all of them in small per-tick batches. The remaining methods save and restore
 * entries when blocks move (plot blueprints, moving structures and sub-level transfer), while the
 * per-thread transfer counter stops blockChanged from dropping panels during such moves.
 */
package dev.dratebex;

import com.simibubi.create.content.contraptions.StructureTransform;

import dev.dratebex.client.HologramRenderer;
import dev.dratebex.region.RepairSyncBudget;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.schematic.SubLevelSchematicSerializationContext;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Per-level store of panel surfaces attached to block faces. */
@EventBusSubscriber(modid = "omni_display")
public final class PanelStore {
    /**
     * Server levels get their Data from the level's saved-data storage, client levels get a fresh
     * unsaved Data; the entry is dropped again on level unload.
     */
    private static final Map<Level, Data> worlds = new ConcurrentHashMap<>();
    /**
     * Per-thread nesting depth of transfers; blockChanged ignores block changes while it is above
     * zero on the calling thread.
     */
    private static final ThreadLocal<Integer> transfers = ThreadLocal.withInitial(() -> 0);

    /**
     * Must be paired with endTransfer on the same thread; calls nest, so two begins need two ends
     * before blockChanged acts again.
     */
    public static void beginTransfer() {
        transfers.set(transfers.get() + 1);
    }

    public static void endTransfer() {
        int next = transfers.get() - 1;
        // Removing at zero clears this thread's slot, and a later get returns the initial 0 again.
        if (next == 0) transfers.remove();
        else transfers.set(next);
    }

    /** Drops the panels of a changed block unless a transfer is in progress. */
    public static void blockChanged(Level level, BlockPos position) {
        // Only on the server, outside a transfer, and only when some face carries a panel; the
        // whole entry goes and one panel item drops per face.
        if (!level.isClientSide && transfers.get() == 0 && mask(level, position) != 0) {
            remove(level, position, true);
        }
    }

    /**
     * One block's panels: mask has bit (1 << face 3D data value) per covered face, interior is
     * always a subset of mask, host is the live cabin entity, and received holds the last Sync tag
     * applied on a client.
     */
    public static final class Entry {
        public final BlockPos pos;
        public int mask;
        public int interior;
        String block;
        public CabinSettings settings = new CabinSettings();
        Host host;
        CompoundTag received;

        Entry(BlockPos pos) { this.pos = pos.immutable(); }

        /**
         * host and received are runtime state and are not written.
         */
        CompoundTag save(HolderLookup.Provider registries) {
            CompoundTag tag = new CompoundTag();
            tag.putLong("pos", pos.asLong());
            tag.putInt("mask", mask);
            tag.putInt("interior", interior);
            tag.putString("block", block);
            tag.put("cabin", settings.save(registries));
            return tag;
        }

        static Entry load(CompoundTag tag, HolderLookup.Provider registries) {
            Entry entry = new Entry(BlockPos.of(tag.getLong("pos")));
            // Keeps only the six face bits, and clips interior to them; e.g. stored mask 0b000101
            // with interior 0b000011 loads interior 0b000001.
            entry.mask = tag.getInt("mask") & ((1 << 6) - 1);
            entry.interior = tag.getInt("interior") & entry.mask;
            entry.block = tag.getString("block");
            entry.settings = CabinSettings.load(tag.getCompound("cabin"), registries);
            return entry;
        }
    }

    /**
     * The three tick stamps start at Long.MIN_VALUE, meaning "never run"; repairs is the queue of
     * positions still to resend in the current sync round.
     */
    private static final class Data extends SavedData {
        final Map<BlockPos, Entry> entries = new HashMap<>();
        long refreshed = Long.MIN_VALUE;
        long synced = Long.MIN_VALUE;
        final ArrayDeque<BlockPos> repairs = new ArrayDeque<>();
        long repairTick = Long.MIN_VALUE;

        static Data load(CompoundTag tag, HolderLookup.Provider registries) {
            Data data = new Data();
            for (Tag entry : tag.getList("panels", Tag.TAG_COMPOUND)) {
                Entry loaded = Entry.load((CompoundTag) entry, registries);
                // Entries without any face are discarded on load.
                if (loaded.mask != 0) data.entries.put(loaded.pos, loaded);
            }
            return data;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            ListTag list = new ListTag();
            for (Entry entry : entries.values()) list.add(entry.save(registries));
            tag.put("panels", list);
            return tag;
        }
    }

    /**
     * The saved-data name equals PanelBlueprint.KEY, so level storage and plot blueprints use the
     * same key.
     */
    private static Data data(Level level) {
        return worlds.computeIfAbsent(level, w -> w instanceof ServerLevel server
                ? server.getDataStorage().computeIfAbsent(new SavedData.Factory<>(Data::new, Data::load, null), "omni_display_panels")
                : new Data());
    }

    /**
     * A read-only view over the live HashMap, not a copy, so callers must not add or remove panels
     * while iterating it.
     */
    public static Collection<Entry> entries(Level level) { return Collections.unmodifiableCollection(data(level).entries.values()); }

    /**
     * Returns 0 for a null level or when no entry exists, which callers use as "no panels here".
     */
    public static int mask(Level level, BlockPos position) {
        if (level == null) return 0;
        Entry entry = data(level).entries.get(position);
        return entry == null ? 0 : entry.mask;
    }

    public static int interiorMask(Level level, BlockPos position) {
        if (level == null) return 0;
        Entry entry = data(level).entries.get(position);
        return entry == null ? 0 : entry.interior;
    }

    /**
     * Null both when there is no entry and when the entry has no host, e.g. after refresh retired
     * it in an unloaded chunk.
     */
    public static CabinEntity hostAt(Level level, BlockPos position) {
        Entry entry = data(level).entries.get(position);
        return entry == null ? null : entry.host;
    }

    /**
     * Scans every entry of the level, so cost grows with the total panel count, not the chunk's.
     */
    public static List<CabinEntity> hosts(Level level, ChunkPos chunk) {
        List<CabinEntity> result = new ArrayList<>();
        for (Entry entry : entries(level)) {
            if (entry.host != null && new ChunkPos(entry.pos).equals(chunk)) result.add(entry.host);
        }
        return result;
    }

    /**
     * Idempotent; only server hosts are registered with CabinManager, client hosts just carry
     * settings.
     */
    private static void host(Level level, Entry entry) {
        if (entry.host == null) {
            entry.host = new Host(level, entry);
            if (!level.isClientSide) CabinManager.add(entry.host);
        }
    }

    /**
     * Clearing the field lets host create a fresh entity later.
     */
    private static void retire(Entry entry) {
        if (entry.host != null) {
            entry.host.setRemoved();
            entry.host = null;
        }
    }

    /**
     * Called per tick on the server and works in three phases: validation every 20 ticks, queuing
     * all positions for resend every 100 ticks, and sending one budgeted batch per tick. A time
     * earlier than the stamp (game time went back) forces a run; e.g. refreshed 100 skips at 119
     * and runs at 120.
     */
    public static void refresh(Level level) {
        if (level.isClientSide) return;
        Data data = data(level);
        long time = level.getGameTime();
        if (data.refreshed == Long.MIN_VALUE || time < data.refreshed || time - data.refreshed >= 20) {
            data.refreshed = time;
            // Iterates a copy because remove deletes from the map during the loop.
            for (var entry : new ArrayList<>(data.entries.values())) {
                if (!level.hasChunkAt(entry.pos)) {
                    // Unloaded entries only lose their host and stay stored; an entry whose block
                    // id no longer matches is removed and its panels dropped.
                    retire(entry);
                } else {
                    ResourceLocation block = BuiltInRegistries.BLOCK.getKey(level.getBlockState(entry.pos).getBlock());
                    if (!block.toString().equals(entry.block)) remove(level, entry.pos, true);
                    else host(level, entry);
                }
            }
        }
        if (data.synced == Long.MIN_VALUE || time < data.synced || time - data.synced >= 100) {
            data.synced = time;
            // Leftover positions from the last round are discarded, so every entry is queued once
            // per 100 ticks.
            data.repairs.clear();
            data.repairs.addAll(data.entries.keySet());
        }
        // Guards against a second call in the same tick spending the budget twice.
        if (data.repairTick == time) return;
        data.repairTick = time;
        // The budget depends on the entry count; positions whose entry is gone or has no host are
        // consumed without sending.
        int count = RepairSyncBudget.perTick(data.entries.size());
        for (int i = 0; i < count && !data.repairs.isEmpty(); i++) {
            Entry entry = data.entries.get(data.repairs.removeFirst());
            if (entry != null && entry.host != null) {
                PacketDistributor.sendToPlayersInDimension((ServerLevel) level, new Sync(entry.save(level.registryAccess())));
            }
        }
    }

    /** Adds a panel surface to one face of an existing block. */
    public static boolean attach(Level level, BlockPos position, Direction face) {
        BlockState state = level.getBlockState(position);
        if (state.isAir() || DrateBex.isScreen(state)) return false;
        // E.g. a face with 3D data value 2 gives bit 4.
        int bit = 1 << face.get3DDataValue();
        Data data = data(level);
        Entry entry = data.entries.get(position);
        if (entry != null && (entry.mask & bit) != 0) return false;
        if (entry == null) {
            entry = new Entry(position);
            entry.block = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
            data.entries.put(entry.pos, entry);
        }
        entry.mask |= bit;
        host(level, entry);
        changed(level, entry);
        CabinManager.rebuild(level);
        return true;
    }

    /**
     * Clears one face bit and trims interior to match; when the last face goes the entry is
     * deleted and retired, and the Sync still goes out with mask 0 so clients delete it too.
     */
    public static boolean detach(Level level, BlockPos position, Direction face, boolean drop) {
        Entry entry = data(level).entries.get(position);
        int bit = 1 << face.get3DDataValue();
        if (entry == null || (entry.mask & bit) == 0) return false;
        // CabinManager is told before the mask changes.
        CabinManager.broken(level, position);
        entry.mask &= ~bit;
        entry.interior &= entry.mask;
        if (entry.mask == 0) {
            data(level).entries.remove(position);
            retire(entry);
        }
        changed(level, entry);
        if (drop) Block.popResource(level, position, new net.minecraft.world.item.ItemStack(DrateBex.PANEL_ITEM.get()));
        CabinManager.rebuild(level);
        return true;
    }

    /**
     * Removes the whole entry; the face count is taken before the mask is zeroed, e.g. mask
     * 0b100011 drops three items.
     */
    private static void remove(Level level, BlockPos position, boolean drop) {
        Entry entry = data(level).entries.remove(position);
        if (entry == null) return;
        CabinManager.broken(level, position);
        retire(entry);
        int panels = Integer.bitCount(entry.mask);
        entry.interior = 0;
        // Zeroing before changed makes the Sync tag carry mask 0, which receive treats as
        // deletion.
        entry.mask = 0;
        changed(level, entry);
        if (drop) Block.popResource(level, position, new net.minecraft.world.item.ItemStack(DrateBex.PANEL_ITEM.get(), panels));
    }

    /**
     * Interior is clipped to existing faces, and nothing is saved or sent when the clipped value
     * equals the current one.
     */
    public static void paint(Level level, BlockPos position, int interiorMask) {
        Entry entry = data(level).entries.get(position);
        if (entry != null && entry.interior != (interiorMask & entry.mask)) {
            entry.interior = interiorMask & entry.mask;
            changed(level, entry);
        }
    }

    private static void changed(Level level, Entry entry) { changed(level, entry, true); }

    /**
     * topologyChanged is false only from Host.apply when manualFaces did not change; lighting and
     * the dirty flag are always updated, and only server levels send Sync.
     */
    private static void changed(Level level, Entry entry, boolean topologyChanged) {
        if (topologyChanged) ScreenTopologyCache.invalidate(level);
        CabinLighting.panel(level, entry.pos, entry.interior);
        CabinLighting.power(level, entry.pos, entry.settings.power);
        data(level).setDirty();
        if (level instanceof ServerLevel) PacketDistributor.sendToPlayersInDimension((ServerLevel) level, new Sync(entry.save(level.registryAccess())));
    }

    public static void register(PayloadRegistrar registrar) {
        // enqueueWork moves receive onto the game thread, using the receiving player's current
        // level.
        registrar.playToClient(Sync.TYPE, Sync.CODEC, (payload, context) -> context.enqueueWork(() -> receive(context.player().level(), payload.tag)));
    }

    /** Saves the plot's panels, relative to the plot origin, into the blueprint tag. */
    public static void savePlot(ServerLevelPlot plot, CompoundTag panels) {
        ServerLevel level = plot.getSubLevel().getLevel();
        ChunkPos origin = plot.toGlobal(new ChunkPos(0, 0));
        BlockPos base = new BlockPos(origin.getMinBlockX(), level.getMinBuildHeight(), origin.getMinBlockZ());
        ListTag list = new ListTag();
        for (Entry entry : entries(level)) {
            if (plot.contains(new ChunkPos(entry.pos)) && level.hasChunkAt(entry.pos)
                    && BuiltInRegistries.BLOCK.getKey(level.getBlockState(entry.pos).getBlock()).toString().equals(entry.block)) {
                list.add(PanelBlueprint.map(entry.save(level.registryAccess()), position -> position.subtract(base)));
            }
        }
        CompoundTag wrapper = new CompoundTag();
        wrapper.putInt("version", 1);
        wrapper.putInt("section_min", PanelBlueprint.minimumSection(panels));
        wrapper.put("entries", list);
        panels.put(PanelBlueprint.KEY, wrapper);
    }

    /** Restores panels saved by {@link #savePlot} into the plot. */
    public static void loadPlot(ServerLevelPlot plot, CompoundTag panels) {
        if (!panels.contains(PanelBlueprint.KEY, Tag.TAG_COMPOUND)) return;
        CompoundTag wrapper = panels.getCompound(PanelBlueprint.KEY);
        if (wrapper.getInt("version") != 1) return;
        ServerLevel level = plot.getSubLevel().getLevel();
        ChunkPos origin = plot.toGlobal(new ChunkPos(0, 0));
        BlockPos base = new BlockPos(origin.getMinBlockX(),
                PanelBlueprint.restoredYBase(panels, level.getMinBuildHeight()), origin.getMinBlockZ());
        // A non-null schematic serialization context means this load is a copy, and then the copy
        // loads without the source's id, wave and click state and fault origin, with faultEvent -1
        // and waveBase equal to its power flag.
        boolean cloned = SubLevelSchematicSerializationContext.getCurrentContext() != null;
        for (Tag value : wrapper.getList("entries", Tag.TAG_COMPOUND)) {
            CompoundTag stored = PanelBlueprint.map((CompoundTag) value, position -> position.offset(base));
            if (cloned) {
                CompoundTag cabinTag = stored.getCompound("cabin");
                cabinTag.remove("id");
                cabinTag.remove("waveTimes");
                cabinTag.remove("waveTargets");
                cabinTag.remove("clickOrigins");
                cabinTag.remove("faultOrigin");
                cabinTag.putInt("faultEvent", -1);
                cabinTag.putBoolean("waveBase", cabinTag.getBoolean("power"));
            }
            Entry entry = Entry.load(stored, level.registryAccess());
            // Entries with no faces, outside the plot, in unloaded chunks or on a different block
            // are skipped.
            if (entry.mask == 0 || !plot.contains(new ChunkPos(entry.pos)) || !level.hasChunkAt(entry.pos)) continue;
            ResourceLocation block = BuiltInRegistries.BLOCK.getKey(level.getBlockState(entry.pos).getBlock());
            if (!block.toString().equals(entry.block)) continue;
            var replaced = data(level).entries.put(entry.pos, entry);
            // A replaced entry's host is retired so only one host exists per position.
            if (replaced != null) retire(replaced);
            host(level, entry);
            changed(level, entry);
        }
    }

    /**
     * Client side of Sync. A tag equal to the last one applied only makes sure a host exists;
     * otherwise lighting is updated, and the topology cache and hologram are invalidated only for
     * a new non-empty entry or a change in mask, interior, block or manualFaces. Mask 0 deletes
     * the entry.
     */
    private static void receive(Level level, CompoundTag tag) {
        Data data = data(level);
        BlockPos position = BlockPos.of(tag.getLong("pos"));
        Entry entry = data.entries.get(position);
        if (entry != null && tag.equals(entry.received)) {
            host(level, entry);
            return;
        }
        Entry incoming = Entry.load(tag, level.registryAccess());
        CabinLighting.panel(level, incoming.pos, incoming.interior);
        CabinLighting.power(level, incoming.pos, incoming.settings.power);
        boolean visibleChange = entry == null
                ? incoming.mask != 0
                : entry.mask != incoming.mask || entry.interior != incoming.interior
                || !Objects.equals(entry.block, incoming.block)
                || entry.settings.manualFaces != incoming.settings.manualFaces;
        if (visibleChange) {
            ScreenTopologyCache.invalidate(level);
            if (level.isClientSide) HologramRenderer.changed(level, incoming.pos);
        }
        if (incoming.mask == 0) {
            if (entry != null) retire(entry);
            data.entries.remove(incoming.pos);
            return;
        }
        // An existing entry is updated in place so its host keeps the same Entry, and the host's
        // settings are repointed to the new object.
        if (entry == null) data.entries.put((entry = incoming).pos, entry);
        else {
            entry.mask = incoming.mask;
            entry.interior = incoming.interior;
            entry.block = incoming.block;
            entry.settings = incoming.settings;
            if (entry.host != null) entry.host.settings = entry.settings;
        }
        // A copy is stored so later resends of an identical tag take the early return above.
        entry.received = tag.copy();
        host(level, entry);
    }

    /**
     * When a player starts watching a chunk, each entry in it is sent to that player only; this
     * scans all entries of the level.
     */
    @SubscribeEvent
    public static void watch(ChunkWatchEvent.Watch event) {
        for (Entry entry : entries(event.getLevel())) {
            if (new ChunkPos(entry.pos).equals(event.getPos())) {
                PacketDistributor.sendToPlayer(event.getPlayer(), new Sync(entry.save(event.getLevel().registryAccess())));
            }
        }
    }

    /**
     * Drops the level's cached Data and retires every host; saved server data stays in level
     * storage.
     */
    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof Level level) {
            Data data = worlds.remove(level);
            if (data != null) for (Entry entry : data.entries.values()) retire(entry);
        }
    }

    /** Saves a panel entry for movement, with its origin stored relative to the block. */
    public static CompoundTag movingData(Level level, BlockPos position) {
        Entry entry = data(level).entries.get(position);
        if (entry == null) return null;
        CompoundTag tag = entry.save(level.registryAccess());
        if (entry.settings.origin != null) tag.putLong("originOffset", entry.settings.origin.subtract(position).asLong());
        return tag;
    }

    /**
     * Like remove but without item drops or a CabinManager.broken call; clients still receive a
     * deletion Sync.
     */
    public static void extractMoving(Level level, BlockPos position) {
        Entry entry = data(level).entries.remove(position);
        if (entry != null) {
            retire(entry);
            entry.interior = 0;
            entry.mask = 0;
            changed(level, entry);
        }
    }

    /**
     * Does nothing if the target is air. The block id is taken from the block now at local,
     * positions in the tag are mapped through the transform, and each face bit is moved to the bit
     * of its rotated face.
     */
    public static void restoreMoving(Level level, BlockPos local, BlockPos original, CompoundTag transformed, StructureTransform transform) {
        if (level.getBlockState(local).isAir()) return;
        Entry entry = new Entry(local);
        entry.block = BuiltInRegistries.BLOCK.getKey(level.getBlockState(local).getBlock()).toString();
        entry.settings = CabinSettings.load(PanelBlueprint.map(transformed, transform::apply).getCompound("cabin"), level.registryAccess());
        for (Direction direction : Direction.values()) {
            int oldBit = 1 << direction.get3DDataValue();
            int newBit = 1 << transform.rotateFacing(direction).get3DDataValue();
            if ((transformed.getInt("mask") & oldBit) != 0) entry.mask |= newBit;
            if ((transformed.getInt("interior") & oldBit) != 0) entry.interior |= newBit;
        }
        // The origin is rebuilt from the original position plus the saved offset and then
        // transformed, replacing the origin mapped from the tag.
        if (transformed.contains("originOffset"))
            entry.settings.origin = transform.apply(original.offset(BlockPos.of(transformed.getLong("originOffset"))));
        Entry replaced = data(level).entries.put(local, entry);
        if (replaced != null) retire(replaced);
        host(level, entry);
        changed(level, entry);
    }

    /** Saves the entries found at the given positions. */
    public static List<CompoundTag> capture(ServerLevel level, Iterable<BlockPos> positions) {
        List<CompoundTag> captured = new ArrayList<>();
        Data data = data(level);
        for (BlockPos position : positions) {
            Entry entry = data.entries.get(position);
            if (entry != null) captured.add(entry.save(level.registryAccess()));
        }
        return captured;
    }

    /** Removes every captured record from the source before inserting any moved record. */
    public static void transfer(ServerLevel source, SubLevelAssemblyHelper.AssemblyTransform transform, List<CompoundTag> captured) {
        for (CompoundTag tag : captured) {
            Entry old = data(source).entries.remove(BlockPos.of(tag.getLong("pos")));
            if (old != null) {
                retire(old);
                old.interior = 0;
                old.mask = 0;
                changed(source, old);
            }
        }
        ServerLevel destination = transform.getLevel();
        for (CompoundTag tag : captured) {
            // Records are reloaded with the destination's registries; faces are rotated by the
            // transform's rotation and the cabin origin is moved with the block.
            Entry source_entry = Entry.load(tag, destination.registryAccess());
            Entry entry = new Entry(transform.apply(source_entry.pos));
            entry.block = source_entry.block;
            entry.settings = source_entry.settings;
            for (Direction face : Direction.values()) {
                int oldBit = 1 << face.get3DDataValue();
                int newBit = 1 << transform.getRotation().rotate(face).get3DDataValue();
                if ((source_entry.mask & oldBit) != 0) entry.mask |= newBit;
                if ((source_entry.interior & oldBit) != 0) entry.interior |= newBit;
            }
            if (entry.settings.origin != null) entry.settings.origin = transform.apply(entry.settings.origin);
            data(destination).entries.put(entry.pos, entry);
            host(destination, entry);
            changed(destination, entry);
        }
    }

    /** Cabin entity hosting the settings of one panel entry. */
    private static final class Host extends CabinEntity {
        final Entry entry;

        Host(Level level, Entry entry) {
            // Placed at the entry's position with the display block's default state, and given the
            // level directly.
            super(entry.pos, DrateBex.DISPLAY.get().defaultBlockState());
            this.entry = entry;
            setLevel(level);
            this.settings = entry.settings;
        }

        @Override
        public void apply(CabinSettings next) {
            // Applies only when the current id is null, the ids differ or the revision differs; a
            // copy of next is stored, and topology is invalidated only when manualFaces changes.
            if (settings.id == null || !settings.id.equals(next.id) || settings.revision != next.revision) {
                boolean topologyChanged = settings.manualFaces != next.manualFaces;
                settings = next.copy();
                entry.settings = settings;
                changed(level, entry, topologyChanged);
            }
        }
    }

    /**
     * Carries one saved Entry tag; a tag with mask 0 tells clients to delete the entry at its
     * position.
     */
    public record Sync(CompoundTag tag) implements CustomPacketPayload {
        public static final Type<Sync> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("omni_display", "panel_surface"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Sync> CODEC = StreamCodec.composite(
                ByteBufCodecs.COMPOUND_TAG, Sync::tag, Sync::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
