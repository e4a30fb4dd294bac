package dev.dratebex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dratebex.CabinManager;
import dev.dratebex.DrateBex;
import dev.dratebex.Play;
import dev.dratebex.RenderControl;
import java.lang.reflect.Field;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import org.junit.jupiter.api.Test;
import standin.Network;

/** CabinScreen: cabin data from the server opens it, its controls come back as cabin actions; helpers for the other client tests. */
class CabinScreenTest {
    /** A 3x3x3 display cabin at the given corner; returns it once the 20-tick cabin scan has found it. */
    static CabinManager.Cabin cabin(BlockPos min) {
        // Three of the 20-tick scans must pass before find sees the shell. Otherwise it returns
        // null, which the first test asserts against.
        var game = Play.game();
        // The shell spans min to min+2 on every axis, which gives 3x3x3.
        Play.shell(min, min.offset(2, 2, 2), DrateBex.ITEM.get());
        game.tick(20);
        return CabinManager.find(game.level, min);
    }

    /**
     * A 3x4x3 display cabin on a Sable body whose plot is the chunk (chunkX, 400), added on the server
     * (the client gets it from the host); the player stands inside it. Returns the lowest corner of the shell.
     */
    static BlockPos cabinOnBody(int chunkX) {
        var game = Play.game();
        // The z chunk 400 keeps each test's plot apart from the others, which differ only in
        // chunkX.
        ChunkPos plot = new ChunkPos(chunkX, 400);
        Play.subLevel(plot.x, plot.z, 1);
        // Offsetting 2 blocks into the chunk keeps the 3-wide shell inside it, on blocks 2 to 4 of
        // 16.
        BlockPos min = new BlockPos(plot.getMinBlockX() + 2, 64, plot.getMinBlockZ() + 2);
        Play.shell(min, min.offset(2, 3, 2), DrateBex.ITEM.get());
        game.tick(20);
        // Centre column at y 65, one layer above the floor at y 64.
        stand(min.getX() + 1.5, 65, min.getZ() + 1.5);
        return min;
    }

    /** Switches the server's low-performance render mode (the cabin view without the GL partition renderer) and lets the client hear of it. */
    static void lowPerformance(boolean on) {
        var game = Play.game();
        // The flag is the inverse of on. true asks for the full renderer, as lowPerformance(false)
        // and FlightHudTest.leave both pass.
        RenderControl.request(game.player, !on);
        game.tick(10);
    }

    /** Moves the player (server and client) to pos. */
    static void stand(double x, double y, double z) {
        Play.game().player.setPos(x, y, z);
        Minecraft.getInstance().player.setPos(x, y, z);
    }

    /** What the player (server and client) holds in the main hand, and whether they sneak. */
    static void hold(ItemStack stack, boolean sneaking) {
        Play.game().player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        Play.game().player.setShiftKeyDown(sneaking);
        // The client gets its own copy so the two sides never share one mutable stack.
        Minecraft.getInstance().player.setItemInHand(InteractionHand.MAIN_HAND, stack.copy());
        Minecraft.getInstance().player.setShiftKeyDown(sneaking);
    }

    /** The current screen's widgets after one frame (render sets the labels). */
    @SuppressWarnings("unchecked")
    static List<AbstractWidget> widgets() throws ReflectiveOperationException {
        Screen screen = Minecraft.getInstance().screen;
        // Rendering first is needed because the screen sets its labels in render.
        screen.render(new GuiGraphics(Minecraft.getInstance(), null), 0, 0, 0);
        // renderables is private in Screen, so it is read by reflection. The filter drops
        // renderables that are not widgets.
        Field field = Screen.class.getDeclaredField("renderables");
        field.setAccessible(true);
        return ((List<Renderable>) field.get(screen)).stream().filter(AbstractWidget.class::isInstance)
                .map(AbstractWidget.class::cast).toList();
    }

    /** A left click on the centre of the first widget whose label contains text. */
    static void press(String text) throws ReflectiveOperationException {
        // Takes the first match. The test fails here if no label contains text.
        AbstractWidget widget = widgets().stream().filter(w -> w.getMessage().getString().contains(text)).findFirst().orElseThrow();
        click(widget);
    }

