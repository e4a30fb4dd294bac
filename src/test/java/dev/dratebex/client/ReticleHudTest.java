/*
 * Checks the data the aiming HUD draws from, without rendering. A powered projector placed on the
 * cabin's body must show up among loaded projectors on a body the cabin reaches. A pure geometry
 * test checks that AimingGeometry.clip moves an endpoint behind the near plane onto it and rejects
 * a segment lying wholly behind. It also checks the drop that ManualTrajectory.point gives.
 */
package dev.dratebex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dratebex.DrateBex;
import dev.dratebex.HighlightStructures;
import dev.dratebex.Play;
import dev.dratebex.ReticleBlock;
import dev.dratebex.region.AimingGeometry;
import dev.dratebex.region.ManualTrajectory;
import java.util.stream.StreamSupport;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import org.joml.Vector3d;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** What the aiming HUD draws from (its drawing needs GL), and its laser-line and trajectory rules. */
class ReticleHudTest {
    @AfterAll
    static void leave() {
        FlightHudTest.leave();
    }

    @Test
    void aPoweredProjectorOnTheCabinsBodyGivesTheHudABeam() {
        var game = Play.game();
        FlightHudTest.poweredView(324);
        BlockPos pos = new BlockPos(324 * 16 + 3, 68, 400 * 16 + 3);
        Play.place(pos, DrateBex.RETICLE_ITEM.get());
        // One tick lets the new projector appear on the client level before it is looked up there.
        game.tick(1);
        var client = Minecraft.getInstance().level;
        // The beams ReticleHud.draw collects: loaded projectors, powered, on a body the cabin reaches.
        assertTrue(FlightHud.aimingEnabled() && StreamSupport.stream(ReticleBlock.Entity.loaded(client).spliterator(), false)
                .anyMatch(projector -> projector.getBlockPos().equals(pos) && projector.laser.power
                        && Attachments.reachable(DisplayRenderer.owner()).contains(HighlightStructures.at(client, pos))));
    }

    @Test
    void theLineIsClippedAtTheNearPlaneAndTheShotFalls() {
        Vector3d behind = new Vector3d(0, 0, -1), ahead = new Vector3d(0, 0, 3);
        // For the segment from z = -1 to z = 3 along the view direction (0,0,1), the behind end is
        // moved to z = 0.05, so the near plane sits 0.05 along the view axis.
        assertTrue(AimingGeometry.clip(behind, ahead, new Vector3d(0, 0, 1)));
        assertEquals(0.05, behind.z, 1e-9);
        // With both ends behind (z = -1 and z = -2) nothing is left to draw, so clip returns
        // false.
        assertFalse(AimingGeometry.clip(new Vector3d(0, 0, -1), new Vector3d(0, 0, -2), new Vector3d(0, 0, 1)));
        // The arguments (1, 0, 0, 20, 10, 2) give x = 40 and y = -20, a negative height, so the
        // shot falls.
        ManualTrajectory.Point point = ManualTrajectory.point(1, 0, 0, 20, 10, 2);
        assertEquals(40, point.x(), 1e-9);
        assertEquals(-20, point.y(), 1e-9);
    }
}
