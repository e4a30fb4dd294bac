/*
 * Groups the screen hosts of each level into cabins and keeps every cabin's settings, door locks
 * and redstone-link receivers in step with the blocks around it. Hosts register through add and
 * remove, and rebuild scans an enclosure from each ungrouped host, reusing the old Cabin whose
 * anchor or id matches so its receivers and revision survive. The server tick rebuilds every 20
 * game ticks, enforces the power rules and turns latched wireless pulses into power or mouse-lock
 * toggles. Click, HUD and packet handlers call rebuild or find first, change a cabin's settings,
 * then publish so that member hosts receive the copy. All state lives in the static per-level map,
 * and only server levels are ticked.
 */
package dev.dratebex;

import com.simibubi.create.Create;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;

import dev.dratebex.region.Enclosure;
import dev.dratebex.region.GroupedCabin;
import dev.dratebex.region.PulseLatch;
import dev.dratebex.region.RenderRules;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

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
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@EventBusSubscriber(modid = "omni_display")
public final class CabinManager {
    /**
     * Keyed by level identity; an entry is created by add or rebuild and dropped when the level
     * unloads.
     */
    private static final Map<Level, State> worlds = new IdentityHashMap<>();

    private static class State {
        Set<CabinEntity> hosts = Collections.newSetFromMap(new IdentityHashMap<>());
        List<Cabin> cabins = new ArrayList<>();
        /**
         * Starts at -100 so that the first server tick after the state exists rebuilds at once:
         * game time 0 minus -100 is 100, which is at least 20.
         */
        long scanned = -100;
    }

    /**
     * Registers on whichever side the host's level is, but only server states are ever ticked or
     * rebuilt by the tick handler.
     */
    public static void add(CabinEntity host) { worlds.computeIfAbsent(host.getLevel(), ignored -> new State()).hosts.add(host); }

    /**
     * Only server-side hosts are unregistered, matching the server-only tick and rebuild path.
     */
    public static void remove(CabinEntity host) {
        if (host.getLevel() != null && !host.getLevel().isClientSide()) {
            var state = worlds.get(host.getLevel());
            if (state != null) state.hosts.remove(host);
        }
    }

    public static Enclosure.Cell cell(BlockPos pos) { return new Enclosure.Cell(pos.getX(), pos.getY(), pos.getZ()); }

    /**
     * A group of hosts found in one scanned enclosure; the anchor supplies the position for
     * receivers and for sub-level lookups, and members receive every published settings copy.
     */
    public static final class Cabin {
        final Level level;
        CabinEntity anchor;
        List<CabinEntity> members;
        public Enclosure.Result shape;
        public CabinSettings settings;
        Receiver receiver;
        Receiver mouseReceiver;
        boolean damaged;
        /**
         * Last lock state written to the doors; null means unknown and forces the next locks call
         * to walk the walls again.
         */
        Boolean doorsLocked;
        /**
         * Non-null for a cabin carried by a contraption; such cabins skip door locking and
         * receivers and are ignored by find.
         */
        AbstractContraptionEntity moving;

        Cabin(Level level, CabinEntity anchor, Enclosure.Result shape, CabinSettings settings) {
            this.level = level;
            this.anchor = anchor;
            this.shape = shape;
            this.settings = settings;
        }

        void publish() {
            // Keeps the revision strictly increasing and at least the wall clock: revision 5 at
            // clock 1000 becomes 1000, and revision 2000 at clock 1000 becomes 2001. Rebuild
            // adopts the member settings with the highest revision, so this decides which copy
            // wins.
            settings.revision = Math.max(settings.revision + 1, System.currentTimeMillis());
            // Removed hosts are skipped because members is only refreshed on the next rebuild.
            for (var host : members) if (!host.isRemoved()) host.apply(settings);
            locks(settings.power || settings.animating(level.getGameTime()));
        }

        void locks(boolean on) {
            // Doors of a moving cabin are left as they are; their block states are not in the
            // level at the wall positions.
            if (moving != null) return;
            var locked = RenderRules.locks(RenderConfig.experimental(), on);
            // Once the cached value matches, the per-tick call costs nothing, so the wall walk
            // only happens when the wanted state changes.
            if (doorsLocked != null && doorsLocked == locked) return;
            doorsLocked = locked;
            for (var cell : shape.walls()) {
                var pos = new BlockPos(cell.x(), cell.y(), cell.z());
                var state = level.getBlockState(pos);
                // A door is rewritten only when its LOCKED value differs, with client updates
                // only, so unchanged doors cause no block updates.
                if (DrateBex.isDoor(state) && state.getValue(CockpitDoor.LOCKED) != locked) {
                    level.setBlock(pos, state.setValue(CockpitDoor.LOCKED, locked), Block.UPDATE_CLIENTS);
                    // After unlocking, neighborChanged is called with the freshly written state so
                    // the door re-checks its surroundings in its unlocked form.
                    if (!locked) ((CockpitDoor) state.getBlock()).neighborChanged(level.getBlockState(pos), level, pos, Blocks.AIR, pos, false);
                }
                // Trapdoors take the same path as doors but are cast to the trapdoor block class.
                if (state.is(DrateBex.TRAPDOOR.get()) && state.getValue(CockpitDoor.LOCKED) != locked) {
                    level.setBlock(pos, state.setValue(CockpitDoor.LOCKED, locked), Block.UPDATE_CLIENTS);
                    if (!locked) ((CockpitTrapdoor) DrateBex.TRAPDOOR.get()).neighborChanged(level.getBlockState(pos), level, pos, Blocks.AIR, pos, false);
                }
            }
        }

