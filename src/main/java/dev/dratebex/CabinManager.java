/*
 * Keeps a per-level server registry of cabins built from display host entities. Hosts register
 * through add and remove, and rebuild groups them into cabins by scanning the screen wall topology
 * from each host not yet covered. It reuses earlier Cabin objects matched by anchor or settings
 * id, so settings, receivers and door locks carry over. The level tick runs rebuild once 20 game
 * ticks have passed since the last one, and turns drained redstone link pulses into door, power
 * and mouse-lock changes. Right-click events, the action packet handler and broken all feed player
 * input into the same cabins, and changes end in publish, which stamps a new revision and pushes
 * settings to member hosts.
 */
package dev.dratebex;

import com.simibubi.create.Create;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;

import dev.dratebex.region.DoorPulseQueue;
import dev.dratebex.region.Enclosure;
import dev.dratebex.region.GroupedCabin;
import dev.dratebex.region.PulseLatch;
import dev.dratebex.region.RenderRules;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.joml.Vector3d;

/**
 * Server-side cabin registry, rebuilt from the display host entities.
 */
@EventBusSubscriber(modid = "omni_display")
public final class CabinManager {
    /** Last cabin-light setting seen per level. */
    private static final Map<Level, Integer> LIGHTING = new IdentityHashMap<>();
    /**
     * Per-level state keyed by identity. It is created lazily by add or rebuild. Level unload
     * drops it and stops the receivers of its cabins.
     */
    private static final Map<Level, State> WORLDS = new IdentityHashMap<>();

    /**
     * Re-check block light at every live host and at every screen wall cell of
     * the stationary cabins of this level.
     */
    public static void refreshLighting(Level level) {
        // A level that never registered a host or ran a rebuild has nothing to relight.
        State state = WORLDS.get(level);
        if (state == null) {
            return;
        }
        // Only hosts that are not removed and whose chunk is loaded get a light check.
        for (CabinEntity host : state.hosts) {
            if (!host.isRemoved() && level.hasChunkAt(host.getBlockPos())) {
                level.getChunkSource().getLightEngine().checkBlock(host.getBlockPos());
            }
        }
        for (Cabin cabin : state.cabins) {
            // Only stationary cabins are relit here; moving cabins are skipped, as they are in
            // find and locks.
            if (cabin.moving != null) {
                continue;
            }
            for (Enclosure.Cell cell : cabin.shape.walls()) {
                BlockPos pos = new BlockPos(cell.x(), cell.y(), cell.z());
                // Wall cells that are not screen blocks, such as doors and trapdoors, are not
                // relit, and neither are cells in unloaded chunks.
                if (!level.hasChunkAt(pos) || !DrateBex.isScreen(level.getBlockState(pos))) {
                    continue;
                }
                level.getChunkSource().getLightEngine().checkBlock(pos);
            }
        }
    }

    /**
     * Mutable per-level state. It holds the registered hosts in an identity set, the current cabin
     * list (which each rebuild replaces wholesale) and the game time of the last rebuild.
     */
    private static class State {
        Set<CabinEntity> hosts = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
        List<Cabin> cabins = new ArrayList<>();
        /**
         * Starting at -100 makes the tick's elapsed-time check reach 20 at once, so a state
         * created by add is rebuilt on the first server tick of its level.
         */
        long scanned = -100L;
    }

    /**
     * Registers the host in its level's state, creating that state on first use. No cabin forms
     * until the next rebuild.
     */
    public static void add(CabinEntity host) {
        WORLDS.computeIfAbsent(host.getLevel(), ignored -> new State()).hosts.add(host);
    }

    public static void remove(CabinEntity host) {
        // Only server-side states are touched. The host leaves cabin member lists when a later
        // rebuild or canRepair filters removed hosts out.
        if (host.getLevel() != null && !host.getLevel().isClientSide) {
            State state = WORLDS.get(host.getLevel());
            if (state != null) {
                state.hosts.remove(host);
            }
        }
    }

    /**
     * Turns a block position into the cell key that Enclosure.Result wall and interior sets are
     * compared against.
     */
    public static Enclosure.Cell cell(BlockPos pos) {
        return new Enclosure.Cell(pos.getX(), pos.getY(), pos.getZ());
    }

    /** Runtime view of one cabin: its hosts, shape, settings and redstone receivers. */
    public static final class Cabin {
        /**
         * Level whose blocks the cabin reads and writes for door locks, toggles and scans.
         */
        final Level level;
        /**
         * Live member host used as the receivers' link location and as the reference position for
         * body and localEye. Rebuild, canRepair and broken replace it with a member when it is
         * removed.
         */
        CabinEntity anchor;
        /**
         * Hosts whose block position is a wall cell of the shape. Rebuild, canRepair and broken
         * reassign it.
         */
        List<CabinEntity> members;
        public Enclosure.Result shape;
        public CabinSettings settings;
        /**
         * Redstone link receivers for power, mouse lock and doors. Each is null when its channel
         * has no frequency, when the cabin is moving, or after stop.
         */
        Receiver receiver, mouseReceiver, doorReceiver;
        /**
         * Set by broken and by ghost restoration. A damaged cabin that canRepair rejects is
         * carried unchanged into the next cabin list.
         */
        boolean damaged;
        /** Pending door toggles of this cabin, one per received pulse. */
        final DoorPulseQueue doorQueue = new DoorPulseQueue();

        /** Last locked state written to this cabin's wall doors, or null for "never". */
        Boolean doorsLocked;
        /** Present while this cabin follows a moving contraption. */
        AbstractContraptionEntity moving;

        /**
         * Members are left null. Rebuild's callers here assign them right after construction.
         */
        Cabin(Level level, CabinEntity anchor, Enclosure.Result shape,
              CabinSettings settings) {
            this.level = level; this.anchor = anchor; this.shape = shape; this.settings = settings;
        }

        /**
         * The new revision is strictly greater than the old one and at least the wall-clock
         * milliseconds, so rebuild's revision comparison prefers the latest publish. With revision
         * 1000 and clock 900 it becomes 1001; with revision 5 and clock 900 it becomes 900.
         */
        void publish() {
            settings.revision = Math.max(settings.revision + 1L, System.currentTimeMillis());
            // Each live member host receives the settings; removed hosts are skipped.
            for (CabinEntity host : members) if (!host.isRemoved()) host.apply(settings);
            // Doors stay locked while the cabin is powered or its settings are animating at the
            // current game time.
            locks(settings.power || settings.animating(level.getGameTime()));
        }

