/*
 * A contraption entity carrying a hollow shell of displays is tested as a cabin. carriedShell
 * builds the contraption in block-local coordinates and spawns its entity. A bare-handed click
 * through MovingScreens.interact powers it, writes its settings into the carried block's NBT under
 * "cabin", sets that block's FACES bits and sends a Sync packet. Action packets sent afterwards
 * change the same carried settings, which the test reads back from contraption.getBlocks().
 */
package dev.dratebex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;
import standin.Network;

/** A shell of displays carried by a contraption on a body is a cabin; clicks and actions reach its blocks. */
class MovingScreensTest {
    /** A bearing-like contraption at anchor carrying a 3x3x3 shell of displays, its controller just below. */
    static ControlledContraptionEntity carriedShell(BlockPos anchor) {
        var contraption = new Contraption();
        contraption.anchor = anchor;
        // Local cells 0 to 2 on each axis make a 3x3x3 box; skipping the centre (1,1,1) leaves 26
        // displays.
        for (int x = 0; x < 3; x++) for (int y = 0; y < 3; y++) for (int z = 0; z < 3; z++) {
            BlockPos local = new BlockPos(x, y, z);
            if (!local.equals(new BlockPos(1, 1, 1)))
                contraption.getBlocks().put(local, new StructureBlockInfo(local, DrateBex.DISPLAY.get().defaultBlockState(), new CompoundTag()));
        }
        // The controller sits one block below the anchor.
        var entity = new ControlledContraptionEntity(Play.game().level, anchor.below(), contraption);
        Play.game().level.addFreshEntity(entity);
        return entity;
    }

    @Test
    void contraptionScreensPowerAndTakeActions() {
        var game = Play.game();
        // Chunks 150 and 151 by 0 and 1 cover x 2400 to 2431 and z 0 to 31, so the anchor at 2410,
        // 65, 10 lies on this body.
        Play.subLevel(150, 0, 2);
        var entity = carriedShell(new BlockPos(2410, 65, 10));
        var contraption = entity.getContraption();
        // This is the anchor plus (1.5, 1, 1.5): the player stands in the hollow centre cell.
        game.player.setPos(2411.5, 66, 11.5);
        game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Local (0,1,1) is the centre of the west wall; its EAST face looks into the cabin.
        BlockPos wall = new BlockPos(0, 1, 1);
        // what MovingScreenInteractionMixin runs at the head of handlePlayerInteraction
        assertTrue(MovingScreens.interact(entity, game.player, wall, Direction.EAST, InteractionHand.MAIN_HAND));
        CabinSettings carried = CabinSettings.load(contraption.getBlocks().get(wall).nbt().getCompound("cabin"), game.level.registryAccess());
        assertTrue(carried.power);
        // FACES now holds only the clicked face's bit, 1 << 5 = 32.
        assertEquals(1 << Direction.EAST.get3DDataValue(), contraption.getBlocks().get(wall).state().getValue(DrateBex.DisplayBlock.FACES));
        // Only a delivered Sync for this entity id whose carried data reports power counts.
        assertTrue(Network.sent.stream().anyMatch(s -> s.delivered() && s.payload() instanceof MovingScreens.Sync sync
                && sync.entity() == entity.getId() && sync.data().getCompound("cabin").getBoolean("power")));
        // After both actions the carried settings show power off and heading 270, the same angle
        // as -90 mod 360.
        PacketDistributor.sendToServer(new MovingScreens.Action(entity.getId(), 7, -90));
        PacketDistributor.sendToServer(new MovingScreens.Action(entity.getId(), 2, 0));
        carried = CabinSettings.load(contraption.getBlocks().get(wall).nbt().getCompound("cabin"), game.level.registryAccess());
        assertFalse(carried.power);
        assertEquals(270, carried.heading);
        // The world is shared, so the entity is removed before other tests run.
        entity.discard();
    }
}
