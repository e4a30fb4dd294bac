/*
 * Checks the client's cabin view on a Sable body in low-performance mode. Powering the cabin the
 * player stands in makes DisplayRenderer take the shell's lowest corner as its anchor and hide
 * block entities outside the shell. A nixie tube inside is kept and drawn with Create's renderer,
 * and after power-off the view lasts until its wave ends. The try/finally in the test switches
 * low-performance mode back off even when an assertion fails.
 */
package dev.dratebex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.redstone.nixieTube.NixieTubeBlockEntity;
import com.simibubi.create.content.redstone.nixieTube.NixieTubeRenderer;
import dev.dratebex.DrateBex;
import dev.dratebex.Play;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

/** The cabin view takes the powered cabin the player stands in, hides what lies outside it and outlasts power-off by its wave. */
class CabinViewTest {
    @Test
    void poweredCabinAroundThePlayerBecomesTheView() {
        var game = Play.game();
        CabinScreenTest.lowPerformance(true);
        try {
            view(game);
        } finally {
            CabinScreenTest.lowPerformance(false);
        }
    }

    /**
     * Runs in this order: power on, check what is hidden and kept, power off and wait out the
     * wave, then power on again with the player outside.
     */
    private static void view(standin.StandInGame game) {
        BlockPos min = CabinScreenTest.cabinOnBody(380);
        BlockPos outside = min.offset(6, 0, 0), wall = min.offset(1, 1, 0);
        // The reticle six blocks past the shell is the outside block entity that the view must
        // hide.
        Play.place(outside, DrateBex.RETICLE_ITEM.get());
        CabinScreenTest.stand(min.getX() + 1.5, 65, min.getZ() + 1.5);
        game.tick(2);
        // Standing inside a cabin that is not powered does not start the view.
        assertFalse(DisplayRenderer.active());
        Play.click(wall, Direction.SOUTH, ItemStack.EMPTY, false);
        game.tick(2);
        var level = Minecraft.getInstance().level;
        assertEquals(min, DisplayRenderer.anchor());
        assertTrue(DisplayRenderer.active() && DisplayRenderer.viewActive() && DisplayRenderer.screen(wall));
        assertTrue(Attachments.hide(level.getBlockEntity(outside)));
        assertFalse(Attachments.hide(level.getBlockEntity(wall)));
        // A nixie tube in the cabin is kept by the view and drawn by CabinInstruments with its registered renderer.
        BlockPos nixie = min.offset(1, 2, 1);
        Play.place(nixie, Play.item("create", "nixie_tube"));
        game.tick(2);
        assertTrue(DisplayRenderer.keeps(nixie));
        assertInstanceOf(NixieTubeRenderer.class, Minecraft.getInstance().getBlockEntityRenderDispatcher()
                .getRenderer((NixieTubeBlockEntity) level.getBlockEntity(nixie)));
        // Posting this stage event with identity matrices drives one frame of the in-cabin
        // instrument drawing.
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES,
                new Matrix4f(), new Matrix4f(), running -> 1, new Camera()));
        // A second click powers the cabin off. The view stays through the wave and is gone within
        // the 30 ticks after it.
        Play.click(wall, Direction.SOUTH, ItemStack.EMPTY, false);
        game.tick(2);
        assertTrue(DisplayRenderer.active(), "the power-off wave keeps the view while it runs");
        game.tick(30);
        assertFalse(DisplayRenderer.active());
        // The third click powers the cabin on again, but the player now stands 3.5 blocks outside
        // the shell, so neither the view nor the hiding starts.
        Play.click(wall, Direction.SOUTH, ItemStack.EMPTY, false);
        CabinScreenTest.stand(min.getX() + 1.5, 65, min.getZ() - 3.5);
        game.tick(2);
        assertFalse(DisplayRenderer.viewActive() || Attachments.hide(level.getBlockEntity(outside)));
    }
}
