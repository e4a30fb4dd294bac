/*
 * Server-side tests of the chair block entity. Its menu sets link frequencies and installs
 * modules, Input packets move levers and take the rider off, and the levers drive Create redstone
 * link receivers. Each test uses its own far-off position and fresh unregistered items as
 * frequencies, so links placed by one test cannot answer another. receiver and power read results
 * back through real redstone links, and frequency sets slots by the same inventory-button path the
 * screen uses. Other tests cover installing and exporting a Simulated linked typewriter module,
 * and loading a chair while Simulated is absent.
 */
package dev.dratebex.chair;

import static org.junit.jupiter.api.Assertions.*;

import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;
import com.simibubi.create.foundation.gui.menu.MenuBase;
import dev.dratebex.DrateBex;
import dev.dratebex.Play;
import dev.simulated_team.simulated.content.blocks.redstone.linked_typewriter.LinkedTypewriterInteractionHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** The linear chair, its module menu, levers on link frequencies, inputs, and its typewriter variant. */
class ChairJobsTest {
    /** A Create redstone link placed at pos, set by clicks to receive on the frequency pair of two items. */
    static BlockPos receiver(ItemStack a, ItemStack b, BlockPos pos) {
        Play.place(pos, Play.item("create", "redstone_link"));
        // The frequency items go on first and the empty-hand click comes last, leaving the link
        // set to receive before power() reads it.
        Play.click(pos, Direction.UP, a, false);
        Play.click(pos, Direction.NORTH, b, false);
        Play.click(pos, Direction.UP, ItemStack.EMPTY, false);
        return pos;
    }

    /** The redstone the receiving link gives its neighbours. */
    static int power(BlockPos link) { return Play.game().level.getSignal(link, Direction.UP); }

    /** An item of its own, so no other link in the world shares its frequency. */
    static ItemStack item() { return new ItemStack(new Item(new Item.Properties())); }

    /** Sets a frequency slot of the open chair menu from the main hand, as the chair screen's slot click does. */
    static void frequency(int slot, ItemStack stack) {
        Play.game().player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // Button ids count up from 30 for the frequency slots, so slot 0 is button 30 and slot 1
        // is button 31. The menu takes the item that was put in the main hand just before.
        Minecraft.getInstance().gameMode.handleInventoryButtonClick(Play.game().player.containerMenu.containerId, 30 + slot);
    }

    @Test
    void seatedPlayerMovesALeverThatSignalsItsLink() {
        var game = Play.game();
        BlockPos pos = new BlockPos(4100, 64, 4100);
        game.player.setPos(4100.5, 64, 4102.5);
        Play.place(pos, DrateBex.CHAIR_ITEM.get());
        ChairHost host = (ChairHost) game.level.getBlockEntity(pos);
        ItemStack a = item(), b = item();
        BlockPos receiver = receiver(a, b, pos.offset(2, 0, 0));

        // A sneaking click opens the chair menu, while the plain click further down seats the
        // player.
        Play.click(pos, Direction.UP, ItemStack.EMPTY, true);
        assertInstanceOf(ChairMenu.class, game.player.containerMenu);
        frequency(0, a);
        frequency(1, b);
        game.player.closeContainer();

        Play.click(pos, Direction.UP, ItemStack.EMPTY, false);
        assertInstanceOf(SeatEntity.class, game.player.getVehicle());
        game.tick();
        // Input kind 4 with value 1 is sent twice and the receiver then reads 2, so each such
        // input raises the lever by its value while the player sits.
        PacketDistributor.sendToServer(new ChairPackets.Input(pos, 4, 1));
        PacketDistributor.sendToServer(new ChairPackets.Input(pos, 4, 1));
        assertEquals(2, power(receiver));
        // Input kind 3 takes the rider off the seat.
        PacketDistributor.sendToServer(new ChairPackets.Input(pos, 3, 0));
        assertNull(game.player.getVehicle());
    }

    @Test
    void typewriterModuleConnectsTheRider() {
        var game = Play.game();
        BlockPos pos = new BlockPos(4110, 64, 4110);
        game.player.setPos(4110.5, 64, 4112.5);
        Play.place(pos, DrateBex.CHAIR_ITEM.get());
        // With Simulated loaded, the chair's block entity is the typewriter variant, so the host
        // is cast to TypewriterChair.
        var host = (dev.dratebex.chair.compat.TypewriterChair) game.level.getBlockEntity(pos);
        ItemStack typewriter = new ItemStack(Play.item("simulated", "linked_typewriter"));
        // The typewriter item carries block-entity data with a Keys list holding one empty entry,
        // so the installed module can be counted as one key here and again after export.
        CompoundTag keys = new CompoundTag();
        ListTag list = new ListTag();
        list.add(new CompoundTag());
        keys.put("Keys", list);
        typewriter.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(keys));

        Play.click(pos, Direction.UP, ItemStack.EMPTY, true);
        ChairMenu menu = (ChairMenu) game.player.containerMenu;
        game.player.setItemInHand(InteractionHand.MAIN_HAND, typewriter);
        // Quick-moving from menu slot 28 installs the held typewriter as the chair's module.
        menu.quickMoveStack(game.player, 28);
        assertTrue(host.chair().installed());
        assertEquals(1, host.getTypewriterEntries().saveKeys(game.level.registryAccess()).size());
        game.player.closeContainer();