        /**
         * Lock or unlock every Omni wall door and trapdoor. On unlock the block is
         * sent a neighbour update so it picks up its current redstone input.
         */
        void locks(boolean locked) {
            // Moving cabins never touch wall doors, and their doorsLocked stays as it was.
            if (moving != null) return;
            // RenderRules.locks maps the requested state through the experimental setting, so the
            // value written may differ from the argument.
            boolean next = RenderRules.locks(RenderConfig.experimental(), locked);
            // To force a rewrite, callers set doorsLocked to null first, as toggleDoors, the click
            // handler and renderModeChanged do.
            if (doorsLocked != null && doorsLocked == next) return; // already written
            doorsLocked = next;
            for (Enclosure.Cell cell : shape.walls()) {
                BlockPos pos = new BlockPos(cell.x(), cell.y(), cell.z());
                BlockState state = level.getBlockState(pos);
                // Only blocks whose LOCKED value differs are rewritten. Flag 2 sends the new state
                // to clients without neighbour updates.
                if (DrateBex.isDoor(state)
                        && state.getValue(CockpitDoor.LOCKED) != next) {
                    level.setBlock(pos, state.setValue(CockpitDoor.LOCKED, next), 2);
                    // After unlocking, a synthetic neighbour change from the block itself makes
                    // the door re-read its redstone input, using the state just written.
                    if (!next) {
                        ((CockpitDoor) state.getBlock()).neighborChanged(
                                level.getBlockState(pos), level, pos, Blocks.AIR, pos, false);
                    }
                }
                // Trapdoors are locked through the same CockpitDoor.LOCKED property and get the
                // same unlock update.
                if (state.is(DrateBex.TRAPDOOR.get())
                        && state.getValue(CockpitDoor.LOCKED) != next) {
                    level.setBlock(pos, state.setValue(CockpitDoor.LOCKED, next), 2);
                    if (!next) {
                        ((CockpitTrapdoor) DrateBex.TRAPDOOR.get()).neighborChanged(
                                level.getBlockState(pos), level, pos, Blocks.AIR, pos, false);
                    }
                }
            }
        }

        /**
         * Each receiver is disarmed and marked dead so isAlive reports false. It is then detached
         * from Create's link network and cleared, so a later radio starts with none.
         */
        void stop() {
            if (doorReceiver != null) {
                doorReceiver.latch.stop(); doorReceiver.alive = false;
                Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, doorReceiver);
                doorReceiver = null;
            }
            if (receiver != null) {
                receiver.latch.stop(); receiver.alive = false;
                Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, receiver);
                receiver = null;
            }

