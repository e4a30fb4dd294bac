/*
 * Works out which sub-level a particle belongs to and scales the particle's opacity while a
 * display view is active. capture tags a ParticleSource particle once, first from the plot under
 * its position and otherwise from the sub-level it tracks, converting the position into that
 * sub-level's local frame. factor and vehicleParticle both capture at the particle's bounding-box
 * center before reading the tag. factor then returns 1 unless the tagged sub-level is listed in
 * Attachments.structures().
 */
package dev.dratebex.client;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.mixinterface.particle.ParticleExtension;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

import org.joml.Vector3d;

public final class ParticleVisibility {
    public static void clear() {}

    public static void capture(Particle particle, double x, double y, double z) {
        // Once a particle is tagged, later calls return here, so the first successful capture
        // wins.
        if (!(particle instanceof ParticleSource source) || source.omni$source() != null) return;
        var level = Minecraft.getInstance().level;
        if (level == null) return;
        var container = SubLevelContainer.getContainer(level);
        if (container == null) return;
        var position = BlockPos.containing(x, y, z);
        ClientSubLevel vessel = null;
        // The plot is looked up only when the block lies inside the container's bounds.
        if (container.inBounds(position)) {
            var plot = container.getPlot(new ChunkPos(position));
            if (plot != null && plot.getSubLevel() instanceof ClientSubLevel found) vessel = found;
        }
        if (vessel == null && particle instanceof ParticleExtension advanced
                && advanced.sable$getTrackingSubLevel() instanceof ClientSubLevel found) {
            vessel = found;
            // Inverse logical pose turns world coordinates into the sub-level's local frame, so
            // the anchor is in the same block space as the plot.
            var local = found.logicalPose().transformPositionInverse(new Vector3d(x, y, z));
            position = BlockPos.containing(local.x, local.y, local.z);
        }
        // Removed sub-levels are not recorded, so the particle stays untagged and a later call can
        // try again.
        if (vessel != null && !vessel.isRemoved()) source.omni$source(vessel.getUniqueId(), position);
    }

    public static boolean vehicleParticle(Particle particle) {
        var box = particle.getBoundingBox();
        var center = box.getCenter();
        capture(particle, center.x, center.y, center.z);
        return particle instanceof ParticleSource source && source.omni$source() != null;
    }

    public static float factor(Particle particle) {
        // Outside an active display, or during the normal pass, particles stay fully opaque
        // without any lookup.
        if (!DisplayRenderer.active() || PartitionRenderer.normalPass()) return 1.0f;
        var box = particle.getBoundingBox();
        var center = box.getCenter();
        capture(particle, center.x, center.y, center.z);
        if (!(particle instanceof ParticleSource source) || source.omni$source() == null) return 1.0f;
        var structures = Attachments.structures();
        for (ClientSubLevel vessel : structures) {
            if (!vessel.getUniqueId().equals(source.omni$source())) continue;
            // Member vessels whose anchor DisplayRenderer keeps stay opaque; any other matching
            // vessel uses the display's opacity.
            if (DisplayRenderer.member(vessel)
                    && source.omni$anchor() != null
                    && DisplayRenderer.keeps(source.omni$anchor())) return 1.0f;
            return DisplayRenderer.opacity();
        }
        return 1.0f;
    }

}
