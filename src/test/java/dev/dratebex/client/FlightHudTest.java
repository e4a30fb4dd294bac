package dev.dratebex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dratebex.CabinManager;
import dev.dratebex.DrateBex;
import dev.dratebex.Play;
import dev.dratebex.RenderControl;
import dev.dratebex.RenderPackets;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** The flight HUD's state (its drawing needs GL): J and K, Xi hatch frames and the Brass pack, brightness adaptation. */
class FlightHudTest {
    /**
     * A powered 3x4x3 display cabin, a cockpit hatch in its floor, on a Sable body at plot chunk (chunkX, 400), with
     * the player inside; in low-performance mode, since the stand-in registers no shaders for the partition view.
     */
    static CabinManager.Cabin poweredView(int chunkX) {
        var game = Play.game();
        // Starts from no screen.
        Minecraft.getInstance().setScreen(null);
        RenderControl.request(game.player, false);
        ChunkPos plot = new ChunkPos(chunkX, 400);
        Play.subLevel(plot.x, plot.z, 1);
        BlockPos min = new BlockPos(plot.getMinBlockX() + 2, 64, plot.getMinBlockZ() + 2), hatch = min.offset(1, 0, 1);
        // 36 cells, minus the hollow centre column at y 1 and 2 (y % 3 keeps 0 and 3 solid), minus
        // the hatch: 33 blocks.
        for (int x = 0; x <= 2; x++) for (int y = 0; y <= 3; y++) for (int z = 0; z <= 2; z++)
            if ((x != 1 || y % 3 == 0 || z != 1) && !min.offset(x, y, z).equals(hatch)) Play.place(min.offset(x, y, z), DrateBex.ITEM.get());
        Play.place(hatch, DrateBex.TRAPDOOR_ITEM.get());
        game.tick(5);
        stand(min.getX() + 1.5, 65, min.getZ() + 1.5);
        // A plain click on the inner face powers the cabin.
        Play.click(min.offset(1, 1, 0), Direction.SOUTH, ItemStack.EMPTY, false);
        game.tick(30);
        return CabinManager.find(game.level, min);
    }

    static void stand(double x, double y, double z) {
        Play.game().player.setPos(x, y, z);
        Minecraft.getInstance().player.setPos(x, y, z);
    }

    /**
     * Restores the full renderer and moves the player to the origin so later classes do not start
     * inside these cabins.
     */
    @AfterAll
    static void leave() {
        RenderControl.request(Play.game().player, true);
        stand(0.5, 64, 0.5);
        Play.game().tick(10);
    }

    @Test
    void jTogglesTheHudAndKAlignsTheCabinHeading() {
        var game = Play.game();
        CabinManager.Cabin cabin = poweredView(320);
        boolean on = FlightHud.aimingEnabled();
        // GLFW 74 is J.
        Play.key(74);
        game.tick(1);
        assertEquals(!on, FlightHud.aimingEnabled());
        // The second J restores the first state before K is tested.
        Play.key(74);
        Minecraft.getInstance().player.setYRot(-90);
        // GLFW 75 is K. It aligns the heading to the client yaw: -90 gives 90.
        Play.key(75);
        game.tick(2);
        assertEquals(on, FlightHud.aimingEnabled());
        assertEquals(90, cabin.settings.heading);
    }

    @Test
    void xiFramesTheHatchAndTheHudDimsInADarkCabin() {
        var game = Play.game();
        CabinManager.Cabin cabin = poweredView(321);
        HudPacks.choose("柯西高达-XI");
        game.tick(5);
        // XI frames the floor hatch among its frames.
        assertTrue(HudXiState.frames(1).stream().anyMatch(frame -> frame.anchor().hatch()));
        HudPacks.choose("黄铜航仪-Brass");
        game.tick(1);
        // Brass has no XI frames.
        assertTrue(HudPacks.current().brass && HudXiState.frames(1).isEmpty());
        HudPacks.choose("柯西高达-XI");
        // The sealed cabin lets in no sky light and holds no lamp: auto brightness scales 150 by 0.25.
        assertEquals(38, HudAppearance.brightness(cabin.settings.hudBrightness));
        // A glowstone at the player's feet lights the cabin: block light 14 in the cell above it.
        BlockPos feet = new BlockPos(321 * 16 + 3, 65, 400 * 16 + 3);
        // feet is the centre column (plot min +2, +1 = +3) at the player's feet.
        Play.place(feet, Items.GLOWSTONE);
        // Sixty ticks let brightness adapt.
        game.tick(60);
        assertTrue(HudAppearance.brightness(cabin.settings.hudBrightness) > 100);
        game.level.removeBlock(feet, false);
        // Value 0 turns auto brightness off, so the setting comes back unchanged.
        PacketDistributor.sendToServer(new RenderPackets.FilterRequest("hudAutoBrightness", 0));
        game.tick(10);
        assertEquals(cabin.settings.hudBrightness, HudAppearance.brightness(cabin.settings.hudBrightness));
        PacketDistributor.sendToServer(new RenderPackets.FilterRequest("hudAutoBrightness", 1));
        // Flown up into the open sky, the HUD takes the daylight: full at noon (day time 6000), dimmed at midnight.
        SubLevelContainer.getContainer(game.level).getPlot(new ChunkPos(321, 400)).getSubLevel().logicalPose().position().add(0, 200, 0);
        game.level.setDayTime(6000);
        // Two hundred ticks let brightness adapt to the sky.
        game.tick(200);
        assertEquals(cabin.settings.hudBrightness, HudAppearance.brightness(cabin.settings.hudBrightness));
        game.level.setDayTime(18000);
        game.tick(200);
        assertTrue(HudAppearance.brightness(cabin.settings.hudBrightness) < cabin.settings.hudBrightness);
    }
}