            if (mouseReceiver != null) {
                mouseReceiver.latch.stop(); mouseReceiver.alive = false;
                Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, mouseReceiver);
                mouseReceiver = null;
            }
        }

        /**
         * Old receivers are always torn down first. Each Receiver reads its frequency pair once at
         * construction, so new frequencies or a new anchor need new receivers.
         */
        void radio() {
            stop();
            // Moving cabins listen to no redstone links.
            if (moving != null)
                return;
            // A door receiver is made when either door frequency item is set.
            if (!settings.doorFirst.isEmpty() || !settings.doorSecond.isEmpty()) {
                doorReceiver = new Receiver(this, 2);
                Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, doorReceiver);
                doorReceiver.latch.arm();
            }
            if (settings.hasPowerSignal()) {
                receiver = new Receiver(this, false);
                Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, receiver);
                receiver.latch.arm();
            }
            if (settings.hasMouseSignal()) {
                mouseReceiver = new Receiver(this, true);
                Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, mouseReceiver);
                mouseReceiver.latch.arm();
            }
        }
    }

    /**
     * Receive-only Create redstone link endpoint. It feeds every strength the network reports into
     * a PulseLatch that the level tick drains. Its location follows the cabin's current anchor.
     */
    private static final class Receiver implements IRedstoneLinkable {
        final Cabin cabin;
        final Couple<RedstoneLinkNetworkHandler.Frequency> key;
        final PulseLatch latch = new PulseLatch();
        boolean alive = true;

        /**
         * The boolean form maps mouse to channel 1 and power to channel 0.
         */
        Receiver(Cabin cabin, boolean mouse) { this(cabin, mouse ? 1 : 0); }
        /** Channel 0 is power, 1 is mouse lock, 2 is the doors. */
        Receiver(Cabin cabin, int channel) {
            this.cabin = cabin;
            // The frequency pair comes from the settings of the chosen channel. Later item changes
            // need radio to build a new receiver.
            this.key = Couple.create(
                RedstoneLinkNetworkHandler.Frequency.of(channel == 2
                        ? cabin.settings.doorFirst : channel == 1 ? cabin.settings.mouseFirst
                        : cabin.settings.first),
                RedstoneLinkNetworkHandler.Frequency.of(channel == 2 ? cabin.settings.doorSecond
                        : channel == 1 ? cabin.settings.mouseSecond : cabin.settings.second));
        }
        @Override public int getTransmittedStrength() { return 0; } // receive only
        /**
         * Create's handler pushes strengths here. The tick uses the latch's drain result as a
         * pulse count.
         */
        @Override public void setReceivedStrength(int power) { latch.sample(power); }
        @Override public boolean isListening() { return true; }
        /**
         * Reports false after stop, or once the anchor host is removed.
         */
        @Override public boolean isAlive() { return alive && !cabin.anchor.isRemoved(); }
        @Override public Couple<RedstoneLinkNetworkHandler.Frequency> getNetworkKey() {
            return key;
        }
        @Override public BlockPos getLocation() { return cabin.anchor.getBlockPos(); }
    }

    /** Force a cabin/registry sync without waiting for the 20-tick heartbeat. */
    public static void rebuild(Level level) {
        // Stamping scanned first resets the 20-tick heartbeat, including when rebuild is called
        // from a click, a tool or a packet.
        State state = WORLDS.computeIfAbsent(level, ignored -> new State());
        state.scanned = level.getGameTime();
        PanelStore.refresh(level);
        // Collect the hosts, group them by wall topology, and attach settings by
        // stable ID. A damaged cabin keeps its last-known shape.
        state.hosts.removeIf(h -> h.isRemoved() || h.getLevel() != level);
        // Removed hosts and hosts now in another level were pruned above. The rest are sorted by
        // block position, so seed order, and with it the anchor of a new cabin, is the same on
        // every pass.
        ArrayList<CabinEntity> hosts = new ArrayList<>(state.hosts);
        hosts.sort(Comparator.comparing(BlockEntity::getBlockPos));
        // Positions claimed by a cabin in this pass. A host inside one is not scanned again as a
        // seed.
        Set<BlockPos> covered = new HashSet<>();
        // Identity set of old cabins carried into the new list. Every old cabin not in it is
        // stopped and unlocked at the end.
        Set<Cabin> retained = Collections.newSetFromMap(new IdentityHashMap<>());
        List<Cabin> next = new ArrayList<>();
        // Settings ids already used in this pass. A later cabin with a duplicate id gets a fresh
        // random id.
        Set<UUID> seenIds = new HashSet<>();
        // Ghost cabins restored in this pass. They are reported as faults only after the new list
        // is installed.
        List<Cabin> losses = new ArrayList<>();

        // Damaged cabins that cannot be repaired yet are kept as they are.
        for (Cabin cabin : state.cabins) {
            // Undamaged cabins and memberless cabins skip this step. canRepair runs only for
            // damaged cabins with members, and prunes and re-anchors them as it checks. A cabin
            // passed over here may still be matched and repaired by the seed loop.
            if (!cabin.damaged || cabin.members.isEmpty() || canRepair(cabin)) {
                continue;
            }
            retained.add(cabin);
            next.add(cabin);
            // Reserving the id makes any rebuilt cabin that shares it take a new id.
            seenIds.add(cabin.settings.id);
            // Claiming its walls stops hosts standing on the kept cabin from seeding a new scan.
            for (Enclosure.Cell cell : cabin.shape.walls())
                covered.add(new BlockPos(cell.x(), cell.y(), cell.z()));
        }

        for (CabinEntity seed : hosts) {
            // A host already inside a cabin found earlier in this pass is not a new seed.
            if (covered.contains(seed.getBlockPos())) continue;
            try {
                // An IllegalArgumentException from the scan or from the steps below sends this
                // seed to the catch block.
                Enclosure.Result shape = ScreenTopologyCache.scan(level, seed.getBlockPos());
                for (Enclosure.Cell cell : shape.walls())
                    covered.add(new BlockPos(cell.x(), cell.y(), cell.z()));
                // Members are all registered hosts whose position is a wall cell of the scanned
                // shape.
                List<CabinEntity> members = hosts.stream().filter(h -> shape.walls()
                        .contains(cell(h.getBlockPos()))).toList();
                // Match a previous cabin by its anchor, or by a settings id shared
                // with one of the members.
                Cabin existing = state.cabins.stream()
                        .filter(c -> c.moving == null && !retained.contains(c)
                                && (members.contains(c.anchor) || members.stream().anyMatch(h ->
                                c.settings.id != null && c.settings.id.equals(h.settings.id))))
                        .findFirst().orElse(null);
                // The member with the highest settings revision supplies the settings, so the most
                // recent publish wins; for revisions 10 and 12 the host at 12 is used. The seed is
                // the fallback.
                CabinEntity source = members.stream()
                        .max(Comparator.comparingLong(h -> h.settings.revision)).orElse(seed);

                // A new cabin or a different shape counts as a change, which forces publish and a
                // receiver rebuild below.
                boolean changed = existing == null || !existing.shape.equals(shape);
                Cabin cabin = existing != null ? existing
                        : new Cabin(level, seed, shape, source.settings.copy());
                // The anchor must be a live member, because it is the receivers' location and the
                // reference position for body.
                if (cabin.anchor.isRemoved() || !members.contains(cabin.anchor))
                    cabin.anchor = members.get(0);

                // Host settings newer than the cabin's replace them and count as a change.
                if (source.settings.revision > cabin.settings.revision) {
                    cabin.settings = source.settings.copy();
                    changed = true;
                }
                // A missing id, or one already taken in this pass, is replaced by a fresh random
                // id that is reserved at once.
                if (cabin.settings.id == null || !seenIds.add(cabin.settings.id)) {
                    cabin.settings.id = UUID.randomUUID();
                    seenIds.add(cabin.settings.id);
                    changed = true;
                }
                // The settings origin follows the minimum corner of the shape; moveOrigin is
                // called whenever that corner shifts.
                BlockPos origin = new BlockPos(shape.min().x(), shape.min().y(), shape.min().z());
                if (!origin.equals(cabin.settings.origin)) {
                    cabin.settings.moveOrigin(origin);
                    changed = true;
                }
                // Finding a closed shape for a damaged or broken cabin clears both flags and its
                // DamagedCabins record.
                if (cabin.damaged || cabin.settings.broken) {
                    cabin.damaged = false; cabin.settings.broken = false;
                    DamagedCabins.remove(level, cabin.settings.id);
                    changed = true;
                }
                cabin.shape = shape;
                cabin.members = members;
                // sanitize reports whether it altered the cabin, and that counts as a change.
                if (HighlightTool.sanitize(cabin)) changed = true;
                retained.add(cabin);
                next.add(cabin);
                // Faces are painted on every pass, changed or not.
                ScreenFaces.paint(level, shape);
                if (!changed) {
                    // Unchanged: refresh the members without a new revision.
                    for (CabinEntity host : members) host.apply(cabin.settings);
                    cabin.locks(cabin.settings.power || cabin.settings.animating(level.getGameTime()));
                } else {
                    // A change gets a new revision through publish, and radio rebuilds receivers
                    // for the new frequencies or anchor.
                    cabin.publish();
                    cabin.radio();
                }
            } catch (IllegalArgumentException fault) {
                // No closed shape: restore the recorded damaged cabin of a broken host.
                Enclosure.Result ghost = DamagedCabins.get(level, seed.settings.id);
                // Only a host flagged broken with a recorded ruin shape is restored. Other failed
                // seeds just cover their own position.
                if (ghost != null && seed.settings.broken) {
                    // Ghost members share the seed's settings id and stand on the ruin's walls.
                    List<CabinEntity> members = hosts.stream().filter(h -> seed.settings.id.equals(
                            h.settings.id) && ghost.walls().contains(cell(h.getBlockPos()))).toList();
                    if (!members.isEmpty()) {
                        // The ghost is marked damaged and queued for a fault report. Its walls are
                        // claimed so hosts on them are not scanned in this pass.
                        Cabin ghostCabin = new Cabin(level, members.get(0), ghost, seed.settings.copy());
                        ghostCabin.members = members; ghostCabin.damaged = true;
                        next.add(ghostCabin); losses.add(ghostCabin);
                        for (Enclosure.Cell cell : ghost.walls())
                            covered.add(new BlockPos(cell.x(), cell.y(), cell.z()));
                        ghostCabin.publish(); ghostCabin.radio();
                    }
                }
                // The failed seed is covered so it is not retried in this pass.
                covered.add(seed.getBlockPos());
            }
        }
        // Moving cabins come from MovingScreens on each rebuild of a server level and join the
        // list without matching or scanning.
        if (level instanceof ServerLevel sl) for (Cabin moving : MovingScreens.cabins(sl)) next.add(moving);
        // Stop every receiver owned by vanished/replaced states and remove them
        // from the Create network handler.
        for (Cabin old : state.cabins) if (!retained.contains(old)) {
            old.stop();
            old.locks(false); // release the doors
        }
        // The new list is installed only after old cabins are released. Faults are sent last, so
        // the reported ghosts are already in the registry.
        state.cabins = next;
        for (Cabin lost : losses) CabinPackets.fault(lost);
    }

    /**
     * Server-only per-level tick. It relights when the cabin-light setting changes, runs the
     * heartbeat rebuild, then for each cabin turns drained link pulses into delayed door toggles
     * and power or mouse-lock flips.
     */
    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        if (event.getLevel().isClientSide) return;
        // Relight when the cabin-light setting changes.
        int light = RenderConfig.SPEC.isLoaded() ? RenderConfig.CABIN_LIGHT.get() : 0;
        // put returns the previous value, so the first tick of a level (null) also relights.
        Integer last = LIGHTING.put(event.getLevel(), light);
        if (last == null || last != light) refreshLighting(event.getLevel());
        // PanelStore is refreshed every tick, even for levels with no cabin state.
        PanelStore.refresh(event.getLevel());
        State state = WORLDS.get(event.getLevel());
        if (state == null) return;
        // Heartbeat: rebuild once 20 or more game ticks have passed since the last scan; a scan at
        // 100 is followed by one at 120.
        if (event.getLevel().getGameTime() - state.scanned >= 20) rebuild(event.getLevel());
        // Group ids whose power was already flipped this tick. In experimental mode a pulse
        // reaching several receivers of one group then toggles the group once instead of
        // cancelling itself.
        Set<UUID> groupsLatched = new HashSet<>();
        for (Cabin cabin : state.cabins) {
            if (cabin.doorReceiver != null) {
                // Each drained door pulse queues one toggle, delayed by the cabin's doorDelay from
                // the current game time.
                int clock = cabin.doorReceiver.latch.drain();
                for (int i = 0; i < clock; i++)
                    cabin.doorQueue.add(cabin.level.getGameTime(), cabin.settings.doorDelay);
            }
            // Toggles whose delay has passed run one by one. Each flips relative to the current
            // entrance state, so two due toggles undo each other.
            int due = cabin.doorQueue.drain(cabin.level.getGameTime());
            for (int i = 0; i < due; i++) toggleDoors(cabin);
            Instruments.tick(cabin);
            if (cabin.moving == null && RadarHooks.available()) RadarBridge.tick(cabin);
            // The lock state is recomputed every tick; locks writes blocks only when the result
            // changes.
            cabin.locks(cabin.settings.power || cabin.settings.animating(cabin.level.getGameTime()));
            // Only odd drain results flip power, so pulses that arrive in pairs cancel: a drain of
            // 3 flips once, 2 not at all.
            if (cabin.receiver != null && (cabin.receiver.latch.drain() & 1) != 0
                    && (!RenderConfig.experimental() || cabin.settings.group == null || groupsLatched.add(cabin.settings.group))) {
                // The flip goes through power so connected group members follow; publish then
                // stamps this cabin.
                power(cabin, !cabin.settings.power, null);
                cabin.publish();
            }
            // Mouse lock uses the same odd-count rule but is flipped directly, with no group
            // spreading.
            if (cabin.mouseReceiver != null && (cabin.mouseReceiver.latch.drain() & 1) != 0) {
                cabin.settings.mouseLock = !cabin.settings.mouseLock; cabin.publish();
            }
        }
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Only server levels have states. The light record and state are dropped, and each cabin's
        // receivers leave Create's network.
        if (event.getLevel().isClientSide()) return;
        LIGHTING.remove(event.getLevel());
        State state = WORLDS.remove(event.getLevel());
        if (state != null) for (Cabin cabin : state.cabins) cabin.stop();
    }

    /**
     * Returns the first stationary cabin whose wall set contains pos. Interior positions and
     * moving cabins never match.
     */
    public static Cabin find(Level level, BlockPos pos) {
        State state = WORLDS.get(level);
        if (state == null) return null;
        for (Cabin cabin : state.cabins)
            if (cabin.moving == null && cabin.shape.walls().contains(cell(pos))) return cabin;
        return null;
    }

    /**
     * Right-click handling for the cabin tools and for bare-hand control of the
     * displays, doors and trapdoors of a cabin.
     */
    @SubscribeEvent
    public static void click(PlayerInteractEvent.RightClickBlock event) {
        // Each held tool consumes a main-hand click on both sides, but only the server acts on it.
        // The data reader hands the clicked position to Instruments.offer.
        if (event.getHand() == InteractionHand.MAIN_HAND
                && event.getItemStack().is(DrateBex.DATA_READER.get())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            if (!event.getLevel().isClientSide
                    && event.getEntity() instanceof ServerPlayer player)
                Instruments.offer(player, event.getPos());
            return;
        }
        // The selector's useOn runs on the server with a context rebuilt from the event's player,
        // hand and hit.
        if (event.getHand() == InteractionHand.MAIN_HAND
                && event.getItemStack().is(DrateBex.CABIN_SELECTOR.get())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            if (!event.getLevel().isClientSide)
                DrateBex.CABIN_SELECTOR.get().useOn(new UseOnContext(event.getEntity(),
                        event.getHand(), event.getHitVec()));
            return;
        }
        // The HUD locator passes the clicked block to locateHud, which falls back to the nearest
        // cabin.
        if (event.getHand() == InteractionHand.MAIN_HAND
                && event.getItemStack().is(DrateBex.HUD_LOCATOR.get())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            if (!event.getLevel().isClientSide
                    && event.getEntity() instanceof ServerPlayer player)
                locateHud(player, event.getPos());
            return;
        }
        // The highlight tool is handled like the selector, through its own useOn.
        if (event.getHand() == InteractionHand.MAIN_HAND
                && event.getItemStack().is(DrateBex.HIGHLIGHT_TOOL.get())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            if (!event.getLevel().isClientSide)
                DrateBex.HIGHLIGHT_TOOL.get().useOn(new UseOnContext(event.getEntity(),
                        event.getHand(), event.getHitVec()));
            return;
        }

        // A bare-hand hit on an already painted face is consumed on both sides.
        if (event.getHand() == InteractionHand.MAIN_HAND && event.getItemStack().isEmpty()) {
            // Bit n of the panel mask marks face direction n as painted. A hit on the face with 3D
            // data value 2 tests bit 2 (value 4).
            boolean paintedFace = (PanelStore.mask(event.getLevel(), event.getPos())
                    & (1 << event.getHitVec().getDirection().get3DDataValue())) != 0;
            // The client only decides whether to consume the click; everything else runs on the
            // server.
            if (event.getLevel().isClientSide) {
                if (paintedFace) {
                    event.setCanceled(true);
                    event.setCancellationResult(InteractionResult.SUCCESS);
                }
                return;
            }
            if (!(event.getEntity() instanceof ServerPlayer serverPlayer)) return;

            BlockState state = event.getLevel().getBlockState(event.getPos());
            // Displays count on any bare-hand click; doors and trapdoors count only while
            // sneaking.
            boolean signalObject = state.is(DrateBex.DISPLAY.get())
                    || state.is(DrateBex.THIN_DISPLAY.get())
                    || (DrateBex.isDoor(state) || state.is(DrateBex.TRAPDOOR.get()))
                        && serverPlayer.isShiftKeyDown();
            if (!signalObject && !paintedFace) return;
            // A plain click on an unpainted display claims the hit face if the block has none
            // assigned. A block already assigned other faces ignores hits on this one; with
            // assigned mask 0b000100, a hit on face 0 returns.
            if (!serverPlayer.isShiftKeyDown() && !paintedFace
                    && !DrateBex.isDoor(state) && !state.is(DrateBex.TRAPDOOR.get())) {
                Direction face = event.getHitVec().getDirection();
                // A face that ScreenFaces does not support is ignored without cancelling the
                // event.
                if (!ScreenFaces.supportsFace(event.getLevel(), event.getPos(), face)) return;
                int registered = ScreenFaces.assigned(event.getLevel(), event.getPos());
                if (registered != 0 && (registered & (1 << face.get3DDataValue())) == 0) return;
                if (registered == 0) {
                    // Writing the face into the block state changes the topology, so the cache is
                    // invalidated before the rebuild below.
                    state = state.setValue(DrateBex.DisplayBlock.FACES,
                            1 << face.get3DDataValue());
                    event.getLevel().setBlock(event.getPos(), state, 2);
                    ScreenTopologyCache.invalidate(event.getLevel());
                }
            }
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            // The rebuild runs before find, so a newly claimed face or changed block is already
            // part of a cabin.
            rebuild(event.getLevel());
            Cabin cabin = find(event.getLevel(), event.getPos());
            if (cabin == null) return;
            // Sneaking on a door or trapdoor of a cabin with mouse lock on opens or closes that
            // entrance by hand.
            if (serverPlayer.isShiftKeyDown() && cabin.settings.mouseLock
                    && (DrateBex.isDoor(state) || state.is(DrateBex.TRAPDOOR.get()))) {
                boolean open = !state.getValue(BlockStateProperties.OPEN);
                // Opening outside experimental mode first powers the cabin off. It then clears
                // doorsLocked so locks(false) really rewrites the doors.
                if (open && !RenderConfig.experimental()) {
                    power(cabin, false, null); cabin.publish(); cabin.doorsLocked = null; cabin.locks(false);
                    // Unlocking rewrites the block; use the current state.
                    state = event.getLevel().getBlockState(event.getPos());
                }
                // Doors open through DoorBlock.setOpen with the player; trapdoors through the
                // cabin trapdoor's own setOpen.
                if (DrateBex.isDoor(state))
                    ((DoorBlock) state.getBlock()).setOpen(serverPlayer, event.getLevel(), state,
                            event.getPos(), open);
                else ((CockpitTrapdoor) DrateBex.TRAPDOOR.get()).setOpen(
                        event.getLevel(), event.getPos(), open);
            } else if (serverPlayer.isShiftKeyDown()) {
                // Any other sneaking click sends the cabin to the player with the flag set, as
                // action op 0 does.
                CabinPackets.send(serverPlayer, cabin, true);
            } else {
                // A plain click does nothing while the radar bridge holds its click lock. A
                // refused power-on returns before publish.
                if (RadarHooks.available() && RadarBridge.clickLockActive(cabin)) return;
                if (!power(cabin, !cabin.settings.power, serverPlayer, event.getPos())) return;
                cabin.publish();
                // The action-bar message follows the new power state.
                serverPlayer.displayClientMessage(Component.literal(
                        cabin.settings.power ? "座舱已开机" : "座舱已关机"), true);
            }
            return;
        }
    }

    /** Live cabin with the given settings id, or null. */
    public static Cabin byId(Level level, UUID id) {
        // Searches stationary and moving cabins alike; id must not be null.
        State state = WORLDS.get(level);
        return state == null ? null : state.cabins.stream()
                .filter((cabin) -> id.equals(cabin.settings.id)).findFirst().orElse(null);
    }

    /**
     * Stationary cabin whose interior contains pos; otherwise the largest open
     * cabin on the structure at pos.
     */
    public static Cabin containingChair(Level level, BlockPos pos) {
        State state = WORLDS.get(level);
        if (state == null) return null;
        // A stationary cabin whose interior holds pos is returned first.
        Cabin direct = state.cabins.stream().filter((cabin) -> cabin.moving == null
                && cabin.shape.interior().contains(cell(pos))).findFirst().orElse(null);
        if (direct != null) return direct;

        dev.ryanhcode.sable.sublevel.SubLevel body =
                HighlightStructures.at(level, pos);
        // Otherwise, of the open cabins on the same sub-level as pos, the one with the most wall
        // cells wins. The result is null when pos is on no sub-level.
        return body == null ? null : state.cabins.stream()
                .filter((cabin) -> cabin.shape.open()
                        && body(cabin) == body)
                .max(Comparator.comparingInt((cabin) -> cabin.shape.walls().size()))
                .orElse(null);
    }

    /**
     * Nearest cabin to the player's eye. When via is given, only cabins connected
     * to the structure at via count and there is no distance limit. In
     * experimental mode a grouped cabin resolves to the largest member of its group.
     */
    public static Cabin forHighlight(ServerPlayer player, BlockPos via) {
        // Rebuilds first so the search sees current cabins.
        rebuild(player.level());
        State state = WORLDS.get(player.level());
        if (state == null) return null;
        // With via, only cabins connected to the structure at via are candidates. If via lies on
        // no structure, that filter is off but the distance limit is still lifted.
        SubLevel supportBody = via == null ? null : HighlightStructures.at(player.level(), via);
        Cabin best = null; double bestDistance = Double.POSITIVE_INFINITY;
        for (Cabin candidate : state.cabins) {
            SubLevel body = body(candidate);
            if (supportBody != null && !HighlightStructures.connected(
                    (ServerLevel) player.level(), body, supportBody)) continue;

            // Distance is the squared distance from the eye, in the cabin's local frame, to the
            // nearest wall cell centre.
            Vector3d eye = localEye(player, candidate);
            double distance = Double.POSITIVE_INFINITY;
            for (Enclosure.Cell cell : candidate.shape.walls())
                distance = Math.min(distance, eye.distanceSquared(
                        cell.x() + 0.5, cell.y() + 0.5, cell.z() + 0.5));
            // An eye inside the interior scales the distance by 0.001, so the occupied cabin beats
            // nearer walls of others: 400 inside becomes 0.4 and wins over 100 outside.
            if (candidate.shape.interior().contains(cell(BlockPos.containing(
                    eye.x, eye.y, eye.z))))
                distance *= 0.001;
            // Without via, only candidates within squared distance 256 qualify.
            if (via != null || distance <= 256.0 /* 16 blocks */) {
                if (distance < bestDistance) {
                    bestDistance = distance; best = candidate;
                }
            }
        }
        // In experimental mode a grouped pick is replaced by the group member, on a connected
        // structure, with the most wall cells. Ties go to the lowest anchor position.
        if (best != null && RenderConfig.experimental() && best.settings.group != null) {
            UUID group = best.settings.group;
            Cabin chosen = best;
            best = state.cabins.stream().filter(cabin -> group.equals(cabin.settings.group)
                    && sameAssembly(chosen, cabin)).sorted(Comparator
                    .comparingInt((Cabin c) -> c.shape.walls().size()).reversed()
                    .thenComparing(c -> c.anchor.getBlockPos())).findFirst().orElse(best);
        }
        return best;
    }

    /** Structure the cabin sits on, stationary or moving. */
    public static SubLevel body(Cabin cabin) {
        // Stationary cabins use their anchor; moving cabins use the contraption's controller
        // position. The result is null when there is no position or no structure there.
        BlockPos dry = cabin.moving == null ? cabin.anchor.getBlockPos()
                : HighlightStructures.controller(cabin.moving);
        return dry == null ? null : HighlightStructures.at(cabin.level, dry);
    }

    /** The cabin that follows the given moving contraption. */
    public static Cabin moving(Level level, AbstractContraptionEntity body) {
        State state = WORLDS.get(level);
        return state == null ? null : state.cabins.stream()
                .filter(cabin -> cabin.moving == body).findFirst().orElse(null);
    }

    /** True when both cabins sit on connected structures of the same server level. */
    static boolean sameAssembly(Cabin first, Cabin second) {
        // Cabins in different levels, or in a non-server level, are never in the same assembly.
        return first.level == second.level && first.level instanceof ServerLevel level
                && HighlightStructures.connected(level, body(first), body(second));
    }

    /** Join two connected cabins into one power group (experimental mode only). */
    static boolean group(Cabin source, Cabin target) {
        // Grouping is refused outside experimental mode or when the two cabins are not connected.
        if (!RenderConfig.experimental() || !sameAssembly(source, target)) return false;
        // The source's group id is kept, or a new one is made. The target's old group is merged
        // into it.
        UUID key = source.settings.group != null ? source.settings.group : UUID.randomUUID();
        UUID joining = target.settings.group;
        // Members are connected cabins that are the source, the target, or in either group.
        List<Cabin> members = WORLDS.get(source.level).cabins.stream()
                .filter(cabin -> sameAssembly(source, cabin) && (cabin == source || cabin == target
                        || key.equals(cabin.settings.group) || joining != null
                        && joining.equals(cabin.settings.group))).toList();
        // Cabins are bucketed by moving contraption or by structure, keyed by identity.
        // validateBodies rejects an impossible join by throwing before any group id is written.
        java.util.IdentityHashMap<Object, List<Cabin>> bodies = new java.util.IdentityHashMap<>();
        for (Cabin cabin : members) bodies.computeIfAbsent(
                cabin.moving != null ? cabin.moving : body(cabin), ignored -> new ArrayList<>())
                .add(cabin);
        try {
            GroupedCabin.validateBodies(bodies.values().stream().map(group -> group.stream()
                    .map(cabin -> cabin.shape).toList()).toList());
        } catch (IllegalArgumentException impossibleJoint) { return false; }
        // Every member takes the group id and the source's power state.
        for (Cabin cabin : members) {
            // Each member takes the group id and the source's power, then publishes.
            cabin.settings.group = key;
            cabin.settings.setPower(source.settings.power, cabin.level.getGameTime(), null);
            cabin.publish();
        }
        return true;
    }

    /** Set the cabin's power; in experimental mode its connected group follows. */
    public static boolean power(Cabin cabin, boolean on, ServerPlayer shutdownPlayer) {
        // Delegates with no spatial origin.
        return power(cabin, on, shutdownPlayer, null);
    }
    /**
     * Returns false only when switching on is refused, and tells shutdownPlayer when one is given.
     * Only this cabin receives spatialOrigin. Linked members get null and are published here,
     * while this cabin is left for the caller to publish.
     */
    public static boolean power(Cabin cabin, boolean on, ServerPlayer shutdownPlayer, BlockPos spatialOrigin) {
        // Only powering on may be refused: a damaged cabin, or an open entrance outside experimental mode.
        if (on && !RenderRules.mayStart(RenderConfig.experimental(), cabin.damaged, openEntrance(cabin))) {
            if (shutdownPlayer != null)
                shutdownPlayer.displayClientMessage(Component.literal("无法开机：请修复座舱结构并关闭座舱门。"), true);
            return false;
        }
        cabin.settings.setPower(on, cabin.level.getGameTime(), spatialOrigin);
        // Outside experimental mode, or without a group, only this cabin changes.
        if (!RenderConfig.experimental() || cabin.settings.group == null) return true;
        State state = WORLDS.get(cabin.level);
        if (state != null) for (Cabin linked : state.cabins) if (linked != cabin
                && cabin.settings.group.equals(linked.settings.group)
                && sameAssembly(cabin, linked)) {
            linked.settings.setPower(on, cabin.level.getGameTime(), null);
            linked.publish();
        }
        return true;
    }

    /** Flip every wall door of the cabin between open and closed; opening
     *  outside experimental mode powers the cabin down and unlocks it first. */
    static void toggleDoors(Cabin cabin) {
        // The direction comes from the whole cabin: if any entrance is open every entrance closes,
        // otherwise every entrance opens.
        boolean open = !openEntrance(cabin);
        if (open && !RenderConfig.experimental()) {
            // Clearing doorsLocked makes locks(false) rewrite the doors even if they were last
            // written as unlocked.
            power(cabin, false, null); cabin.publish(); cabin.doorsLocked = null; cabin.locks(false);
        }
        for (Enclosure.Cell cell : cabin.shape.walls()) {
            BlockPos pos = new BlockPos(cell.x(), cell.y(), cell.z());
            BlockState state = cabin.level.getBlockState(pos);
            // Only the lower half of each door is set, with no player; trapdoors go through the
            // cabin trapdoor's setOpen.
            if (DrateBex.isDoor(state)
                    && state.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER)
                ((DoorBlock) state.getBlock()).setOpen(null, cabin.level, state, pos, open);
            else if (state.is(DrateBex.TRAPDOOR.get()))
                ((CockpitTrapdoor) DrateBex.TRAPDOOR.get())
                        .setOpen(cabin.level, pos, open);
        }
    }

    /** True when any wall door or trapdoor of a stationary cabin is open. */
    public static boolean openEntrance(Cabin cabin) {
        // Moving cabins report no open entrance, so this never refuses power-on for them.
        if (cabin.moving != null) return false;
        for (Enclosure.Cell cell : cabin.shape.walls()) {
            BlockState state = cabin.level.getBlockState(
                    new BlockPos(cell.x(), cell.y(), cell.z()));
            if ((DrateBex.isDoor(state)
                    || state.is(DrateBex.TRAPDOOR.get()))
                    && state.getValue(BlockStateProperties.OPEN)) return true;
        }
        return false;
    }

    /** Republish every cabin and rebuild every level after the render mode changed. */
    public static void renderModeChanged() {
        // Copies are iterated because rebuild replaces each state's cabin list.
        for (Map.Entry<Level, State> entry : new ArrayList<>(WORLDS.entrySet())) {
            for (Cabin cabin : new ArrayList<>(entry.getValue().cabins)) {
                // Leaving experimental mode clears painted panels on every wall cell of open
                // stationary cabins.
                if (cabin.moving == null && !RenderConfig.experimental()
                        && cabin.shape.open()) for (Enclosure.Cell cell : cabin.shape.walls())
                    PanelStore.paint(cabin.level, new BlockPos(cell.x(), cell.y(), cell.z()), 0);
                // Clearing doorsLocked makes publish's locks call rewrite doors under the new
                // mode's rules.
                cabin.doorsLocked = null;
                cabin.publish();
            }
            rebuild(entry.getKey());
        }
    }

    /** Drop removed members; true when the damaged cabin may be rebuilt normally. */
    private static boolean canRepair(Cabin cabin) {
        // Mutates the cabin: removed members are pruned and the anchor moves to the first
        // remaining one.
        cabin.members = cabin.members.stream().filter(h -> !h.isRemoved()).toList();
        if (cabin.members.isEmpty()) return true;
        cabin.anchor = cabin.members.get(0);
        // A cabin damaged but not flagged broken, as the non-experimental branch of broken leaves
        // it, can be rebuilt once its animation has ended.
        if (!cabin.settings.broken) return !cabin.settings.animating(cabin.level.getGameTime());
        // A broken cabin can be repaired when a scan from the anchor finds a shape that is not
        // open. A scan failure means it cannot be repaired yet.
        try { return !ScreenTopologyCache.scan(cabin.level, cabin.anchor.getBlockPos()).open(); }
        catch (IllegalArgumentException ruined) { return false; }
    }

    /** A wall block of a powered or animating cabin was broken: mark it damaged
     *  and report the fault. */
    public static void broken(Level level, BlockPos pos) {
        if (level.isClientSide) return;
        Cabin cabin = find(level, pos);
        if (cabin == null) return;
        // A break in an idle cabin is ignored here and left to the normal rebuild.
        if (!cabin.settings.power && !cabin.settings.animating(level.getGameTime())) return;
        // Outside experimental mode the receivers stop and a fault is recorded at pos. In
        // experimental mode the broken cell leaves the walls, the interior and bounds stay, and
        // the ruin is stored in DamagedCabins for ghost restore.
        if (!RenderConfig.experimental()) {
            cabin.damaged = true; cabin.stop(); cabin.settings.fault(level.getGameTime(), pos);
        } else {
            cabin.damaged = true; cabin.settings.broken = true;
            java.util.HashSet<Enclosure.Cell> ruin = new java.util.HashSet<>(cabin.shape.walls());
            ruin.remove(cell(pos));
            cabin.shape = new Enclosure.Result(Set.copyOf(ruin), cabin.shape.interior(),
                    cabin.shape.min(), cabin.shape.max());
            DamagedCabins.put(level, cabin.settings.id, cabin.shape);
        }
        // The host at pos is dropped from members along with removed ones.
        cabin.members = cabin.members.stream().filter(h -> !h.isRemoved()
                && !h.getBlockPos().equals(pos)).toList();
        if (!cabin.members.isEmpty()) cabin.anchor = cabin.members.get(0);
        // Republishes, rebuilds receivers and reports the fault to clients.
        cabin.publish(); cabin.radio(); CabinPackets.fault(cabin);
    }

    /** Set or clear the HUD center of the targeted or nearest cabin. */
    public static void locateHud(ServerPlayer player, BlockPos hit) {
        rebuild(player.level());
        State state = WORLDS.get(player.level());
        Cabin target = hit == null ? null : find(player.level(), hit);
        // A clicked cabin is used only if the player is inside it or within 8 blocks of a wall
        // cell.
        if (target != null && !allowed(player, target)) target = null;
        // Fallback: the nearest cabin within squared distance 64, with the interior factor 0.01;
        // 2500 inside becomes 25 and qualifies.
        double best = 64.0;
        if (target == null && state != null) for (Cabin candidate : state.cabins) {
            Vector3d eye = localEye(player, candidate);
            double distance = Double.POSITIVE_INFINITY;
            for (Enclosure.Cell cell : candidate.shape.walls())
                distance = Math.min(distance, eye.distanceSquared(
                        cell.x() + .5, cell.y() + .5, cell.z() + .5));
            if (candidate.shape.interior().contains(cell(BlockPos.containing(
                    eye.x, eye.y, eye.z)))) distance *= .01;
            if (distance < best) { best = distance; target = candidate; }
        }
        if (target == null) {
            player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                    "附近没有可定位的座舱；请靠近贴片屏幕或完整座舱。"), true);
            return;
        }
        // Sneaking clears the HUD center; otherwise the eye position is stored
        // relative to the cabin origin.
        if (player.isShiftKeyDown()) target.settings.hudCenter = null;
        else {
            // The HUD centre is the local eye minus the settings origin. Eye (12.5, 65.6, 3.2)
            // with origin (10, 64, 0) stores (2.5, 1.6, 3.2).
            Vector3d eye = localEye(player, target);
            BlockPos origin = target.settings.origin;
            target.settings.hudCenter = new net.minecraft.world.phys.Vec3(
                    eye.x - origin.getX(), eye.y - origin.getY(),
                    eye.z - origin.getZ());
        }
        // In experimental mode each connected group member is set or cleared the same way, using
        // the eye in its own frame.
        if (RenderConfig.experimental() && target.settings.group != null)
            for (Cabin linked : state.cabins) if (linked != target
                    && target.settings.group.equals(linked.settings.group)
                    && sameAssembly(target, linked)) {
                Vector3d eye = localEye(player, linked);
                linked.settings.hudCenter = player.isShiftKeyDown() ? null
                        : new net.minecraft.world.phys.Vec3(
                        eye.x - linked.settings.origin.getX(), eye.y - linked.settings.origin.getY(),
                        eye.z - linked.settings.origin.getZ());
                linked.publish();
            }
        target.publish();
        player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                player.isShiftKeyDown() ? "HUD 已恢复自动中心" : "HUD 中心已设为当前头部位置（共享）"), true);
    }

    /** The player's eye position in the cabin's local frame. */
    private static Vector3d localEye(ServerPlayer player, Cabin cabin) {
        if (cabin.moving != null) {
            // Move the eye out of the sub-level it is in, into the contraption's
            // sub-level, then into the contraption's local space.
            net.minecraft.world.phys.Vec3 worldEye = player.getEyePosition();
            SubLevel seatLevel = HighlightStructures.at(player.level(),
                    BlockPos.containing(worldEye));
            SubLevel contraptionLevel = body(cabin);
            Vector3d eye = new Vector3d(worldEye.x, worldEye.y, worldEye.z);
            // Both transforms are skipped when the eye already stands in the contraption's
            // sub-level.
            if (seatLevel != null && seatLevel != contraptionLevel)
                seatLevel.logicalPose().transformPosition(eye);
            if (contraptionLevel != null && seatLevel != contraptionLevel)
                contraptionLevel.logicalPose().transformPositionInverse(eye);
            // The contraption conversion runs at partial tick 1.
            net.minecraft.world.phys.Vec3 local = cabin.moving.toLocalVector(
                    new net.minecraft.world.phys.Vec3(eye.x, eye.y, eye.z), 1f);
            return new Vector3d(local.x, local.y, local.z);
        }

        net.minecraft.world.phys.Vec3 worldEye = player.getEyePosition();
        Vector3d eye = new Vector3d(worldEye.x, worldEye.y, worldEye.z);
        // For stationary cabins the plot container decides. Without one, or with the anchor
        // outside its bounds, world coordinates are returned.
        ServerSubLevelContainer plots =
                SubLevelContainer.getContainer(player.serverLevel());
        if (plots == null || !plots.inBounds(cabin.anchor.getBlockPos())) return eye;

        LevelPlot anchor = plots.getPlot(new ChunkPos(cabin.anchor.getBlockPos()));
        LevelPlot seat = plots.getPlot(new ChunkPos(BlockPos.containing(worldEye)));
        // With no plot at the anchor, or the eye already in the anchor's plot, the eye is used as
        // it is.
        if (anchor == null || seat == anchor) return eye;
        // An eye in another plot is moved out of it, then into the anchor's plot.
        if (seat != null) seat.getSubLevel().logicalPose().transformPosition(eye);
        anchor.getSubLevel().logicalPose().transformPositionInverse(eye);
        return eye;
    }

    /**
     * A player qualifies when the eye is inside the interior or within squared distance 64 of any
     * wall cell centre.
     */
    private static boolean allowed(ServerPlayer player, Cabin cabin) {
        Vector3d eye = localEye(player, cabin);
        if (cabin.shape.interior().contains(cell(BlockPos.containing(eye.x, eye.y, eye.z))))
            return true;
        for (Enclosure.Cell wall : cabin.shape.walls()) if (eye.distanceSquared(
                wall.x() + .5, wall.y() + .5, wall.z() + .5) <= 64.0) return true;
        return false;
    }

    public static void action(ServerPlayer player, CabinPackets.Action msg) {
        Cabin cabin = find(player.level(), msg.pos());
        // Ops 8 and above are also accepted from a player who fails the distance test but holds a
        // HighlightTool bound to this cabin.
        if (cabin == null || (!allowed(player, cabin) && !(msg.op() >= 8
                && HighlightTool.bound(player.getMainHandItem(), cabin)))) return;
        switch (msg.op()) {
            case 0 -> { CabinPackets.send(player, cabin, true); return; }
            // A refused power-on returns before publish.
            case 1 -> {
                if (!power(cabin, !cabin.settings.power, player)) return;
            }
            // Powering off is never refused.
            case 2 -> power(cabin, false, player);
            // Ops 3 and 12 only republish and resend.
            case 3, 12 -> { }
            // The slot must be -1 to clear, 0 to 35 for the main inventory, or 40 for the offhand.
            // One item copied from that slot becomes the frequency, and radio applies it.
            case 4, 5 -> {
                if (msg.value() != -1 && (msg.value() < 0 || msg.value() >= 36) && msg.value() != 40) return;
                ItemStack stack = msg.value() == -1 ? ItemStack.EMPTY
                        : player.getInventory().getItem(msg.value()).copyWithCount(1);
                if (msg.op() == 4) cabin.settings.first = stack; else cabin.settings.second = stack;
                cabin.radio();
            }
            // The wireless flag change restarts the receivers.
            case 6 -> { cabin.settings.wireless = msg.value() != 0; cabin.radio(); }
            // The heading is frozen while animating; otherwise it wraps into 0 to 359, so -90
            // becomes 270.
            case 7 -> {
                if (cabin.settings.animating(cabin.level.getGameTime())) return;
                cabin.settings.heading = Math.floorMod(msg.value(), 360);
            }
            // The binding is checked again, since the player may have passed only the distance
            // test.
            case 8, 9, 10, 11 -> {
                if (!HighlightTool.bound(player.getMainHandItem(), cabin)) return;
                HighlightTool.action(player, cabin, msg.op(), msg.value());
            }
            // HUD scale is clamped to 50 to 2000.
            case 13 ->
                    cabin.settings.hudScale = Math.clamp(msg.value(), 50, 2000);
            // Only the low 24 bits of the colour are kept.
            case 14 ->
                    cabin.settings.hudColor = msg.value() & 0xFFFFFF;
            case 15, 16, 17 -> {
                // Ops 15, 16 and 17 write one colour byte at shifts 16, 8 and 0. Op 16 with value
                // 300 clamps to 255 and writes bits 8 to 15.
                int shift = (17 - msg.op()) * 8;
                cabin.settings.hudColor = cabin.settings.hudColor & ~(0xFF << shift)
                        | Math.clamp(msg.value(), 0, 255) << shift;
            }
            // Seam opacity is clamped to 0 to 100.
            case 18 ->
                    cabin.settings.seamOpacity = Math.clamp(msg.value(), 0, 100);
            case 19 -> {
                // Toggles one of the six HUD mask bits, values 0 to 5.
                if (msg.value() < 0 || msg.value() > 5) return;
                cabin.settings.hudMask ^= 1 << msg.value();
            }
            // Ops 21 and 22 return without publishing.
            case 21, 22 ->
                    { return; }
            // Mouse lock flips directly, without a receiver rebuild.
            case 23 -> cabin.settings.mouseLock = !cabin.settings.mouseLock;
            case 24 -> {
                cabin.settings.mouseWireless = msg.value() != 0; cabin.radio();
            }
            // Mouse-lock frequency slots follow the same slot rules as ops 4 and 5.
            case 25, 26 -> {
                if (msg.value() != -1 && (msg.value() < 0 || msg.value() >= 36) && msg.value() != 40) return;
                ItemStack stack = msg.value() == -1 ? ItemStack.EMPTY
                        : player.getInventory().getItem(msg.value()).copyWithCount(1);
                if (msg.op() == 25) cabin.settings.mouseFirst = stack;
                else cabin.settings.mouseSecond = stack;
                cabin.radio();
            }
            // HUD brightness is clamped to 0 to 300.
            case 27 ->
                    cabin.settings.hudBrightness = Math.clamp(msg.value(), 0, 300);
            // Door frequency slots follow the same rules; a new door receiver appears once either
            // item is set.
            case 28, 29 -> {
                if (msg.value() != -1 && (msg.value() < 0 || msg.value() >= 36) && msg.value() != 40) return;
                ItemStack stack = msg.value() == -1 ? ItemStack.EMPTY
                        : player.getInventory().getItem(msg.value()).copyWithCount(1);
                if (msg.op() == 28) cabin.settings.doorFirst = stack;
                else cabin.settings.doorSecond = stack;
                cabin.radio();
            }
            case 31 -> {
                cabin.settings.hudEnabled = !cabin.settings.hudEnabled;
                // Enabling the HUD with an empty mask selects five faces.
                if (cabin.settings.hudEnabled && cabin.settings.hudMask == 0)
                    cabin.settings.hudMask = 0b111101; // every face except up
            }
            case 32 ->
                    cabin.settings.radarArrows = !cabin.settings.radarArrows;
            // doorDelay is clamped to 0 to 60 and is used when the tick queues door pulses.
            case 33 ->
                    cabin.settings.doorDelay = Math.clamp(msg.value(), 0, 60);
            // Unknown ops return with nothing published.
            default -> { return; }
        }
        // Every accepted op publishes. Ops 8 to 11 answer through HighlightTool.send and the rest
        // through CabinPackets.send with the flag cleared.
        cabin.publish();
        if (msg.op() >= 8 && msg.op() <= 11)
            HighlightTool.send(player, cabin, false); else CabinPackets.send(player, cabin, false);
    }

}
