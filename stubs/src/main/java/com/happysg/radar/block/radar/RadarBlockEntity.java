// Stand-in for Create Radar's RadarBlockEntity (not served here): only what the mod calls.
package com.happysg.radar.block.radar;

import com.happysg.radar.block.arad.aradnetworks.RadarContactRegistry;
import com.happysg.radar.block.arad.rwr.RwrTargetReference;
import com.happysg.radar.block.behavior.networks.NetworkData;
import com.happysg.radar.block.radar.behavior.IRadar;
import com.happysg.radar.block.radar.track.RadarTrack;
import com.happysg.radar.block.radar.track.TrackCategory;
import com.happysg.radar.compat.vs2.SableUtils;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * A radar. It runs while no redstone signal reaches it; each sweep (one per server tick) tracks every entity
 * and every Sable sub-level but the one it stands on within {@link #RANGE} blocks of its world centre, with
 * the velocity measured since the previous sweep, and reports the sub-levels to {@link RadarContactRegistry}.
 * A warning receiver hears it up to twice its range.
 */
public class RadarBlockEntity extends BlockEntity implements IRadar {
    /** Valid for the block registered as {@link RadarBlock#ID} (registered before this class loads). */
    public static final BlockEntityType<RadarBlockEntity> TYPE = BlockEntityType.Builder.of(
            RadarBlockEntity::new, BuiltInRegistries.BLOCK.get(RadarBlock.ID)).build(null);
    private static final double RANGE = 256;

    private Map<String, RadarTrack> tracks = Map.of();

    public RadarBlockEntity(final BlockPos pos, final BlockState state) {
        super(TYPE, pos, state);
    }

    @Override
    public boolean isRunning() {
        return this.level != null && !this.isRemoved() && !this.level.hasNeighborSignal(this.worldPosition);
    }

    /** The tracks of the last sweep (none while stopped). */
    @Override
    public Collection<RadarTrack> getTracks() {
        return this.tracks.values();
    }

    @Override
    public BlockPos getWorldPos() {
        return this.worldPosition;
    }

    @Override
    public double getRange() {
        return RANGE;
    }

    /** The world position of a sub-level: where its pose puts it. */
    public static Vec3 position(final SubLevel subLevel) {
        final Vector3d position = subLevel.logicalPose().position();
        return new Vec3(position.x, position.y, position.z);
    }

    /** One sweep of the radar; the server ticks it. */
    void sweep() {
        final Map<String, RadarTrack> seen = new LinkedHashMap<>();
        final Set<UUID> ships = new LinkedHashSet<>();
        final boolean running = this.isRunning();
        if (running) {
            final Vec3 centre = this.centre();
            for (final Entity entity : this.level.getEntitiesOfClass(Entity.class, new AABB(centre, centre).inflate(RANGE)))
                if (entity.position().distanceTo(centre) <= RANGE)
                    this.track(seen, entity.getUUID().toString(), entity.position(), category(entity),
                            entity.getClass().getSimpleName(), entity.getBbHeight());
            final SubLevelContainer container = SubLevelContainer.getContainer(this.level);
            final LevelPlot own = container.getPlot(new ChunkPos(this.worldPosition));
            for (final SubLevel ship : container.getAllSubLevels()) {
                if (own != null && own.getSubLevel() == ship || position(ship).distanceTo(centre) > RANGE) continue;
                ships.add(ship.getUniqueId());
                this.track(seen, ship.getUniqueId().toString(), position(ship), TrackCategory.SABLE, "Sable:ship",
                        (float) (ship.boundingBox().maxY() - ship.boundingBox().minY()));
            }
        }
        this.tracks = Collections.unmodifiableMap(seen);
        if (running) RadarContactRegistry.report(this, ships);
        else RadarContactRegistry.forget(this);
    }

    private void track(final Map<String, RadarTrack> seen, final String id, final Vec3 position, final TrackCategory category,
                       final String type, final float height) {
        final long now = this.level.getGameTime();
        final RadarTrack before = this.tracks.get(id);
        final Vec3 velocity = before == null || now <= before.scannedTime() ? Vec3.ZERO
                : position.subtract(before.position()).scale(1.0 / (now - before.scannedTime()));
        seen.put(id, new RadarTrack(id, position, velocity, now, category, type, height));
    }

    private static TrackCategory category(final Entity entity) {
        if (entity instanceof Player) return TrackCategory.PLAYER;
        if (entity instanceof Projectile) return TrackCategory.PROJECTILE;
        return entity instanceof LivingEntity ? TrackCategory.MOB : TrackCategory.MISC;
    }

    /** The radar's centre in world space, moved out of its sub-level's plot when it stands on one. */
    private Vec3 centre() {
        return SableUtils.getWorldVec(this.level, this.worldPosition).add(0.5, 0.5, 0.5);
    }

    /** The network this radar serves: that of a controller beside it whose radar it is, or null. */
    private NetworkData.Group network() {
        if (!(this.level instanceof ServerLevel server)) return null;
        for (final Direction direction : Direction.values()) {
            final NetworkData.Group group = NetworkData.get(server).getGroup(server.dimension(), this.worldPosition.relative(direction));
            if (group != null && this.worldPosition.equals(group.radarPos)) return group;
        }
        return null;
    }

    /**
     * What a warning receiver at {@code receiver} senses of this radar: whether it emits, reaches the receiver
     * (twice its range) or has it in range, whether its network holds a lock on {@code exactTarget} that it
     * still tracks, and whether it is engaged: locked, with a projectile it tracks flying towards the target.
     */
    public RwrContact evaluateRwrContact(final Level level, final RwrTargetReference receiver, final RwrTargetReference exactTarget) {
        final boolean emitting = this.isRunning();
        final Vec3 at = receiver.position(level);
        final double distance = at == null ? Double.POSITIVE_INFINITY : at.distanceTo(this.centre());
        final NetworkData.Group network = this.network();
        final RadarTrack target = exactTarget.trackId() == null ? null : this.tracks.get(exactTarget.trackId());
        final boolean locked = emitting && target != null && network != null && target.id().equals(network.selectedTargetId);
        boolean engaged = false;
        if (locked)
            for (final RadarTrack shot : this.tracks.values())
                engaged |= shot.trackCategory() == TrackCategory.PROJECTILE
                        && shot.velocity().dot(target.position().subtract(shot.position())) > 0;
        return new RwrContact(emitting, emitting && distance <= 2 * RANGE, emitting && distance <= RANGE, locked, engaged);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        RadarContactRegistry.forget(this);
    }

    /** A radar as one warning receiver senses it (see evaluateRwrContact). */
    public record RwrContact(boolean emitting, boolean detectableByReceiver, boolean withinRadarRange,
                             boolean lockedOnExactTarget, boolean engaged) {
    }
}
