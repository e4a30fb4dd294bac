/*
 * Keeps a server-side registry of laser reticle nodes for each level and wires each node to up to
 * two Create Frequency Link receivers. A node is either a placed block entity or a reticle block
 * carried inside a moving contraption. Lookups create nodes on demand from a Target, and player
 * actions edit the node's LaserSettings, write them back to the block entity or the contraption's
 * block NBT, and send them to clients. A tick handler rescans contraptions every 20 ticks, drops
 * dead nodes, refreshes ballistics data every 5 ticks, and turns latched link signals into power
 * toggles or mode changes. When a level unloads, all of its receivers are stopped.
 */
package dev.dratebex;

import com.simibubi.create.Create;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;

import dev.dratebex.LaserPackets.Target;
import dev.dratebex.compat.CbcBallistics;
import dev.dratebex.region.CannonBallistics;
import dev.dratebex.region.PulseLatch;
import dev.ryanhcode.sable.Sable;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Laser nodes and their Frequency Link receivers. */
@EventBusSubscriber(modid = "omni_display")
public final class LaserControl {
    /**
     * Per-level state, keyed by identity. Entries are created lazily by add, node and tick, and
     * removed on level unload.
     */
    private static final Map<ServerLevel, World> worlds = new IdentityHashMap<>();
    /**
     * Caches, per contraption class, a reflective handle to a Map field named
     * presentBlockEntities, found by walking up the superclass chain. The result is empty when no
     * such field exists or it cannot be made accessible, so the search runs once per class.
     */
    private static final ClassValue<Optional<Field>> presentFields = new ClassValue<>() {
        @Override
        protected Optional<Field> computeValue(Class<?> type) {
            for (Class<?> scan = type; scan != null; scan = scan.getSuperclass())
                try {
                    Field field = scan.getDeclaredField("presentBlockEntities");
                    if (Map.class.isAssignableFrom(field.getType()) && field.trySetAccessible())
                        return Optional.of(field);
                } catch (NoSuchFieldException ignored) {
                }
            return Optional.empty();
        }
    };

    /**
     * Returns the block entity a contraption keeps for pos in that map, so its in-memory settings
     * can follow the stored NBT. Returns null when the class has no such field or the entry is not
     * a reticle entity.
     */
    private static ReticleBlock.Entity presentHost(Contraption contraption, BlockPos pos) {
        var field = presentFields.get(contraption.getClass());
        if (field.isEmpty()) return null;
        try {
            Object entity = ((Map<?, ?>) field.get().get(contraption)).get(pos);
            return entity instanceof ReticleBlock.Entity control ? control : null;
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Cannot synchronize CBC laser block entity", exception);
        }
    }

    /**
     * Holds nodes keyed by Target and, for each contraption entity, the block count seen at its
     * last scan; tick uses that count to skip unchanged contraptions.
     */
    private static final class World {
        final Map<Target, Node> nodes = new HashMap<>();
        final Map<AbstractContraptionEntity, Integer> scanned = new IdentityHashMap<>();
    }

    /**
     * Exactly one of be (placed block) and moving (contraption) is non-null, and that choice
     * decides how liveness, location and saving work.
     */
    private static final class Node {
        final ServerLevel level;
        final Target target;
        final ReticleBlock.Entity be;
        final AbstractContraptionEntity moving;
        LaserSettings settings;
        Radio radio;
        Radio modeRadio;

        /**
         * An entity id of -1 marks a placed block. The settings are the block entity's own
         * LaserSettings object, which tick later compares by identity.
         */
        Node(ServerLevel level, ReticleBlock.Entity be) {
            this.level = level;
            this.be = be;
            moving = null;
            target = new Target(-1, be.getBlockPos());
            settings = be.laser;
        }

        /**
         * Loads settings from the "laser" compound of the stored block NBT, or from an empty tag
         * when the block has no NBT; pos must be a key in the contraption's block map.
         */
        Node(ServerLevel level, AbstractContraptionEntity moving, BlockPos pos) {
            this.level = level;
            be = null;
            this.moving = moving;
            target = new Target(moving.getId(), pos);
            CompoundTag source = moving.getContraption().getBlocks().get(pos).nbt();
            settings = LaserSettings.load(source == null ? new CompoundTag() : source.getCompound("laser"), level.registryAccess());
        }

