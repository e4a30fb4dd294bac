/*
 * Drives the chair from the client. A sneak click opens ChairScreen, whose plus button and
 * frequency slot change the chair on the server, and then a Simulated typewriter is installed and
 * the player sits down. While seated, the client's typewriter handler becomes active for this
 * chair. A use-key press aimed at a lever's box is taken over and raises that lever. Holding sneak
 * for one tick takes the rider off, and the handler returns to idle a tick later.
 */
package dev.dratebex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;
import dev.dratebex.DrateBex;
import dev.dratebex.Play;
import dev.dratebex.chair.ChairHost;
import dev.dratebex.chair.ChairLevers;
import dev.dratebex.chair.ChairMenu;
import dev.simulated_team.simulated.content.blocks.redstone.linked_typewriter.LinkedTypewriterInteractionHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.Test;

/** The chair's menu screen, a lever clicked in the world, the seat session and sneaking out of the seat. */
class ChairClientTest {
    @Test
    void chairScreenLeverAndSeatSession() throws Exception {
        var game = Play.game();
        var client = Minecraft.getInstance();
        BlockPos pos = new BlockPos(6600, 64, 6000);
        CabinScreenTest.stand(6600.5, 64, 6002.5);
        Play.place(pos, DrateBex.CHAIR_ITEM.get());
        ChairHost host = (ChairHost) game.level.getBlockEntity(pos);
        Play.click(pos, Direction.UP, ItemStack.EMPTY, true);
        ChairScreen screen = assertInstanceOf(ChairScreen.class, client.screen);
        // The first plus button raises lever 0 from 0 to 1.
        CabinScreenTest.press("＋");
        assertEquals(1, host.chair().strength[0]);
        ItemStack frequency = new ItemStack(DrateBex.DATA_READER.get());
        game.player.setItemInHand(InteractionHand.MAIN_HAND, frequency);
        // The chair screen is 176 by 252 and centred, so the point (60, 135) inside it lands on
        // frequency slot 1, which takes the item held in the main hand.
        screen.mouseClicked((screen.width - 176) / 2 + 60, (screen.height - 252) / 2 + 135, 0);
        assertTrue(host.chair().frequencies[1].is(DrateBex.DATA_READER.get()));
        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.get(
                ResourceLocation.fromNamespaceAndPath("simulated", "linked_typewriter"))));
        ((ChairMenu) game.player.containerMenu).quickMoveStack(game.player, 28);
        // The client's copy of the block entity also reports the module installed, which shows the
        // change reached the client.
        assertTrue(((ChairHost) client.level.getBlockEntity(pos)).chair().installed());
        game.player.closeContainer();

        Play.click(pos, Direction.UP, ItemStack.EMPTY, false);
        assertInstanceOf(SeatEntity.class, game.player.getVehicle());
        game.tick();
        assertInstanceOf(SeatEntity.class, client.player.getVehicle(), "the client gets the seat with its player riding it");
        // Sitting on a chair that has the typewriter makes the client handler active and binds the
        // player to this chair's position.
        assertSame(LinkedTypewriterInteractionHandler.Mode.ACTIVE, LinkedTypewriterInteractionHandler.getMode());
        assertEquals(pos, client.player.currentTypewriter);

        var state = client.level.getBlockState(pos);
        // ChairLevers.box gives lever 1's box in block coordinates. Adding pos turns its centre
        // into the world point that the hit result needs.
        Vec3 lever = ChairLevers.box(state, 1).getCenter().add(pos.getX(), pos.getY(), pos.getZ());
        client.hitResult = new BlockHitResult(lever, Direction.UP, pos, false);
        var use = NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(client.options.keyUse, InteractionHand.MAIN_HAND));
        // The use press is cancelled because the chair handles it itself, raising lever 1 from 0
        // to 1 instead of using the block normally.
        assertTrue(use.isCanceled());
        assertEquals(1, host.chair().strength[1]);

        // Shift is held for exactly one tick, which is enough to dismount. The next tick lets the
        // client handler fall back to idle.
        client.options.keyShift.setDown(true);
        game.tick();
        client.options.keyShift.setDown(false);
        assertNull(game.player.getVehicle());
        game.tick();
        assertSame(LinkedTypewriterInteractionHandler.Mode.IDLE, LinkedTypewriterInteractionHandler.getMode());
    }
}