        /**
         * Stopping the latch and clearing alive before leaving the network means any later isAlive
         * check already reports the receiver as dead.
         */
        void stop() {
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
         * Receivers carry their frequency key from construction, so any change to the wireless
         * flags or frequency items must go through here to take effect.
         */
        void radio() {
            // Clears the old receivers first, so a cabin never holds more than one receiver of
            // each kind.
            stop();
            // Moving and damaged cabins end up with no receivers at all until a later radio call.
            if (moving != null) return;
            if (settings.wireless && !damaged) {
                receiver = new Receiver(this, false);
                Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, receiver);
                receiver.latch.arm();
            }
            if (settings.mouseWireless && !damaged) {
                mouseReceiver = new Receiver(this, true);
                Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, mouseReceiver);
                mouseReceiver.latch.arm();
            }
        }
    }

    /**
     * Listen-only link endpoint: it transmits strength 0 and feeds each received strength into its
     * latch, which the tick drains.
     */
    private static final class Receiver implements IRedstoneLinkable {
        final Cabin cabin;
        final Couple<RedstoneLinkNetworkHandler.Frequency> key;
        final PulseLatch latch = new PulseLatch();
        boolean alive = true;

        Receiver(Cabin cabin, boolean mouse) {
            this.cabin = cabin;
            // The pair of frequency items is read once here; later edits to the settings items do
            // not change this key.
            key = Couple.create(RedstoneLinkNetworkHandler.Frequency.of(mouse ? cabin.settings.mouseFirst : cabin.settings.first),
                    RedstoneLinkNetworkHandler.Frequency.of(mouse ? cabin.settings.mouseSecond : cabin.settings.second));
        }

        @Override public int getTransmittedStrength() { return 0; }
        @Override public void setReceivedStrength(int power) { latch.sample(power); }
        @Override public boolean isListening() { return true; }
        /**
         * Dies as soon as stop runs or the anchor block entity is removed, even if the cabin
         * object is still referenced.
         */
        @Override public boolean isAlive() { return alive && !cabin.anchor.isRemoved(); }
        @Override public Couple<RedstoneLinkNetworkHandler.Frequency> getNetworkKey() { return key; }
        @Override public BlockPos getLocation() { return cabin.anchor.getBlockPos(); }
    }

    // regroup the tracked screen hosts into cabins, reusing existing cabins where they still match
    public static void rebuild(Level level) {
        var state = worlds.computeIfAbsent(level, ignored -> new State());
        // Recorded before the scan, so the tick waits a full 20 ticks before the next rebuild even
        // when one is triggered by a click.
        state.scanned = level.getGameTime();
        PanelStore.refresh(level);
        // Drops hosts that were removed or now report a different level, which keeps the identity
        // set from growing with stale entries.
        state.hosts.removeIf(host -> host.isRemoved() || host.getLevel() != level);
        var hosts = new ArrayList<>(state.hosts);
        // Sorting by position makes the scan order, and so which host anchors a new cabin, the
        // same on every rebuild.
        hosts.sort(Comparator.comparing(BlockEntity::getBlockPos));
        // seen holds wall positions already covered by a scanned shape, so each enclosure is
        // scanned once rather than once per host.
        Set<BlockPos> seen = new HashSet<>();
        // consumed stops two scanned shapes from both reusing the same old Cabin.
        Set<Cabin> consumed = Collections.newSetFromMap(new IdentityHashMap<>());
        List<Cabin> cabins = new ArrayList<>();
        // Collects the ids handed out during this pass, so a duplicated id is detected on its
        // second use.
        Set<UUID> ids = new HashSet<>();
        // damaged cabins that are still animating keep their old shape
        for (var moving : state.cabins) if (moving.damaged && moving.settings.animating(level.getGameTime())) {
            consumed.add(moving); cabins.add(moving); ids.add(moving.settings.id);
            // Their walls are marked as seen, so hosts inside a damaged, animating cabin are not
            // rescanned into a new one.
            for (var cell : moving.shape.walls()) seen.add(new BlockPos(cell.x(), cell.y(), cell.z()));
        }
        for (var host : hosts) {
            // A host lying in an already scanned shape belongs to that cabin and needs no scan of
            // its own.
            if (seen.contains(host.getBlockPos())) continue;
            try {
                // The scan throws IllegalArgumentException when no valid enclosure surrounds the
                // host; that case is handled by the catch below.
                var shape = ScreenTopologyCache.scan(level, host.getBlockPos());
                for (var cell : shape.walls()) seen.add(new BlockPos(cell.x(), cell.y(), cell.z()));
                // Members are the hosts whose own position is a wall cell of this shape.
                var members = hosts.stream().filter(member -> shape.walls().contains(cell(member.getBlockPos()))).toList();
                // An old cabin is reused when it is stationary, unclaimed, and either its anchor
                // is a member or some member carries its settings id.
                var found = state.cabins.stream().filter(cabin -> cabin.moving == null && !consumed.contains(cabin)
                        && (members.contains(cabin.anchor) || members.stream().anyMatch(member -> cabin.settings.id != null && cabin.settings.id.equals(member.settings.id))))
                        .findFirst().orElse(null);
                // Among the members, the host with the highest settings revision supplies the
                // newest settings; with no members it falls back to the scanned host.
                var newest = members.stream().max(Comparator.comparingLong(member -> member.settings.revision)).orElse(host);
                // changed decides between a cheap reapply and a full publish plus receiver rebuild
                // further down.
                boolean changed = found == null || !found.shape.equals(shape);
                var cabin = found == null ? new Cabin(level, host, shape, newest.settings.copy()) : found;
                // Re-anchors when the old anchor is gone or lies outside the new shape, using the
                // lowest-sorted member.
                if (cabin.anchor.isRemoved() || !members.contains(cabin.anchor)) cabin.anchor = members.get(0);
                // A member saved with revision 2000 beats a cabin holding 1500, so the cabin
                // adopts a copy of that member's settings.
                if (newest.settings.revision > cabin.settings.revision) { cabin.settings = newest.settings.copy(); changed = true; }
                // When two cabins split from one and both carry the same id, the second one
                // reached in sorted order gets a fresh random id.
                if (cabin.settings.id == null || !ids.add(cabin.settings.id)) { cabin.settings.id = UUID.randomUUID(); ids.add(cabin.settings.id); changed = true; }
                var origin = new BlockPos(shape.min().x(), shape.min().y(), shape.min().z());
                // The origin is the shape's minimum corner; moving it lets position-relative
                // settings such as the HUD centre follow the shape.
                if (!origin.equals(cabin.settings.origin)) { cabin.settings.moveOrigin(origin); changed = true; }
                // A successful scan means the enclosure is whole again, so the damage flag is
                // cleared.
                if (cabin.damaged) { cabin.damaged = false; changed = true; }
                cabin.shape = shape;
                cabin.members = members;
                consumed.add(cabin);
                cabins.add(cabin);
                ScreenFaces.paint(level, shape);
                // An unchanged cabin only pushes its settings to the members and refreshes locks,
                // without a revision bump and without rebuilding receivers.
                if (!changed && found != null) {
                    for (var member : members) member.apply(cabin.settings);
                    cabin.locks(cabin.settings.power || cabin.settings.animating(level.getGameTime()));
                } else { cabin.publish(); cabin.radio(); }
            } catch (IllegalArgumentException bad) {
                // Marking the failing host as seen keeps it out of the rest of this pass.
                seen.add(host.getBlockPos());
            }
        }
        // Cabins on contraptions come from MovingScreens and are appended without being matched
        // against the scan.
        if (level instanceof ServerLevel server) for (var moving : MovingScreens.cabins(server)) cabins.add(moving);
        // Old cabins that no shape reclaimed lose their receivers and have their doors unlocked.
        for (var cabin : state.cabins) if (!consumed.contains(cabin)) { cabin.stop(); cabin.locks(false); }
        state.cabins = cabins;
    }

    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        // Only server levels are processed, so client levels never rebuild or toggle power.
        if (event.getLevel().isClientSide()) return;
        PanelStore.refresh(event.getLevel());
        var state = worlds.get(event.getLevel());
        // Without a state no host has registered and no rebuild has run for this level, so there
        // is nothing to tick.
        if (state == null) return;
        // Rebuilds at most once per 20 game ticks unless a click or a tool forces one sooner.
        if (event.getLevel().getGameTime() - state.scanned >= 20) rebuild(event.getLevel());
        // Group ids already toggled this tick; since power spreads to the whole group, a second
        // cabin of the group reacting to the same pulse would switch it straight back.
        Set<UUID> powered = new HashSet<>();
        for (var cabin : state.cabins) {
            // Outside experimental mode a powered cabin whose door or trapdoor stands open is
            // switched off at once.
            if (!RenderConfig.experimental() && cabin.settings.power && openEntrance(cabin)) {
                cabin.settings.setPower(false, cabin.level.getGameTime(), null);
                cabin.publish();
            }
            if (cabin.moving == null && RadarHooks.available()) RadarBridge.tick(cabin);
            // Called every tick, but thanks to the cached lock state only an actual change touches
            // blocks.
            cabin.locks(cabin.settings.power || cabin.settings.animating(cabin.level.getGameTime()));
            // A toggle happens when bit 0 of the drained latch value is set; in experimental mode
            // a grouped cabin toggles only if its group has not already toggled this tick.
            if (cabin.receiver != null && (cabin.receiver.latch.drain() & 1) != 0 && (!RenderConfig.experimental() || cabin.settings.group == null || powered.add(cabin.settings.group))) {
                power(cabin, !cabin.settings.power, null);
                cabin.publish();
            }
            // The mouse receiver flips mouseLock instead of power and is not limited per group.
            if (cabin.mouseReceiver != null && (cabin.mouseReceiver.latch.drain() & 1) != 0) {
                cabin.settings.mouseLock = !cabin.settings.mouseLock;
                cabin.publish();
            }
        }
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (event.getLevel().isClientSide()) return;
        // Removing the state and stopping every cabin takes its receivers out of the link network
        // when the level goes away.
        var state = worlds.remove(event.getLevel());
        if (state != null) for (var cabin : state.cabins) cabin.stop();
    }

    /**
     * Returns the first stationary cabin whose walls contain the position; moving cabins are never
     * found this way.
     */
    public static Cabin find(Level level, BlockPos pos) {
        var state = worlds.get(level);
        if (state == null) return null;
        return state.cabins.stream().filter(cabin -> cabin.moving == null && cabin.shape.walls().contains(cell(pos))).findFirst().orElse(null);
    }

    @SubscribeEvent
    public static void click(PlayerInteractEvent.RightClickBlock event) {
        // Each of the three tools cancels the click on both sides so no block interaction follows,
        // and it runs only on the server.
        if (event.getHand() == InteractionHand.MAIN_HAND && event.getItemStack().is(DrateBex.CABIN_SELECTOR.get())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            if (!event.getLevel().isClientSide()) DrateBex.CABIN_SELECTOR.get().useOn(new UseOnContext(event.getEntity(), event.getHand(), event.getHitVec()));
            return;
        }
        if (event.getHand() == InteractionHand.MAIN_HAND && event.getItemStack().is(DrateBex.HUD_LOCATOR.get())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            if (!event.getLevel().isClientSide() && event.getEntity() instanceof ServerPlayer player) locateHud(player, event.getPos());
            return;
        }
        if (event.getHand() == InteractionHand.MAIN_HAND && event.getItemStack().is(DrateBex.HIGHLIGHT_TOOL.get())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            if (!event.getLevel().isClientSide()) DrateBex.HIGHLIGHT_TOOL.get().useOn(new UseOnContext(event.getEntity(), event.getHand(), event.getHitVec()));
            return;
        }
        // Past the tools, only an empty main hand interacts with screens.
        if (event.getHand() != InteractionHand.MAIN_HAND || !event.getItemStack().isEmpty()) return;
        // Tests the painted-face bit of the clicked face: clicking the up face, direction value 1,
        // tests mask bit 1 << 1, which is 2.
        boolean screen = (PanelStore.mask(event.getLevel(), event.getPos()) & 1 << event.getHitVec().getDirection().get3DDataValue()) != 0;
        // The client cancels only when a painted face was hit; the server decides every other case
        // itself.
        if (event.getLevel().isClientSide()) {
            if (screen) { event.setCanceled(true); event.setCancellationResult(InteractionResult.SUCCESS); }
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        var state = event.getLevel().getBlockState(event.getPos());
        // Doors and trapdoors are claimed only while sneaking, so a plain click still works them
        // normally.
        if (!state.is(DrateBex.DISPLAY.get()) && !state.is(DrateBex.THIN_DISPLAY.get()) && !((DrateBex.isDoor(state) || state.is(DrateBex.TRAPDOOR.get())) && player.isShiftKeyDown()) && !screen) return;
        event.setCanceled(true); event.setCancellationResult(InteractionResult.SUCCESS);
        // Rebuilding first makes find see the current blocks even between the 20-tick scans.
        rebuild(event.getLevel());
        var cabin = find(event.getLevel(), event.getPos());
        if (cabin == null) {
            player.displayClientMessage(Component.literal("没有识别到完整座舱，请补齐显示器和座舱门。"), true);
            return;
        }
        // Sneaking sends the settings packet instead of toggling power; the power call reports its
        // own failure message.
        if (player.isShiftKeyDown()) {
            CabinPackets.send(player, cabin, true);
        } else if (power(cabin, !cabin.settings.power, player, event.getPos())) {
            cabin.publish();
            player.displayClientMessage(Component.literal(cabin.settings.power ? "座舱已开机" : "座舱已关机"), true);
        }
    }

    /**
     * Unlike find, this also matches moving cabins.
     */
    public static Cabin byId(Level level, UUID id) {
        var state = worlds.get(level);
        return state == null ? null : state.cabins.stream().filter(cabin -> id.equals(cabin.settings.id)).findFirst().orElse(null);
    }

    /**
     * Picks the cabin a player means by distance from the eye in each cabin's own frame,
     * optionally limited to the structure connected to a preferred position.
     */
    public static Cabin forHighlight(ServerPlayer player, BlockPos preferred) {
        rebuild(player.level());
        var state = worlds.get(player.level());
        if (state == null) return null;
        // With a preferred position, only cabins whose body connects to the sub-level at that
        // position qualify.
        SubLevel bound = preferred == null ? null : HighlightStructures.at(player.level(), preferred);
        Cabin best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (var cabin : state.cabins) {
            SubLevel body = body(cabin);
            if (bound != null && !HighlightStructures.connected(player.serverLevel(), body, bound)) continue;
            var eye = localEye(player, cabin);
            double distance = Double.POSITIVE_INFINITY;
            // The distance is the squared distance to the nearest wall cell centre.
            for (var cell : cabin.shape.walls()) distance = Math.min(distance, eye.distanceSquared(cell.x() + .5, cell.y() + .5, cell.z() + .5));
            // Standing inside the interior shrinks the distance a thousandfold, so the enclosing
            // cabin wins over a closer outside wall.
            if (cabin.shape.interior().contains(cell(net.minecraft.core.BlockPos.containing(eye.x, eye.y, eye.z)))) distance *= .001;
            // Without a preferred position a cabin counts only within squared distance 256, which
            // is 16 blocks; an eye 20 blocks away scores 400 and is skipped.
            if (preferred != null || distance <= 256) {
                if (distance < bestDistance) { best = cabin; bestDistance = distance; }
            }
        }
        // in experimental mode a grouped cabin resolves to the largest cabin of its group
        if (best != null && RenderConfig.experimental() && best.settings.group != null) {
            final var group = best.settings.group;
            final var chosen = best;
            // Picks the group member with the most wall cells, breaking ties by the lowest anchor
            // position, and keeps the first choice if no member qualifies.
            best = state.cabins.stream().filter(cabin -> group.equals(cabin.settings.group) && sameAssembly(chosen, cabin)).sorted(Comparator.comparingInt((Cabin cabin) -> cabin.shape.walls().size()).reversed().thenComparing(cabin -> cabin.anchor.getBlockPos())).findFirst().orElse(chosen);
        }
        return best;
    }

    // the physical body owning a cabin
    public static SubLevel body(Cabin cabin) {
        // A moving cabin is located through its contraption's controller position; without one no
        // body is found.
        BlockPos source = cabin.moving == null ? cabin.anchor.getBlockPos() : HighlightStructures.controller(cabin.moving);
        return source == null ? null : HighlightStructures.at(cabin.level, source);
    }

    /**
     * Matches by contraption identity.
     */
    public static Cabin moving(Level level, AbstractContraptionEntity contraption) {
        var state = worlds.get(level);
        return state == null ? null : state.cabins.stream().filter(cabin -> cabin.moving == contraption).findFirst().orElse(null);
    }

    /**
     * Only server levels can pass, so any client-side comparison reports false.
     */
    static boolean sameAssembly(Cabin first, Cabin second) {
        return first.level == second.level && first.level instanceof ServerLevel server
                && HighlightStructures.connected(server, body(first), body(second));
    }

    /**
     * Joins second, together with its previous group, into first's group, provided every physical
     * body's cabins validate together; nothing is changed if validation fails.
     */
    static boolean group(Cabin first, Cabin second) {
        if (!RenderConfig.experimental() || !sameAssembly(first, second)) return false;
        // A fresh random id is used when first has no group yet.
        java.util.UUID id = first.settings.group != null ? first.settings.group : java.util.UUID.randomUUID();
        // Keeping second's old group pulls every cabin that shared it into the merged group as
        // well.
        java.util.UUID old = second.settings.group;
        java.util.List<Cabin> affected = worlds.get(first.level).cabins.stream()
                .filter(cabin -> sameAssembly(first, cabin)
                        && (cabin == first || cabin == second || id.equals(cabin.settings.group)
                        || old != null && old.equals(cabin.settings.group)))
                .toList();
        // Cabins are bucketed by the identity of their physical body, the contraption for moving
        // cabins and the sub-level otherwise, so validation checks each body's shapes together.
        java.util.IdentityHashMap<Object, java.util.List<Cabin>> bodies = new java.util.IdentityHashMap<>();
        for (var cabin : affected) bodies.computeIfAbsent(cabin.moving != null ? cabin.moving : body(cabin), ignored -> new java.util.ArrayList<>()).add(cabin);
        try {
            GroupedCabin.validateBodies(bodies.values().stream()
                    .map(list -> list.stream().map(cabin -> cabin.shape).toList()).toList());
        } catch (IllegalArgumentException noncontiguous) {
            return false;
        }
        for (var cabin : affected) {
            cabin.settings.group = id;
            // Every affected cabin takes first's power state, so a merged group is never half
            // powered.
            cabin.settings.setPower(first.settings.power, cabin.level.getGameTime(), null);
            cabin.publish();
        }
        return true;
    }

    /**
     * Convenience form with no recorded position.
     */
    public static boolean power(Cabin cabin, boolean wanted, ServerPlayer actor) { return power(cabin, wanted, actor, null); }

    public static boolean power(Cabin cabin, boolean wanted, ServerPlayer actor, BlockPos position) {
        // Only switching on can be refused; switching off always succeeds.
        if (wanted && !RenderRules.mayStart(RenderConfig.experimental(), cabin.damaged, openEntrance(cabin))) {
            if (actor != null) {
                actor.displayClientMessage(Component.literal("无法开机：请修复座舱结构并关闭座舱门。"), true);
            }
            return false;
        }
        cabin.settings.setPower(wanted, cabin.level.getGameTime(), position);
        // In experimental mode the change spreads to the other group members in the same assembly
        // and each of them is published here, while the caller publishes the cabin itself.
        if (RenderConfig.experimental() && cabin.settings.group != null) {
            var state = worlds.get(cabin.level);
            if (state != null) for (var cabin2 : state.cabins) if (cabin2 != cabin && cabin.settings.group.equals(cabin2.settings.group) && sameAssembly(cabin, cabin2)) {
                cabin2.settings.setPower(wanted, cabin.level.getGameTime(), null);
                cabin2.publish();
            }
        }
        return true;
    }

    public static boolean openEntrance(Cabin cabin) {
        if (cabin.moving != null) return false;
        for (var cell : cabin.shape.walls()) {
            var state = cabin.level.getBlockState(new BlockPos(cell.x(), cell.y(), cell.z()));
            // Any door or trapdoor in the walls whose OPEN property is true counts as an open
            // entrance.
            if ((DrateBex.isDoor(state) || state.is(DrateBex.TRAPDOOR.get())) && state.getValue(BlockStateProperties.OPEN)) return true;
        }
        return false;
    }

    public static void renderModeChanged() {
        // Iterates over copies because rebuild, called inside the loop, replaces each state's
        // cabin list.
        for (var loaded : new ArrayList<>(worlds.entrySet())) {
            for (var cabin : new ArrayList<>(loaded.getValue().cabins)) {
                // outside experimental mode an open cabin cannot stay powered
                if (!RenderConfig.experimental() && (cabin.shape.open() || openEntrance(cabin)) && cabin.settings.power)
                    cabin.settings.setPower(false, cabin.level.getGameTime(), null);
                // outside experimental mode an open cabin loses its painted faces
                if (cabin.moving == null && !RenderConfig.experimental() && cabin.shape.open())
                    for (var cell : cabin.shape.walls()) PanelStore.paint(cabin.level, new BlockPos(cell.x(), cell.y(), cell.z()), 0);
                // Forgetting the cached lock state makes the publish below rewrite door locks
                // under the new mode.
                cabin.doorsLocked = null;
                cabin.publish();
            }
            // A rescan afterwards regroups the cabins under the rules of the new mode.
            rebuild(loaded.getKey());
        }
    }

    /**
     * Marks a powered or animating cabin as damaged when a block at the position breaks, stopping
     * its receivers and reporting the fault.
     */
    public static void broken(Level level, BlockPos pos) {
        if (level.isClientSide()) return;
        var cabin = find(level, pos);
        // Open shapes and cabins already damaged are ignored, as are positions outside every
        // stationary cabin.
        if (cabin == null || cabin.damaged || cabin.shape.open()) return;
        // A cabin that is off and not animating breaks silently and simply regroups on the next
        // rebuild.
        if (!cabin.settings.power && !cabin.settings.animating(level.getGameTime())) return;
        cabin.damaged = true;
        // Receivers stay down while damaged, because radio refuses to recreate them until a
        // rebuild clears the flag.
        cabin.stop();
        cabin.settings.fault(level.getGameTime(), pos);
        // Drops the broken host and any removed hosts; the anchor moves only when at least one
        // member remains.
        cabin.members = cabin.members.stream().filter(host -> !host.isRemoved() && !host.getBlockPos().equals(pos)).toList();
        if (!cabin.members.isEmpty()) cabin.anchor = cabin.members.get(0);
        cabin.publish();
        CabinPackets.fault(cabin);
    }

    /**
     * Sets or clears the HUD centre from the player's eye, either on the clicked cabin or on the
     * nearest cabin in range.
     */
    public static void locateHud(net.minecraft.server.level.ServerPlayer player, BlockPos clicked) {
        rebuild(player.level());
        var state = worlds.get(player.level());
        // A clicked cabin is used only if the player is inside it or within 8 blocks of one of its
        // walls.
        var entered = clicked == null ? null : find(player.level(), clicked);
        if (entered != null && !allowed(player, entered)) entered = null;
        var cabin = entered;
        // The nearest-cabin search accepts only squared distances below 64, which is 8 blocks.
        double bestDistance = 64;
        if (cabin == null && state != null) for (var candidate : state.cabins) {
            var eye = localEye(player, candidate);
            double distance = Double.POSITIVE_INFINITY;
            for (var cell : candidate.shape.walls()) distance = Math.min(distance, eye.distanceSquared(cell.x() + .5, cell.y() + .5, cell.z() + .5));
            // Inside the interior the distance is scaled by 0.01: an eye 10 blocks from the
            // nearest wall scores 100 normally but 1 from the inside, well under 64.
            if (candidate.shape.interior().contains(cell(BlockPos.containing(eye.x, eye.y, eye.z)))) distance *= .01;
            if (distance < bestDistance) { cabin = candidate; bestDistance = distance; }
        }
        if (cabin == null) {
            player.displayClientMessage(Component.literal("附近没有可定位的座舱；请靠近贴片屏幕或完整座舱。"), true);
            return;
        }
        // Sneaking clears the centre.
        if (player.isShiftKeyDown()) {
            cabin.settings.hudCenter = null;
        } else {
            var eye = localEye(player, cabin);
            var origin = cabin.settings.origin;
            // The centre is stored relative to the settings origin, the shape's minimum corner, so
            // it stays put when rebuild moves the origin along with the shape.
            cabin.settings.hudCenter = new net.minecraft.world.phys.Vec3(eye.x - origin.getX(), eye.y - origin.getY(), eye.z - origin.getZ());
        }
        // Each group member gets the same eye measured in its own frame and relative to its own
        // origin.
        if (RenderConfig.experimental() && cabin.settings.group != null) {
            for (var member : state.cabins) if (member != cabin && cabin.settings.group.equals(member.settings.group) && sameAssembly(cabin, member)) {
                var eye = localEye(player, member);
                member.settings.hudCenter = player.isShiftKeyDown() ? null : new net.minecraft.world.phys.Vec3(eye.x - member.settings.origin.getX(), eye.y - member.settings.origin.getY(), eye.z - member.settings.origin.getZ());
                member.publish();
            }
        }
        cabin.publish();
        player.displayClientMessage(Component.literal(player.isShiftKeyDown() ? "HUD 已恢复自动中心" : "HUD 中心已设为当前头部位置（共享）"), true);
    }

    /**
     * Returns the player's eye in the block coordinates of the cabin's walls, so distances to wall
     * cells and interior checks compare like with like.
     */
    private static org.joml.Vector3d localEye(net.minecraft.server.level.ServerPlayer player, Cabin cabin) {
        // For a moving cabin the eye is carried out of the player's sub-level pose, into the cabin
        // body's pose, and then into contraption-local coordinates.
        if (cabin.moving != null) {
            var eye = player.getEyePosition();
            SubLevel body = body(cabin);
            SubLevel playerBody = HighlightStructures.at(player.level(), BlockPos.containing(eye));
            org.joml.Vector3d point = new org.joml.Vector3d(eye.x, eye.y, eye.z);
            // The pose mapping is skipped when player and cabin share the same body, since the
            // coordinates already agree.
            if (playerBody != null && playerBody != body) playerBody.logicalPose().transformPosition(point);
            if (body != null && playerBody != body) body.logicalPose().transformPositionInverse(point);
            // A partial tick of 1 takes the contraption's position for the current tick.
            var local = cabin.moving.toLocalVector(new net.minecraft.world.phys.Vec3(point.x, point.y, point.z), 1);
            return new org.joml.Vector3d(local.x, local.y, local.z);
        }
        var eye = player.getEyePosition();
        var local = new org.joml.Vector3d(eye.x, eye.y, eye.z);
        var container = SubLevelContainer.getContainer(player.serverLevel());
        // Stationary cabins need pose mapping only when their anchor lies inside the sub-level
        // container's bounds.
        if (container != null && container.inBounds(cabin.anchor.getBlockPos())) {
            var cabinPlot = container.getPlot(new ChunkPos(cabin.anchor.getBlockPos()));
            var playerPlot = container.getPlot(new ChunkPos(BlockPos.containing(eye)));
            // When the player is in another plot, or in none, the eye is mapped out of the
            // player's plot pose if present and then into the cabin plot's pose.
            if (cabinPlot != null && playerPlot != cabinPlot) {
                if (playerPlot != null) playerPlot.getSubLevel().logicalPose().transformPosition(local);
                cabinPlot.getSubLevel().logicalPose().transformPositionInverse(local);
            }
        }
        return local;
    }

    /**
     * Within reach means inside the interior or within 8 blocks, squared distance 64, of any wall
     * cell centre.
     */
    private static boolean allowed(net.minecraft.server.level.ServerPlayer player, Cabin cabin) {
        var eye = localEye(player, cabin);
        if (cabin.shape.interior().contains(cell(BlockPos.containing(eye.x, eye.y, eye.z)))) return true;
        // The distance is measured to the centres of the wall cells.
        for (var cell : cabin.shape.walls()) if (eye.distanceSquared(cell.x() + .5, cell.y() + .5, cell.z() + .5) <= 64) return true;
        return false;
    }

    /**
     * Applies one settings operation from a client packet to the stationary cabin at the given
     * position, then publishes and resends the state.
     */
    public static void action(net.minecraft.server.level.ServerPlayer player, CabinPackets.Action action) {
        var cabin = find(player.level(), action.pos());
        if (cabin == null) return;
        // A player out of reach may still use ops 8 and above if the highlight tool in their main
        // hand is bound to this cabin.
        if (!allowed(player, cabin) && !(action.op() >= 8 && HighlightTool.bound(player.getMainHandItem(), cabin)))
            return;
        switch (action.op()) {
            // Only sends the full state back, returning before any publish.
            case 0 -> { CabinPackets.send(player, cabin, true); return; }
            // A refused power-on returns without publishing or resending.
            case 1 -> { if (!power(cabin, !cabin.settings.power, player)) return; }
            // Switching off cannot be refused, so the result is ignored.
            case 2 -> power(cabin, false, player);
            case 3 -> cabin.settings.opacity = Math.clamp(action.value(), 0, 100);
            case 4, 5 -> {
                // Accepts -1 to clear the item, main inventory slots 0 to 35, or slot 40, the
                // offhand.
                if (action.value() != -1 && (action.value() < 0 || action.value() >= 36) && action.value() != 40) return;
                var stack = action.value() == -1 ? net.minecraft.world.item.ItemStack.EMPTY : player.getInventory().getItem(action.value()).copyWithCount(1);
                if (action.op() == 4) cabin.settings.first = stack; else cabin.settings.second = stack;
                // Receivers must be rebuilt because their frequency key is fixed when they are
                // created.
                cabin.radio();
            }
            case 6 -> { cabin.settings.wireless = action.value() != 0; cabin.radio(); }
            case 7 -> {
                if (cabin.settings.animating(cabin.level.getGameTime())) return;
                // The heading is wrapped into 0 to 359: -90 becomes 270 and 450 becomes 90, and
                // changes are ignored while animating.
                cabin.settings.heading = Math.floorMod(action.value(), 360);
            }
            case 8, 9, 10, 11 -> {
                // Rechecked here because players within reach pass the earlier gate without a
                // bound tool.
                if (!HighlightTool.bound(player.getMainHandItem(), cabin)) return;
                HighlightTool.action(player, cabin, action.op(), action.value());
            }
            case 12 -> {
                cabin.settings.highlightOpacity = Math.clamp(action.value(), 0, 100);
                // Rewrites every highlight with the new opacity so existing entries follow the
                // shared setting.
                for (int i = 0; i < cabin.settings.highlights.size(); i++) {
                    var highlight = cabin.settings.highlights.get(i);
                    cabin.settings.highlights.set(i, highlight.withOpacity(cabin.settings.highlightOpacity));
                }
            }
            case 13 -> cabin.settings.hudScale = Math.clamp(action.value(), 50, 2000);
            case 14 -> cabin.settings.hudColor = action.value() & 0xFFFFFF;
            case 15, 16, 17 -> {
                // Selects one byte of the 24-bit colour: op 15 shifts by 16, op 16 by 8 and op 17
                // by 0. Op 16 with value 300 on 0x123456 clamps to 255 and yields 0x12FF56.
                int shift = (17 - action.op()) * 8;
                cabin.settings.hudColor = (cabin.settings.hudColor & ~(0xFF << shift)) | Math.clamp(action.value(), 0, 255) << shift;
            }
            case 18 -> cabin.settings.seamOpacity = Math.clamp(action.value(), 0, 100);
            // Toggles one of the six HUD mask bits; values outside 0 to 5 are ignored.
            case 19 -> { if (action.value() < 0 || action.value() > 5) return; cabin.settings.hudMask ^= 1 << action.value(); }
            // Ops 21 and 22 return without publishing, as do unknown ops.
            case 21 -> { return; }
            case 22 -> { return; }
            case 23 -> cabin.settings.mouseLock = !cabin.settings.mouseLock;
            case 24 -> { cabin.settings.mouseWireless = action.value() != 0; cabin.radio(); }
            case 25, 26 -> {
                if (action.value() != -1 && (action.value() < 0 || action.value() >= 36) && action.value() != 40) return;
                var stack = action.value() == -1 ? net.minecraft.world.item.ItemStack.EMPTY : player.getInventory().getItem(action.value()).copyWithCount(1);
                if (action.op() == 25) cabin.settings.mouseFirst = stack; else cabin.settings.mouseSecond = stack;
                cabin.radio();
            }
            case 27 -> cabin.settings.hudBrightness = Math.clamp(action.value(), 0, 300);
            default -> { return; }
        }
        // Every op that reaches this point publishes, which bumps the revision and pushes the
        // settings to the members.
        cabin.publish();
        // Highlight ops 8 to 11 resend the highlight state; every other op resends the cabin
        // settings.
        if (action.op() >= 8 && action.op() <= 11) HighlightTool.send(player, cabin, false);
        else CabinPackets.send(player, cabin, false);
    }
}