        /**
         * A placed node dies when its block entity is removed or replaced at its position. A
         * contraption node dies when the entity is removed, its contraption is null or
         * disassembled, or the stored block at pos is no longer a reticle.
         */
        boolean alive() {
            return moving == null
                ? !be.isRemoved() && level.getBlockEntity(target.pos()) == be
                : !moving.isRemoved() && moving.getContraption() != null && !moving.getContraption().disassembled
                    && moving.getContraption().getBlocks().containsKey(target.pos())
                    && moving.getContraption().getBlocks().get(target.pos()).state().is(DrateBex.RETICLE.get());
        }

        /**
         * Position reported to the link network. For contraptions this is the controller found by
         * HighlightStructures, or the entity's block position when there is none.
         */
        BlockPos location() {
            if (moving == null) return target.pos();
            BlockPos controller = HighlightStructures.controller(moving);
            return controller != null ? controller : moving.blockPosition();
        }

        /**
         * Marks each receiver dead, stops its latch and removes it from the network. The fields
         * are then nulled, so later ticks do not drain stale latches and a second call does
         * nothing.
         */
        void stop() {
            if (radio != null) {
                radio.alive = false;
                radio.latch.stop();
                Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, radio);
                radio = null;
            }
            if (modeRadio != null) {
                modeRadio.alive = false;
                modeRadio.latch.stop();
                Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, modeRadio);
                modeRadio = null;
            }
        }

        /**
         * Stops the old receivers first, so one node never holds two receivers for the same role.
         * A receiver is created only when its frequency pair is set, and its latch is armed after
         * it joins the network.
         */
        void radio() {
            stop();
            if (settings.hasSignal()) {
                radio = new Radio(this, false);
                Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, radio);
                radio.latch.arm();
            }
            if (settings.hasModeSignal()) {
                modeRadio = new Radio(this, true);
                Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, modeRadio);
                modeRadio.latch.arm();
            }
        }

        /**
         * For a placed block, writes the settings into the block entity, marks it dirty and sends
         * a block update with flag 2 so clients are told. For a contraption, replaces the
         * immutable block info with one carrying a copied tag plus the new "laser" compound, then
         * updates MovingScreens and any present block entity.
         */
        void changed() {
            if (moving == null) {
                be.laser = settings;
                be.setChanged();
                level.sendBlockUpdated(target.pos(), be.getBlockState(), be.getBlockState(), 2);
            } else {
                Contraption contraption = moving.getContraption();
                StructureTemplate.StructureBlockInfo old = contraption.getBlocks().get(target.pos());
                // The block has left the contraption, so nothing is saved and no packet is sent.
                if (old == null) return;
                CompoundTag tag = old.nbt() == null ? new CompoundTag() : old.nbt().copy();
                tag.put("laser", settings.save(level.registryAccess()));
                contraption.getBlocks().put(target.pos(), new StructureTemplate.StructureBlockInfo(old.pos(), old.state(), tag));
                MovingScreens.updateTag(contraption, target.pos(), tag);
                ReticleBlock.Entity present = presentHost(contraption, target.pos());
                if (present != null) present.laser = settings;
            }
            // open is false, so clients only refresh their data. Placed nodes broadcast to the
            // whole dimension; contraption nodes send only to players tracking the entity.
            var packet = new LaserPackets.Data(target, false, settings.save(level.registryAccess()));
            if (moving == null) PacketDistributor.sendToPlayersInDimension(level, packet);
            else PacketDistributor.sendToPlayersTrackingEntity(moving, packet);
        }
    }

    /**
     * A listen-only endpoint: it transmits strength 0 and feeds every received strength into its
     * PulseLatch, which tick drains.
     */
    private static final class Radio implements IRedstoneLinkable {
        final Node node;
        final Couple<RedstoneLinkNetworkHandler.Frequency> key;
        final PulseLatch latch = new PulseLatch();
        boolean alive = true;

        /**
         * mode selects the mode pair (modeFirst/modeSecond) instead of the power pair
         * (first/second). The key is fixed here, so a frequency change needs a new Radio from
         * Node.radio().
         */
        Radio(Node node, boolean mode) {
            this.node = node;
            key = Couple.create(
                RedstoneLinkNetworkHandler.Frequency.of(mode ? node.settings.modeFirst : node.settings.first),
                RedstoneLinkNetworkHandler.Frequency.of(mode ? node.settings.modeSecond : node.settings.second));
        }

        @Override
        public int getTransmittedStrength() {
            return 0;
        }

        @Override
        public void setReceivedStrength(int power) {
            latch.sample(power);
        }

        @Override
        public boolean isListening() {
            return true;
        }

        @Override
        public boolean isAlive() {
            // Turns false either after stop() or when the node dies, which lets the network drop
            // this receiver.
            return alive && node.alive();
        }

        @Override
        public Couple<RedstoneLinkNetworkHandler.Frequency> getNetworkKey() {
            return key;
        }

        @Override
        public BlockPos getLocation() {
            return node.location();
        }
    }

    /**
     * Ignores client-side entities. Any earlier node at the same position is replaced and stopped
     * before the new node starts its receivers.
     */
    public static void add(ReticleBlock.Entity be) {
        if (!(be.getLevel() instanceof ServerLevel level)) return;
        World world = worlds.computeIfAbsent(level, ignored -> new World());
        Node node = new Node(level, be);
        Node old = world.nodes.put(node.target, node);
        if (old != null) old.stop();
        node.radio();
    }

    /**
     * Removes the node only if it belongs to this exact block entity, so a late removal of a
     * replaced entity leaves its successor's node in place.
     */
    public static void remove(ReticleBlock.Entity be) {
        if (!(be.getLevel() instanceof ServerLevel level)) return;
        World world = worlds.get(level);
        if (world == null) return;
        Target target = new Target(-1, be.getBlockPos());
        Node node = world.nodes.get(target);
        if (node != null && node.be == be) {
            node.stop();
            world.nodes.remove(target);
        }
    }

    /**
     * A dead cached node is stopped and dropped first. An entity id below 0 means a placed block,
     * which is looked up only in loaded chunks and registered through add. Otherwise the entity
     * must be a live contraption holding a reticle at pos, and the new node calls changed() at
     * once so the stored NBT and tracking clients match. Returns null when nothing qualifies.
     */
    private static Node node(ServerLevel level, Target target) {
        World world = worlds.computeIfAbsent(level, ignored -> new World());
        Node node = world.nodes.get(target);
        if (node != null && node.alive()) return node;
        if (node != null) {
            node.stop();
            world.nodes.remove(target);
        }
        if (target.entity() < 0) {
            if (level.isLoaded(target.pos()) && level.getBlockEntity(target.pos()) instanceof ReticleBlock.Entity be) {
                add(be);
                return world.nodes.get(target);
            }
            return null;
        }
        if (!(level.getEntity(target.entity()) instanceof AbstractContraptionEntity moving)
            || moving.isRemoved()
            || moving.getContraption() == null) return null;
        var block = moving.getContraption().getBlocks().get(target.pos());
        if (block == null || !block.state().is(DrateBex.RETICLE.get())) return null;
        node = new Node(level, moving, target.pos());
        world.nodes.put(target, node);
        node.radio();
        node.changed();
        return node;
    }

    /**
     * For a placed block, the squared distance from the eye to the block centre, counting Sable
     * sub-levels, must be at most 64, which is 8 blocks. For a contraption, the entity's own
     * block-interaction check decides, with range 8.
     */
    private static boolean reachable(ServerPlayer player, Node node) {
        return node.moving != null
            ? node.moving.canInteractWithBlock(player, node.target.pos(), 8.0)
            : Sable.HELPER.distanceSquaredWithSubLevels(player.level(), player.getEyePosition(),
                node.target.pos().getX() + 0.5, node.target.pos().getY() + 0.5, node.target.pos().getZ() + 0.5) <= 64.0;
    }

    /**
     * Sends settings with open set to true, to this player only. It does so only when the node
     * resolves and is in reach; otherwise the request is ignored without a reply.
     */
    public static void open(ServerPlayer player, Target target) {
        Node node = node(player.serverLevel(), target);
        if (node != null && reachable(player, node)) PacketDistributor.sendToPlayer(player,
            new LaserPackets.Data(target, true, node.settings.save(player.registryAccess())));
    }

    /**
     * Only a sneaking main-hand click on a reticle counts. It returns true on both sides so the
     * click is consumed, but only the server opens the screen.
     */
    public static boolean interact(AbstractContraptionEntity contraption, Player player, BlockPos pos, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND || !player.isShiftKeyDown() || contraption.getContraption() == null) return false;
        var block = contraption.getContraption().getBlocks().get(pos);
        if (block == null || !block.state().is(DrateBex.RETICLE.get())) return false;
        if (player instanceof ServerPlayer server) open(server, new Target(contraption.getId(), pos));
        return true;
    }

    /**
     * Re-checks reach before applying one client edit. Values arrive in fixed point: op 8 with
     * value 125 gives a muzzle speed of 12.5, clamped to 1..400, and marker scale uses hundredths.
     * Unknown ops return without saving.
     */
    public static void action(ServerPlayer player, LaserPackets.Action action) {
        Node node = node(player.serverLevel(), action.target());
        if (node == null || !reachable(player, node)) return;
        boolean frequency = false;
        switch (action.op()) {
            case 1 -> node.settings.power = !node.settings.power;
            case 2 -> node.settings.line = action.value() != 0;
            // Keeps only the low 24 bits, the RGB part.
            case 3 -> node.settings.color = action.value() & 0xFF_FFFF;
            case 5, 6, 14, 15 -> {
                // -1 clears the slot; otherwise main inventory (0-35) or offhand (40)
                if (action.value() != -1
                    && (action.value() < 0 || action.value() >= 36)
                    && action.value() != 40) return;
                // Stores a one-item copy, so the player's inventory is left unchanged.
                var stack = action.value() == -1
                    ? ItemStack.EMPTY
                    : player.getInventory().getItem(action.value()).copyWithCount(1);
                if (action.op() == 5) node.settings.first = stack;
                else if (action.op() == 6) node.settings.second = stack;
                else if (action.op() == 14) node.settings.modeFirst = stack;
                else node.settings.modeSecond = stack;
                frequency = true;
            }
            // Op 7 picks mode 2 when the value is non-zero and mode 1 otherwise; op 16 passes the
            // value straight to setMode.
            case 7 -> node.settings.setMode(action.value() != 0 ? 2 : 1);
            case 8 -> node.settings.muzzleSpeed = Math.clamp(action.value() / 10.0, 1.0, 400.0);
            case 9 -> node.settings.gravity = Math.clamp(action.value() / 10.0, 0.0, 80.0);
            case 10 -> node.settings.duration = Math.clamp(action.value() / 10.0, 1.0, 120.0);
            case 11 -> node.settings.muzzleOffset = Math.clamp(action.value() / 10.0, 0.0, 32.0);
            case 12 -> node.settings.automatic = action.value() != 0;
            case 13 -> node.settings.trajectoryLine = action.value() != 0;
            case 16 -> node.settings.setMode(action.value());
            case 17 -> node.settings.simpleDistance = Math.clamp(action.value() / 10.0, 1.0, 100.0);
            case 18 -> node.settings.markerScale = Math.clamp(action.value() / 100.0, 0.25, 5.0);
            default -> {
                return;
            }
        }
        // Frequency edits rebuild the receivers before changed() saves, and the sender then
        // receives its own copy of the settings.
        if (frequency) node.radio();
        node.changed();
        PacketDistributor.sendToPlayer(player,
            new LaserPackets.Data(node.target, false, node.settings.save(player.registryAccess())));
    }

    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        World world = worlds.computeIfAbsent(level, ignored -> new World());
        // Once every 20 ticks, finds reticles on contraptions that have no node yet. A contraption
        // is rescanned only when its block count changes: 40 then 40 skips it, 40 then 41 rescans
        // it. A contraption with no entry is always scanned.
        if (level.getGameTime() % 20L == 0L) {
            Set<AbstractContraptionEntity> present = Collections.newSetFromMap(new IdentityHashMap<>());
            for (Entity entity : level.getAllEntities()) {
                if (!(entity instanceof AbstractContraptionEntity moving) || moving.isRemoved()
                    || moving.getContraption() == null || moving.getContraption().disassembled) continue;
                present.add(moving);
                int size = moving.getContraption().getBlocks().size();
                Integer old = world.scanned.put(moving, size);
                if (old != null && old == size) continue;
                for (StructureTemplate.StructureBlockInfo block : moving.getContraption().getBlocks().values())
                    if (block.state().is(DrateBex.RETICLE.get()))
                        node(level, new Target(moving.getId(), block.pos()));
            }
            // Forgets contraptions not seen in this pass, so the identity map does not hold
            // removed entities.
            world.scanned.keySet().retainAll(present);
        }
        // Per-tick caches, so several reticles on one contraption read its cannon only once.
        IdentityHashMap<AbstractContraptionEntity, CannonBallistics> cache = new IdentityHashMap<>();
        IdentityHashMap<AbstractContraptionEntity, CannonBallistics> muzzleCache = new IdentityHashMap<>();
        var iterator = world.nodes.values().iterator();
        while (iterator.hasNext()) {
            Node node = iterator.next();
            if (!node.alive()) {
                node.stop();
                iterator.remove();
            } else {
                // The block entity now holds a different LaserSettings object, so the node adopts
                // it and rebuilds its receivers to pick up its frequencies.
                if (node.be != null && node.settings != node.be.laser) {
                    node.settings = node.be.laser;
                    node.radio();
                }
                // Every 5 ticks, recomputes muzzle data. Placed reticles, and every node when
                // createbigcannons is not loaded, get an unavailable result. Comparing the saved
                // tags avoids sending packets when nothing has changed.
                if (level.getGameTime() % 5L == 0L) {
                    CannonBallistics muzzle = node.moving == null
                        ? CannonBallistics.unavailable("未组装火炮")
                        : muzzleCache.computeIfAbsent(node.moving, scan -> ModList.get().isLoaded("createbigcannons")
                            ? CbcBallistics.muzzle(scan)
                            : CannonBallistics.unavailable("未安装CBC"));
                    CompoundTag data = muzzle.save();
                    if (!data.equals(node.settings.muzzleData)) {
                        node.settings.muzzleData = data;
                        node.changed();
                    }
                }
                // Automatic ballistics run only when both trajectory and automatic are on.
                if (level.getGameTime() % 5L == 0L && node.settings.trajectory && node.settings.automatic) {
                    var ballistics = node.moving == null
                        ? CannonBallistics.unavailable("请先将瞄准器与CBC火炮组装")
                        : cache.computeIfAbsent(node.moving, scan -> ModList.get().isLoaded("createbigcannons")
                            ? CbcBallistics.read(level, scan)
                            : CannonBallistics.unavailable("未安装CBC"));
                    CannonBallistics last = CannonBallistics.load(node.settings.automaticData);
                    // If the fresh reading is not ready but the previous automatic data and the
                    // current muzzle data are, the previous values are kept under a new message
                    // instead of an unready result.
                    if (!ballistics.ready() && last.ready() && CannonBallistics.load(node.settings.muzzleData).ready())
                        ballistics = new CannonBallistics(true, "沿用上一发弹药", last.speed(),
                            last.gravity(), last.x(), last.y(), last.z(), last.dx(), last.dy(), last.dz());
                    CompoundTag data = ballistics.save();
                    if (!data.equals(node.settings.automaticData)) {
                        node.settings.automaticData = data;
                        node.changed();
                    }
                }
                // An odd drained value toggles power, at most once per tick.
                if (node.radio != null && (node.radio.latch.drain() & 1) != 0) {
                    node.settings.power = !node.settings.power;
                    node.changed();
                }
                if (node.modeRadio != null && (node.modeRadio.latch.drain() & 1) != 0) {
                    // Cycles the mode 0, 1, 2 and back to 0.
                    node.settings.setMode((node.settings.mode + 1) % 3);
                    node.changed();
                }
            }
        }
    }

    /**
     * Stops every receiver of the unloading level, so the link network drops them, and discards
     * that level's nodes.
     */
    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        World world = worlds.remove(event.getLevel());
        if (world != null) for (Node node : world.nodes.values()) node.stop();
    }

}
