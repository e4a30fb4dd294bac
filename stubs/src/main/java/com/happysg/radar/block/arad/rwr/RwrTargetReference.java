// Stand-in for Create Radar's RwrTargetReference (not served here): only what the mod calls.
package com.happysg.radar.block.arad.rwr;

import com.happysg.radar.block.radar.RadarBlockEntity;
import com.happysg.radar.compat.vs2.SableUtils;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** What a radar's emission is judged against: a Sable ship, by id, or a block (a receiver on no ship). */
public record RwrTargetReference(UUID shipId, BlockPos block) {
    public static RwrTargetReference sableShip(final UUID shipId) {
        return new RwrTargetReference(shipId, null);
    }

    public static RwrTargetReference at(final BlockPos block) {
        return new RwrTargetReference(null, block);
    }

    /** Its world position: where the ship's pose puts it, or the block's centre; null for a ship that is gone. */
    public Vec3 position(final Level level) {
        if (this.block != null) return SableUtils.getWorldVec(level, this.block).add(0.5, 0.5, 0.5);
        final SubLevel ship = SubLevelContainer.getContainer(level).getSubLevel(this.shipId);
        return ship == null ? null : RadarBlockEntity.position(ship);
    }

    /** The track id a radar gives it: the ship's id; null for a block. */
    public String trackId() {
        return this.shipId == null ? null : this.shipId.toString();
    }
}
