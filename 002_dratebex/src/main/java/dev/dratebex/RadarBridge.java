/*
 * Connects cabins from CabinManager to a radar network and lets a player inside a cabin lock radar
 * targets by aiming at a wall screen. place() handles a right-click with a data link item, puts
 * the link on a cabin wall and records ownership on both the link and the network controller.
 * controller() is called again from tick() and select() to find the link and controller, repair
 * their offsets and keep both claims current; disconnect() drops both. tick() sends the link state
 * and the selected target to each player inside. select() casts the aim ray against the radar
 * tracks and submits the nearest hit to the controller. CLICKS and the reflected SAFE_ZONES field
 * are the only static state.
 */
package dev.dratebex;

import com.happysg.radar.block.behavior.networks.NetworkData;
import com.happysg.radar.block.behavior.networks.config.DetectionConfig;
import com.happysg.radar.block.controller.networkcontroller.NetworkFiltererBlockEntity;
import com.happysg.radar.block.datalink.DataLinkBlock;
import com.happysg.radar.block.datalink.DataLinkBlockEntity;
import com.happysg.radar.block.datalink.DataLinkBlockItem;
import com.happysg.radar.block.radar.behavior.IRadar;
import com.happysg.radar.block.radar.track.RadarTrack;
import com.happysg.radar.block.radar.track.TrackCategory;
import com.happysg.radar.compat.vs2.SableUtils;
import com.happysg.radar.config.RadarConfig;

import dev.dratebex.region.Enclosure;
import dev.dratebex.region.RadarAimMath;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3d;

public final class RadarBridge {
    /**
     * Persistent-data key on both the controller and the link that holds the owning cabin's UUID.
     */
    private static final String OWNER = "omni_cabin";
    /**
     * Persistent-data key on the controller that holds the link position relative to the
     * controller, packed with BlockPos.asLong.
     */
    private static final String LINK = "omni_link_offset";
    /**
     * Reflective handle to the controller's private zone list, or null if the lookup failed;
     * select() then reports an interface mismatch and changes nothing.
     */
    private static final Field SAFE_ZONES;

    static {
        // The lookup runs once at class load, and a failure leaves the field null instead of
        // aborting the load.
        Field field = null;
        try {
            field = NetworkFiltererBlockEntity.class.getDeclaredField("safeZones");
            field.setAccessible(true);
        } catch (ReflectiveOperationException ignored) {
            // The radar integration may be in a version that does not expose this field.
        }
        SAFE_ZONES = field;
    }

    /**
     * Passing true shows the message in the action bar instead of the chat log.
     */
    private static void notice(ServerPlayer player, String message) {
        player.displayClientMessage(Component.literal(message), true);
    }

