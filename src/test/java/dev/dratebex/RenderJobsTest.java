/*
 * The server's render mode and screen filters are edited by request and sent back to the client's
 * ServerRenderState. One test sends client packets and ticks until the reply arrives; the other
 * calls RenderControl directly as an owner and as a guest. Both reset what they change, since the
 * world and its config are shared by every test.
 */
package dev.dratebex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import dev.dratebex.client.ServerRenderState;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** The server's render mode and screen filters, edited from the client and sent back to it. */
class RenderJobsTest {
    @Test
    void clientEditsModeAndFilters() {
        var game = Play.game();
        try {
            PacketDistributor.sendToServer(new RenderPackets.Request(false));
            PacketDistributor.sendToServer(new RenderPackets.FilterRequest("brightness", 120));
            game.tick(10);
            assertFalse(ServerRenderState.experimental);
            assertTrue(ServerRenderState.editable);
            // A brightness request of 120 arrives as 1.2, the value divided by 100.
            assertEquals(1.2f, ServerRenderState.filter.getFloat("brightness"), 1e-6);
        } finally {
            PacketDistributor.sendToServer(new RenderPackets.Request(true));
            PacketDistributor.sendToServer(new RenderPackets.FilterRequest("brightness", 100));
            game.tick(10);
        }
        assertTrue(ServerRenderState.experimental);
    }

    @Test
    void onlyOwnerOrOperatorEditsInRange() {
        var game = Play.game();
        // A newly made player is neither owner nor operator; none of its requests change the
        // config.
        ServerPlayer guest = new ServerPlayer(game.server, game.level, new GameProfile(UUID.randomUUID(), "Guest"));
        RenderControl.filterRequest(guest, "seamOpacity", 30);
        RenderControl.request(guest, false);
        assertEquals(0, RenderConfig.SEAM_OPACITY.get());
        assertTrue(RenderConfig.experimental());
        RenderControl.filterRequest(game.player, "seamOpacity", 101);
        RenderControl.filterRequest(game.player, "glowStrength", 50);
        RenderControl.filterRequest(game.player, "panel1Size", 39);
        // 101 is rejected for seam opacity and 39 for panel1Size, so both values stay as they
        // were.
        assertEquals(0, RenderConfig.SEAM_OPACITY.get());
        assertEquals(100, RenderConfig.WINDOW_CONTROLS[1][2].get());
        try {
            RenderControl.filterRequest(game.player, "panel1Size", 40);
            RenderControl.filterRequest(game.player, "blackLift", 100);
            assertEquals(40, RenderConfig.WINDOW_CONTROLS[1][2].get());
            // panel1Size accepts 40, and a black lift of 100 is stored as 0.04, that is 100 ×
            // 0.0004.
            assertEquals(0.04, RenderConfig.BLACK_LIFT.get(), 1e-9);
        } finally {
            // Both values go back to 100 and 0 even if an assertion fails.
            RenderControl.filterRequest(game.player, "panel1Size", 100);
            RenderControl.filterRequest(game.player, "blackLift", 0);
        }
    }
}