        Play.click(pos, Direction.UP, ItemStack.EMPTY, false);
        game.tick();
        // Sitting down makes the rider the typewriter's user, and with a user connected the chair
        // reports comparator output 15.
        assertTrue(host.checkUser(game.player.getUUID()));
        assertEquals(15, host.comparator());
        Play.click(pos, Direction.UP, ItemStack.EMPTY, true);
        // The chair screen's typewriter page (button 0) opens the typewriter's menu and screen; side 2 comes back.
        Minecraft.getInstance().gameMode.handleInventoryButtonClick(game.player.containerMenu.containerId, 0);
        // The menu that opens has this chair host as its content holder, and the typewriter
        // handler switches to screen binding.
        assertSame(host, assertInstanceOf(MenuBase.class, game.player.containerMenu).contentHolder);
        assertSame(LinkedTypewriterInteractionHandler.Mode.SCREEN_BINDING, LinkedTypewriterInteractionHandler.getMode());
        PacketDistributor.sendToServer(new ChairPackets.Input(pos, 2, 0));
        assertInstanceOf(ChairMenu.class, Minecraft.getInstance().player.containerMenu);
        // Quick-moving slot 0 gives nothing while the rider is still seated, whereas the same move
        // after dismounting returns the module.
        assertTrue(((ChairMenu) game.player.containerMenu).quickMoveStack(game.player, 0).isEmpty());
        game.player.closeContainer();
        PacketDistributor.sendToServer(new ChairPackets.Input(pos, 3, 0));
        // Once the rider leaves, the chair is no longer in use. The tick that follows runs before
        // the module is taken out.
        assertFalse(host.isInUse());
        game.tick();

        Play.click(pos, Direction.UP, ItemStack.EMPTY, true);
        ItemStack out = ((ChairMenu) game.player.containerMenu).quickMoveStack(game.player, 0);
        CompoundTag exported = out.get(DataComponents.BLOCK_ENTITY_DATA).copyTag();
        // Tag type 10 is the NBT compound type, so this reads the Keys list of compound entries.
        assertEquals(1, exported.getList("Keys", 10).size());
        assertEquals("simulated:linked_typewriter", exported.getString("id"));
        game.player.closeContainer();
    }

    @Test
    void leversSignalOnlyWithBothFrequenciesAndFromNearby() {
        var game = Play.game();
        BlockPos pos = new BlockPos(4120, 64, 4120);
        game.player.setPos(4120.5, 64, 4122.5);
        Play.place(pos, DrateBex.CHAIR_ITEM.get());
        ItemStack a = item(), b = item(), c = item();
        BlockPos ab = receiver(a, b, pos.offset(2, 0, 0)), ac = receiver(a, c, pos.offset(4, 0, 0));
        // The menu stays open for the whole test, and each frequency change shows on the links
        // right away.
        Play.click(pos, Direction.UP, ItemStack.EMPTY, true);
        frequency(0, a);
        // Lever 0 is set to 9 while only the first frequency is filled, and no signal goes out.
        // Filling the second frequency sends the 9 at once.
        PacketDistributor.sendToServer(new ChairPackets.Input(pos, 0, 9));
        assertEquals(0, power(ab));
        frequency(1, b);
        assertEquals(9, power(ab));
        // Input kind 4 is sent here while the player is not seated, and the signal stays at 9.
        PacketDistributor.sendToServer(new ChairPackets.Input(pos, 4, 2));
        assertEquals(9, power(ab));
        // Input kind 0 sets the value directly and caps it, so 40 gives 15.
        PacketDistributor.sendToServer(new ChairPackets.Input(pos, 0, 40));
        assertEquals(15, power(ab));
        // Replacing the second frequency with c moves the signal from the a/b link to the a/c
        // link.
        frequency(1, c);
        assertEquals(0, power(ab));
        assertEquals(15, power(ac));
        game.player.setPos(4120.5, 64, 4140.5);
        // From about 20 blocks away the lever input has no effect, so the a/c link keeps 15.
        PacketDistributor.sendToServer(new ChairPackets.Input(pos, 4, -1));
        assertEquals(15, power(ac));
        game.player.closeContainer();
        // Removing the chair block ends its transmission, and the a/c link drops to 0.
        game.level.removeBlock(pos, false);
        assertEquals(0, power(ac));
    }

    @Test
    void withoutSimulatedThePlainChairKeepsAForeignModule() {
        var game = Play.game();
        BlockPos pos = new BlockPos(4130, 64, 4130);
        game.player.setPos(4130.5, 64, 4132.5);
        ItemStack typewriter = new ItemStack(Play.item("simulated", "linked_typewriter"));
        CompoundTag module = new CompoundTag();
        // Play.without runs the block with Simulated treated as absent, so the placed chair is the
        // plain ChairEntity, which rejects the typewriter.
        Play.without(() -> {
            Play.place(pos, DrateBex.CHAIR_ITEM.get());
            ChairEntity chair = assertInstanceOf(ChairEntity.class, game.level.getBlockEntity(pos));
            assertFalse(chair.chair().module.isItemValid(0, typewriter));
            var handler = new net.neoforged.neoforge.items.ItemStackHandler(1);
            handler.setStackInSlot(0, typewriter);
            module.put("Module", handler.serializeNBT(game.level.registryAccess()));
            // A strength of 99 is stored to check that load caps it at 15.
            module.putIntArray("Strength", new int[] {99});
            // load leaves the module slot empty because the typewriter is not valid here. save
            // still writes back the original Module tag, so the foreign module is kept for a game
            // that has Simulated.
            chair.chair().load(module, game.level.registryAccess());
            assertTrue(chair.chair().module.getStackInSlot(0).isEmpty());
            assertEquals(15, chair.chair().strength[0]);
            assertEquals(module.get("Module"), chair.chair().save(game.level.registryAccess()).get("Module"));
        }, "simulated");
    }
}