    static void click(AbstractWidget widget) {
        Screen screen = Minecraft.getInstance().screen;
        // Dividing by 2.0 keeps the half pixel of odd sizes.
        double x = widget.getX() + widget.getWidth() / 2.0, y = widget.getY() + widget.getHeight() / 2.0;
        // Both press and release are sent, because some widgets act only on release (the HUD
        // slider sends then).
        screen.mouseClicked(x, y, 0);
        screen.mouseReleased(x, y, 0);
    }

    @Test
    void shiftClickOpensScreenAndPowerButtonFlipsPower() throws Exception {
        BlockPos min = new BlockPos(6000, 64, 6000);
        CabinManager.Cabin cabin = cabin(min);
        assertNotNull(cabin);
        // This stands north of the shell (z 5997.5 < 6000), facing the middle of its north wall.
        stand(6001.5, 64, 5997.5);
        // The sneaking click on the outer north face opens the screen rather than using the wall.
        Play.click(min.offset(1, 1, 0), Direction.NORTH, ItemStack.EMPTY, true);
        CabinScreen screen = assertInstanceOf(CabinScreen.class, Minecraft.getInstance().screen);
        boolean before = cabin.settings.power;
        // The power button's label names the current state, so it swaps between the two strings.
        press(before ? "\u8FD0\u884C\u4E2D" : "\u5F85\u673A");
        // Read from the server level, so the check covers the round trip of the cabin action.
        assertEquals(!before, CabinManager.find(Play.game().level, min).settings.power);
        assertTrue(widgets().stream().anyMatch(w -> w.getMessage().getString().equals(before ? "\u5F85\u673A" : "\u8FD0\u884C\u4E2D")));
        // The screen stays open and only the label changes.
        assertEquals(screen, Minecraft.getInstance().screen);
        // Closed so later tests start with no screen.
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void hudSliderSendsOnReleaseAndTakesTypedNumbers() throws Exception {
        var game = Play.game();
        BlockPos min = new BlockPos(6000, 64, 6100);
        cabin(min);
        stand(6001.5, 64, 6097.5);
        Play.click(min.offset(1, 1, 0), Direction.NORTH, ItemStack.EMPTY, true);
        Screen screen = Minecraft.getInstance().screen;
        AbstractWidget slider = widgets().stream().filter(w -> w.getMessage().getString().startsWith("HUD \u7403")).findFirst().orElseThrow();
        int sent = Network.sent.size();
        // Slider track maps x+4 to 0 and x+width-4 to 1, as in the vanilla slider.
        screen.mouseClicked(slider.getX() + 4, slider.getY() + 5, 0);
        // Drags to the track's middle with button 0.
        screen.mouseDragged(slider.getX() + 4 + (slider.getWidth() - 8) / 2.0, slider.getY() + 5, 0, 1, 0);
        assertEquals(sent, Network.sent.size(), "nothing is sent while dragging");
        screen.mouseReleased(slider.getX() + 4 + (slider.getWidth() - 8) / 2.0, slider.getY() + 5, 0);
        // Only the release sends, and it stores the middle value, 1025.
        assertEquals(1025, CabinManager.find(game.level, min).settings.hudScale);
        // A right click switches the slider to number entry.
        screen.mouseClicked(slider.getX() + 4, slider.getY() + 5, 1);
        // GLFW 256 is Escape.
        screen.keyPressed(256, 0, 0);
        assertEquals(screen, Minecraft.getInstance().screen, "Escape leaves number entry, not the screen");
        screen.mouseClicked(slider.getX() + 4, slider.getY() + 5, 1);
        for (char c : "1500".toCharArray()) screen.charTyped(c, 0);
        // GLFW 257 is Enter, which sends the typed 1500.
        screen.keyPressed(257, 0, 0);
        assertEquals(1500, CabinManager.find(game.level, min).settings.hudScale);
        Minecraft.getInstance().setScreen(null);
    }
}
