// Stand-in for Create Radar's RadarWarningReceiverBlockEntity (not served here): only what the mod calls.
package com.happysg.radar.block.arad.rwr;

import com.happysg.radar.block.arad.aradnetworks.RadarContactRegistry;
import com.happysg.radar.block.radar.RadarBlockEntity;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A radar warning receiver: senses the running radars that reach it, judged for the ship it stands on. */
public class RadarWarningReceiverBlockEntity extends BlockEntity {
    /** Valid for the block registered as {@link RadarWarningReceiverBlock#ID} (registered before this class loads). */
    public static final BlockEntityType<RadarWarningReceiverBlockEntity> TYPE = BlockEntityType.Builder.of(
            RadarWarningReceiverBlockEntity::new, BuiltInRegistries.BLOCK.get(RadarWarningReceiverBlock.ID)).build(null);

    public RadarWarningReceiverBlockEntity(final BlockPos pos, final BlockState state) {
        super(TYPE, pos, state);
    }

    /**
     * One contact per running radar that reaches this receiver: friendly when the radar stands on the same
     * ship, whether the receiver is within its range, whether its network locks the receiver's ship (the
     * receiver itself when on no ship), and whether that lock is engaged.
     */
    public List<RadarContact> getRadarContacts(final Level level) {
        final SubLevelContainer container = SubLevelContainer.getContainer(level);
        final LevelPlot plot = container.getPlot(new ChunkPos(this.worldPosition));
        final RwrTargetReference here = RwrTargetReference.at(this.worldPosition);
        final RwrTargetReference ship = plot == null ? here : RwrTargetReference.sableShip(plot.getSubLevel().getUniqueId());
        final List<RadarContact> contacts = new ArrayList<>();
        for (final RadarBlockEntity radar : RadarContactRegistry.radars(level)) {
            final RadarBlockEntity.RwrContact sensed = radar.evaluateRwrContact(level, here, ship);
            if (sensed.emitting() && sensed.detectableByReceiver())
                contacts.add(new RadarContact(plot != null && plot == container.getPlot(new ChunkPos(radar.getWorldPos())),
                        sensed.withinRadarRange(), sensed.lockedOnExactTarget(), sensed.engaged()));
        }
        return contacts;
    }

    /** A radar as this receiver senses it. */
    public record RadarContact(boolean friendly, boolean withinRadarRange, boolean exactLocked, boolean engaged) {
    }
}