    /**
     * Takes over every right-click made with a data link item; the item is placed by hand further
     * down, only after the pairing, cabin and range checks pass.
     */
    public static void place(final PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getItemStack().getItem() instanceof DataLinkBlockItem item)) {
            return;
        }
        // The event is cancelled on both sides, so the client never predicts a normal placement
        // that the server might then refuse.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (event.getLevel().isClientSide || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        ServerLevel level = player.serverLevel();
        ItemStack stack = event.getItemStack();
        // A copy of the custom data is edited and written back with stack.set at the end, so the
        // stack only changes on success.
        CompoundTag custom = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        BlockPos selected = NbtUtils.readBlockPos(custom, "SelectedFiltererPos").orElse(null);
        // The position must still hold a network filterer block entity; a stale pairing is refused
        // like no pairing.
        if (selected == null || !(level.getBlockEntity(selected) instanceof NetworkFiltererBlockEntity controller)) {
            notice(player, "请先按雷达原版操作，用数据链接器配对网络控制器。");
            return;
        }

        // Rebuilding first makes find() see cabins whose walls changed since the last scan.
        CabinManager.rebuild(level);
        CabinManager.Cabin cabin = CabinManager.find(level, event.getPos());
        if (cabin == null) {
            notice(player, "请先围成完整座舱。");
            return;
        }
        // Refreshes the cabin's stored radar link before checking it.
        controller(cabin);
        // Checked after controller() has run, so a link entry whose block is gone has already been
        // cleared and does not block the new placement.
        if (cabin.settings.radarLink != null) {
            notice(player, "此座舱已有雷达连接，请先拆掉旧链接器。");
            return;
        }
        CompoundTag persisted = controller.getPersistentData();
        // A controller already claimed is refused while its recorded link still exists, or while
        // that chunk is unloaded and cannot be checked. If the link block is gone, the stale claim
        // is removed and placement goes on.
        if (persisted.hasUUID(OWNER)) {
            BlockPos old = controller.getBlockPos().offset(BlockPos.of(persisted.getLong(LINK)));
            if (!level.hasChunkAt(old) || level.getBlockEntity(old) instanceof DataLinkBlockEntity) {
                notice(player, "此网络控制器已连接一个座舱。");
                return;
            }
            persisted.remove(OWNER);
            persisted.remove(LINK);
        }

        // The place context takes the clicked face into account, so placePos is either the clicked
        // block when it is replaceable or the block next to it.
        BlockPlaceContext context = new BlockPlaceContext(new UseOnContext(
                player, event.getHand(), event.getHitVec()));
        BlockPos placePos = context.getClickedPos();
        double range = RadarConfig.server().radarLinkRange.get();
        // Both points are changed to world coordinates first, so a link on a moving sub-level is
        // measured against the controller's real position.
        if (SableUtils.getWorldVec(level, placePos).distanceTo(SableUtils.getWorldVec(level, selected)) > range) {
            notice(player, "超过雷达数据链接距离。");
            return;
        }
        // Placement can fail, for example when the target space is occupied. The block entity is
        // then read back so the code works on the link that was actually placed.
        if (!item.place(context).consumesAction()
                || !(level.getBlockEntity(placePos) instanceof DataLinkBlockEntity link)) {
            notice(player, "链接器放置失败，请确认表面旁有空间。");
            return;
        }

        link.target(selected);
        link.getPersistentData().putUUID(OWNER, cabin.settings.id);
        link.notifyUpdate();
        BlockState linkState = level.getBlockState(placePos);
        if (linkState.hasProperty(DataLinkBlock.LINK_STYLE)) {
            // Flag 3 sends a block update and syncs the new radar link style to clients.
            level.setBlock(placePos, linkState.setValue(DataLinkBlock.LINK_STYLE, DataLinkBlock.LinkStyle.RADAR), 3);
        }
        persisted.putUUID(OWNER, cabin.settings.id);
        // Stored relative to the controller; for example, link (10,64,5) and controller (12,64,5)
        // give offset (-2,0,0).
        persisted.putLong(LINK, placePos.subtract(selected).asLong());
        controller.setChanged();

        // Cabin offsets are kept relative to the cabin origin, like the other cabin positions that
        // settings hold.
        cabin.settings.radarLink = placePos.subtract(cabin.settings.origin);
        cabin.settings.radarController = selected.subtract(cabin.settings.origin);
        cabin.publish();
        // The pairing is used up, so one paired item cannot link a second cabin without pairing
        // again.
        custom.remove("SelectedFiltererPos");
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(custom));
        notice(player, "座舱已连接雷达网络。开机后空手右键外部已探测目标锁定。");
    }

    /**
     * Finds the link attached to this cabin. The stored offset is tried first and only accepted if
     * the link there faces into a wall cell. Otherwise each neighbour of each wall cell is
     * scanned, up to six per cell, and the first link whose facing points back at that wall cell
     * is returned. Returns null if nothing matches.
     */
    private static DataLinkBlockEntity attachedLink(CabinManager.Cabin cabin) {
        if (cabin.settings.radarLink != null) {
            BlockPos pos = cabin.settings.origin.offset(cabin.settings.radarLink);
            if (cabin.level.hasChunkAt(pos)
                    && cabin.level.getBlockEntity(pos) instanceof DataLinkBlockEntity link
                    && cabin.shape.walls().contains(CabinManager.cell(pos.relative(link.getDirection())))) {
                return link;
            }
        }
        for (Enclosure.Cell cell : cabin.shape.walls()) {
            for (Direction direction : Direction.values()) {
                BlockPos pos = new BlockPos(cell.x(), cell.y(), cell.z()).relative(direction);
                if (cabin.level.hasChunkAt(pos)
                        && cabin.level.getBlockEntity(pos) instanceof DataLinkBlockEntity link
                        && pos.relative(link.getDirection()).equals(new BlockPos(cell.x(), cell.y(), cell.z()))) {
                    return link;
                }
            }
        }
        return null;
    }

    /**
     * Finds the link, then the controller in three steps: the stored controller offset, then the
     * link's saved TargetOffset relative to the link, then the link's target position. A
     * controller claimed by a different live link is refused. Otherwise both blocks are claimed
     * for this cabin and the offsets are refreshed, and publish() runs only when an offset
     * changed.
     */
    private static NetworkFiltererBlockEntity controller(CabinManager.Cabin cabin) {
        DataLinkBlockEntity link = attachedLink(cabin);
        if (link == null) {
            // With no link found, the cabin is disconnected only when the stored link spot is
            // loaded and no longer holds a data link block; an unloaded chunk keeps the settings
            // as they are.
            if (cabin.settings.radarLink != null) {
                BlockPos oldLink = cabin.settings.origin.offset(cabin.settings.radarLink);
                if (cabin.level.hasChunkAt(oldLink)
                        && !(cabin.level.getBlockState(oldLink).getBlock() instanceof DataLinkBlock)) {
                    disconnect(cabin);
                }
            }
            return null;
        }
        boolean changed = false;
        BlockPos linkPos = link.getBlockPos();
        BlockPos linkOffset = linkPos.subtract(cabin.settings.origin);
        // changed collects every offset difference so publish() runs at most once per call.
        changed |= !linkOffset.equals(cabin.settings.radarLink);
        cabin.settings.radarLink = linkOffset;
        NetworkFiltererBlockEntity controller = null;
        if (cabin.settings.radarController != null) {
            BlockPos candidate = cabin.settings.origin.offset(cabin.settings.radarController);
            if (cabin.level.hasChunkAt(candidate)
                    && cabin.level.getBlockEntity(candidate) instanceof NetworkFiltererBlockEntity found) {
                controller = found;
            }
        }
        if (controller == null) {
            // Serialising the link's full NBT is the only way here to read its TargetOffset tag.
            BlockPos targetOffset = NbtUtils.readBlockPos(
                    link.saveWithoutMetadata(cabin.level.registryAccess()), "TargetOffset").orElse(null);
            if (targetOffset != null) {
                BlockPos candidate = linkPos.offset(targetOffset);
                if (cabin.level.hasChunkAt(candidate)
                        && cabin.level.getBlockEntity(candidate) instanceof NetworkFiltererBlockEntity found) {
                    controller = found;
                }
            }
        }
        if (controller == null) {
            BlockPos candidate = link.getTargetPosition();
            if (candidate != null && cabin.level.hasChunkAt(candidate)
                    && cabin.level.getBlockEntity(candidate) instanceof NetworkFiltererBlockEntity found) {
                controller = found;
            }
        }
        if (controller == null) {
            if (changed) {
                cabin.publish();
            }
            return null;
        }
        CompoundTag tag = controller.getPersistentData();
        // Another claim blocks this cabin only if it names a different position that is unloaded
        // or still holds a link. The updated link offset is still published before returning null.
        if (tag.hasUUID(OWNER)) {
            BlockPos old = controller.getBlockPos().offset(BlockPos.of(tag.getLong(LINK)));
            if (!old.equals(linkPos) && (!cabin.level.hasChunkAt(old)
                    || cabin.level.getBlockEntity(old) instanceof DataLinkBlockEntity)) {
                if (changed) {
                    cabin.publish();
                }
                return null;
            }
        }
        // The claim is written again on every resolve, which also moves the recorded offset if the
        // link was rebuilt elsewhere.
        tag.putUUID(OWNER, cabin.settings.id);
        tag.putLong(LINK, linkPos.subtract(controller.getBlockPos()).asLong());
        controller.setChanged();
        // The link's owner tag is only rewritten when it is missing or differs, so the link is not
        // marked changed on every tick.
        if (!link.getPersistentData().hasUUID(OWNER)
                || !link.getPersistentData().getUUID(OWNER).equals(cabin.settings.id)) {
            link.getPersistentData().putUUID(OWNER, cabin.settings.id);
            link.setChanged();
        }

        BlockPos controllerOffset = controller.getBlockPos().subtract(cabin.settings.origin);
        changed |= !controllerOffset.equals(cabin.settings.radarController);
        cabin.settings.radarController = controllerOffset;
        if (changed) {
            cabin.publish();
        }
        return controller;
    }

    /**
     * The controller claim is removed only if it names this cabin, so another cabin's claim stays.
     * The link tag is removed without an owner check, and the cabin's offsets are cleared and
     * published even when neither chunk is loaded.
     */
    public static void disconnect(CabinManager.Cabin cabin) {
        if (cabin.settings.radarController != null) {
            BlockPos pos = cabin.settings.origin.offset(cabin.settings.radarController);
            if (cabin.level.hasChunkAt(pos)
                    && cabin.level.getBlockEntity(pos) instanceof NetworkFiltererBlockEntity controller) {
                CompoundTag tag = controller.getPersistentData();
                if (tag.hasUUID(OWNER) && tag.getUUID(OWNER).equals(cabin.settings.id)) {
                    tag.remove(OWNER);
                    tag.remove(LINK);
                    controller.setChanged();
                }
            }
        }
        if (cabin.settings.radarLink != null) {
            BlockPos pos = cabin.settings.origin.offset(cabin.settings.radarLink);
            if (cabin.level.hasChunkAt(pos)
                    && cabin.level.getBlockEntity(pos) instanceof DataLinkBlockEntity link) {
                link.getPersistentData().remove(OWNER);
                link.setChanged();
            }
        }
        cabin.settings.radarLink = null;
        cabin.settings.radarController = null;
        cabin.publish();
    }

    /**
     * Finds the network group by dimension and controller position. It returns an empty list when
     * there is no group, no radar position, an unloaded or non-radar block there, or a stopped
     * radar. Tracks are filtered by the group's detection config, or by the default config when
     * the group stores none.
     */
    private static List<RadarTrack> tracks(ServerLevel level, NetworkFiltererBlockEntity controller) {
        NetworkData.Group group = NetworkData.get(level).getGroup(level.dimension(), controller.getBlockPos());
        if (group == null || group.radarPos == null || !level.hasChunkAt(group.radarPos)
                || !(level.getBlockEntity(group.radarPos) instanceof IRadar radar) || !radar.isRunning()) {
            return List.of();
        }
        DetectionConfig detection = group.detectionTag == null ? DetectionConfig.DEFAULT
                : DetectionConfig.fromTag(group.detectionTag);
        return radar.getTracks().stream().filter(Objects::nonNull).filter(detection::test).toList();
    }

    public static boolean inside(ServerPlayer player, CabinManager.Cabin cabin) {
        // An unpowered or damaged cabin counts as having no one inside, which stops both status
        // packets and selection.
        if (!cabin.settings.power || cabin.damaged) {
            return false;
        }
        Vector3d eye = new Vector3d(player.getX(), player.getEyeY(), player.getZ());
        var holder = SubLevelContainer.getContainer(player.serverLevel())
                .getPlot(new ChunkPos(cabin.anchor.getBlockPos()));
        if (holder == null) {
            return false;
        }
        // The eye is moved into the cabin sub-level's local frame with the inverse pose, so the
        // cell test works while the cabin moves or rotates.
        holder.getSubLevel().logicalPose().transformPositionInverse(eye);
        return cabin.shape.interior().contains(CabinManager.cell(
                BlockPos.containing(eye.x, eye.y, eye.z)));
    }

    public static void tick(CabinManager.Cabin cabin) {
        // Runs on one game tick in four. select() also calls this, and that call is skipped on the
        // other ticks by the same test.
        if (cabin.level.getGameTime() % 4 != 0L) {
            return;
        }
        NetworkFiltererBlockEntity controller = controller(cabin);
        ServerLevel level = (ServerLevel) cabin.level;
        CompoundTag status = new CompoundTag();
        status.putBoolean("radarStatus", true);
        status.putUUID("cabin", cabin.settings.id);
        status.putBoolean("linked", controller != null);
        if (controller != null) {
            NetworkData.Group group = NetworkData.get(level).getGroup(level.dimension(), controller.getBlockPos());
            // Target coordinates are only added when the group's selected id matches a track that
            // the radar and its filter currently report; otherwise the client just gets the link
            // state.
            if (group != null && group.selectedTargetId != null) {
                for (RadarTrack track : tracks(level, controller)) {
                    if (group.selectedTargetId.equals(track.id())) {
                        Vec3 pos = track.position();
                        // Entity tracks are raised by half their height so the client points at
                        // the body centre, not the feet; ship tracks keep their reported position.
                        if (!"Sable:ship".equals(track.entityType())) {
                            pos = pos.add(0.0, track.getEnityHeight() * 0.5, 0.0);
                        }
                        status.putString("id", track.id());
                        status.putDouble("x", pos.x);
                        status.putDouble("y", pos.y);
                        status.putDouble("z", pos.z);
                        break;
                    }
                }
            }
        }
        // Only players that inside() accepts get the packet, so the status goes to occupants of
        // this cabin.
        for (ServerPlayer player : level.players()) {
            if (inside(player, cabin)) {
                PacketDistributor.sendToPlayer(player, new CabinPackets.Data(
                        cabin.anchor.getBlockPos(), false, status));
            }
        }
    }

    public static void select(ServerPlayer player, CabinManager.Cabin cabin, CabinPackets.Aim aim) {
        // The guards require mouse lock, a player inside, an empty main hand and no sneaking. The
        // aimed surface must be a wall cell that is a screen, and the ray must pass
        // RadarAimMath.valid. The eye reported by the client must lie within 16 blocks (256
        // squared) of the server's eye position.
        if (!cabin.settings.mouseLock || !inside(player, cabin)
                || !player.getMainHandItem().isEmpty() || player.isShiftKeyDown()
                || !cabin.shape.walls().contains(CabinManager.cell(aim.surface()))
                || !ScreenFaces.isScreen(cabin.level, aim.surface())
                || !RadarAimMath.valid(aim.eye().x, aim.eye().y, aim.eye().z,
                aim.direction().x, aim.direction().y, aim.direction().z)
                || aim.eye().distanceToSqr(player.getEyePosition()) > 256.0) {
            return;
        }

        long now = cabin.level.getGameTime();
        // Debounce: a player with no entry defaults to a delta of 10 and passes. A click 0 to 3
        // ticks after the last accepted one is ignored, and a negative delta passes.
        long delta = now - CLICKS.getOrDefault(player, now - 10L);
        if (delta >= 0 && delta < 4) {
            return;
        }
        CLICKS.put(player, now);
        NetworkFiltererBlockEntity controller = controller(cabin);
        if (controller == null) {
            notice(player, "数据链接器对应的网络控制器暂不可用，请检查链接器配对和控制器。");
            return;
        }

        ServerLevel level = player.serverLevel();
        Vec3 start = aim.eye();
        // The ray is a segment 8192 blocks long, and nearest starts at the same length, so any
        // finite hit along it can win while infinite misses never do.
        Vec3 end = start.add(aim.direction().normalize().scale(8192.0));
        // Sub-levels joined to the cabin's own sub-level are left out, so the ray cannot select
        // the cabin's own ship or structures attached to it.
        Set<SubLevel> exclude = family(level, cabin);
        RadarTrack best = null;
        double nearest = 8192.0;
        List<RadarTrack> tracks = tracks(level, controller);
        for (RadarTrack track : tracks) {
            // The player's own entity track is skipped, so aiming through one's own body cannot
            // lock oneself.
            if (track.id().equals(player.getUUID().toString())) {
                continue;
            }
            double distance = hit(level, track, start, end, exclude);
            if (distance < nearest) {
                nearest = distance;
                best = track;
            }
        }
        if (best == null) {
            // Counts ship tracks and other tracks separately so the miss message shows what the
            // radar can see.
            long structures = tracks.stream().filter(RadarBridge::isShip).count();
            notice(player, tracks.isEmpty()
                    ? "雷达网络当前没有有效探测目标。"
                    : "未瞄准已探测目标（结构 " + structures + "，其他 " + (tracks.size() - structures) + "）。");
            return;
        }
        try {
            if (SAFE_ZONES == null) {
                // The missing field is raised as a reflective exception so it gives the same
                // message as a failed get.
                throw new IllegalAccessException("safeZones");
            }
            // The controller's current zone list is copied and passed back unchanged, so only the
            // selected target is replaced.
            controller.receiveSelectedTargetFromMonitor(best, new ArrayList<>(
                    (List) SAFE_ZONES.get(controller)));
            notice(player, "已提交雷达锁定目标。");
        } catch (ReflectiveOperationException exception) {
            notice(player, "雷达版本接口不匹配，未修改锁定目标。");
        }
        // Sends the new target status at once instead of waiting for the next scheduled tick.
        tick(cabin);
    }

    /**
     * Builds an undirected graph of sub-levels, with an edge between each sub-level and each
     * connection dependency of its block-entity actors. It then walks breadth-first from the
     * cabin's sub-level. The result includes that sub-level itself, and is empty when the cabin
     * has no plot. The graph is rebuilt from all sub-levels on each call.
     */
    private static Set<SubLevel> family(ServerLevel level, CabinManager.Cabin cabin) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        var holder = container.getPlot(new ChunkPos(cabin.anchor.getBlockPos()));
        Set<SubLevel> result = new HashSet<>();
        if (holder == null) {
            return result;
        }

        Map<SubLevel, Set<SubLevel>> edges = new HashMap<>();
        for (ServerSubLevel source : container.getAllSubLevels()) {
            for (BlockEntitySubLevelActor actor : source.getPlot().getBlockEntityActors()) {
                Iterable<SubLevel> dependencies = actor.sable$getConnectionDependencies();
                if (dependencies == null) {
                    continue;
                }
                for (SubLevel dependency : dependencies) {
                    // The pattern test also drops null entries, which would otherwise go into the
                    // map as keys.
                    if (dependency instanceof SubLevel other) {
                        edges.computeIfAbsent(source, ignored -> new HashSet<>()).add(other);
                        edges.computeIfAbsent(other, ignored -> new HashSet<>()).add(source);
                    }
                }
            }
        }

        ArrayDeque<SubLevel> pending = new ArrayDeque<>();
        pending.add(holder.getSubLevel());
        while (!pending.isEmpty()) {
            SubLevel current = pending.remove();
            // add() is false for a sub-level already visited, so cycles in the graph end the walk.
            if (result.add(current)) {
                pending.addAll(edges.getOrDefault(current, Set.of()));
            }
        }
        return result;
    }

    /**
     * A track counts as a ship either by its category or by its entity type string, compared
     * without case.
     */
    private static boolean isShip(RadarTrack track) {
        return track.trackCategory() == TrackCategory.SABLE
                || "Sable:ship".equalsIgnoreCase(track.entityType());
    }

    /**
     * Returns the distance along the ray to the track, or positive infinity for a miss. Ids that
     * are not UUIDs always miss. A ship whose sub-level is known is tested against its bounds
     * unless excluded. An unknown ship gets a cube around its track position with half-size
     * max(1.5, 2% of range): at 500 blocks that is 10. A living entity is tested against its box
     * grown by 0.5; any other entity misses.
     */
    private static double hit(ServerLevel level, RadarTrack track, Vec3 start, Vec3 end, Set<SubLevel> exclude) {
        UUID id;
        try {
            id = UUID.fromString(track.id());
        } catch (IllegalArgumentException exception) {
            return Double.POSITIVE_INFINITY;
        }
        if (isShip(track)) {
            SubLevel sublevel = SubLevelContainer.getContainer(level).getSubLevel(id);
            if (sublevel != null) {
                return exclude.contains(sublevel) ? Double.POSITIVE_INFINITY : shipHit(level, sublevel, start, end);
            }
            Vec3 center = track.position();
            double padding = Math.max(1.5, start.distanceTo(center) * 0.02);
            return boxHit(new AABB(center.x - padding, center.y - padding, center.z - padding,
                    center.x + padding, center.y + padding, center.z + padding), start, end);
        }
        Entity entity = level.getEntity(id);
        if (entity instanceof LivingEntity living && living.isAlive()) {
            return living.getBoundingBox().inflate(0.5).clip(start, end).map(start::distanceTo)
                    .orElse(Double.POSITIVE_INFINITY);
        }
        return Double.POSITIVE_INFINITY;
    }

    /**
     * Passes the segment ends and box corners to RadarAimMath.distance and returns its result
     * unchanged.
     */
    private static double boxHit(AABB box, Vec3 start, Vec3 end) {
        return RadarAimMath.distance(start.x, start.y, start.z, end.x, end.y, end.z,
                box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
    }

    /**
     * Grows the sub-level's bounding box by max(0.5, 1.5% of the distance from the ray start to
     * the box centre); at 200 blocks that is 3. Far ships are then still easy to hit.
     */
    private static double shipHit(ServerLevel level, SubLevel sublevel, Vec3 start, Vec3 end) {
        BoundingBox3dc bounds = sublevel.boundingBox();
        AABB world = new AABB(bounds.minX(), bounds.minY(), bounds.minZ(), bounds.maxX(), bounds.maxY(), bounds.maxZ());
        double padding = Math.max(0.5, start.distanceTo(world.getCenter()) * 0.015);
        return boxHit(world.inflate(padding), start, end);
    }

    /**
     * Last accepted click time for each player. Weak keys let an entry go once its player object
     * is collected.
     */
    private static final Map<ServerPlayer, Long> CLICKS = new WeakHashMap<>();
}
