/*
 * Tests the aiming projector. It covers the projector's screen and link pulses on a standalone
 * block, the range checks in LaserSettings.load and in LaserPackets actions, and ballistics read
 * from a Create Big Cannons cannon. press clicks screen widgets by their label. cannon builds and
 * assembles a cannon on a mount with a projector beside the barrel, and carried reads the
 * projector settings stored in the contraption's block data at local RETICLE. Ballistic results
 * are read with CannonBallistics.load from automaticData and muzzleData.
 */
package dev.dratebex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import dev.dratebex.client.LaserScreen;
import dev.dratebex.compat.CbcBallistics;
import dev.dratebex.region.CannonBallistics;
import java.lang.reflect.Field;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;
import rbasamoyai.createbigcannons.cannon_mount.CannonMountBlockEntity;
import rbasamoyai.createbigcannons.cannons.big_cannons.IBigCannonBlockEntity;
import standin.Network;

/** The aiming projector, its settings screen, link pulses and CBC ballistics. */
class LaserJobsTest {
    /** The n-th widget of the open screen labelled {@code label}, pressed as a click on it. */
    static void press(String label, int n) throws ReflectiveOperationException {
        // Reads the private renderables list of Screen by reflection to find widgets by their
        // text.
        Field field = Screen.class.getDeclaredField("renderables");
        field.setAccessible(true);
        Screen screen = Minecraft.getInstance().screen;
        // Labels are matched exactly, so an empty string finds every widget without a label; n
        // counts from 0 in list order, and a missing widget throws from get.
        List<AbstractWidget> found = ((List<?>) field.get(screen)).stream().filter(r -> r instanceof AbstractWidget w
                && w.getMessage().getString().equals(label)).map(AbstractWidget.class::cast).toList();
        // The click lands one pixel inside the widget's top-left corner.
        screen.mouseClicked(found.get(n).getX() + 1, found.get(n).getY() + 1, 0);
    }

    @Test
    void projectorSettingsAndLinkPulseReachTheBlock() throws Exception {
        var game = Play.game();
        BlockPos pos = new BlockPos(4010, 64, 4010);
        game.player.setPos(4010.5, 64, 4008.5);
        Play.place(pos, DrateBex.RETICLE_ITEM.get());
        game.tick();
        ItemStack a = new ItemStack(new Item(new Item.Properties())), b = new ItemStack(new Item(new Item.Properties()));
        // Two fresh items in slots 1 and 2 serve as frequencies that only the link built below
        // shares.
        game.player.getInventory().items.set(1, a);
        game.player.getInventory().items.set(2, b);

        Play.click(pos, Direction.UP, ItemStack.EMPTY, true);
        assertInstanceOf(LaserScreen.class, Minecraft.getInstance().screen);
        // After these five presses the asserts expect power off and b in second, both on the
        // server and on the client block entity.
        press("A", 0);
        press("", 1);
        press("B", 0);
        press("", 2);
        press("瞄准器总开关", 0);
        var be = (ReticleBlock.Entity) game.level.getBlockEntity(pos);
        assertFalse(be.laser.power);
        assertFalse(((ReticleBlock.Entity) Minecraft.getInstance().level.getBlockEntity(pos)).laser.power);
        assertTrue(be.laser.second.is(b.getItem()));

        // A link three blocks east with frequencies a and b sends one pulse, which turns the
        // projector back on after a tick.
        CabinJobsTest.pulse(CabinJobsTest.link(pos.offset(3, 0, 0), a.getItem(), b.getItem()));
        game.tick();
        assertTrue(be.laser.power);
        Minecraft.getInstance().setScreen(null);
        game.player.getInventory().items.set(1, ItemStack.EMPTY);
        game.player.getInventory().items.set(2, ItemStack.EMPTY);
    }

    static Item cbc(String name) {
        return Play.item("createbigcannons", name);
    }

    /**
     * Registry paths of the CBC items used as bore contents.
     */
    static final String POWDER = "powder_charge", SHOT = "solid_shot";

    /**
     * A big cannon built at {@code at} on a cannon mount below it, placed facing north: barrels placed northwards,
     * loaded by clicks in order (null leaves one empty), an aiming projector beside the first at local (1,0,0);
     * then assembled by a bare-hand click on the mount, which keeps one cannon, so one it carried before is removed.
     */
    static ControlledContraptionEntity cannon(BlockPos at, String... bore) {
        var game = Play.game();
        // A mount that is already here is reused, and the cannon it carries is discarded before
        // new barrels are placed.
        if (game.level.getBlockEntity(at.below()) instanceof CannonMountBlockEntity mount) {
            if (mount.getContraption() != null) mount.getContraption().discard();
        } else {
            // Yaw 180 makes the mount face north, and the player's yaw is put back after placing.
            float yaw = game.player.getYRot();
            game.player.setYRot(180);
            Play.place(at.below(), cbc("cannon_mount"));
            game.player.setYRot(yaw);
        }
        for (int i = 0; i < bore.length; i++) {
            // Barrel i sits i blocks north of at (z - i), and a null entry leaves that barrel
            // empty.
            Play.place(at.offset(0, 0, -i), cbc("cannon_barrel"));
            if (bore[i] != null) Play.click(at.offset(0, 0, -i), Direction.UP, new ItemStack(cbc(bore[i])), false);
        }
        Play.place(at.offset(RETICLE), DrateBex.RETICLE_ITEM.get());
        // The bare-hand click on the mount assembles the blocks into the contraption that is
        // returned.
        Play.click(at.below(), Direction.UP, ItemStack.EMPTY, false);
        return ((CannonMountBlockEntity) game.level.getBlockEntity(at.below())).getContraption();
    }

    /**
     * The projector's offset from at, used both to place it and to find it inside the contraption.
     */
    static final BlockPos RETICLE = new BlockPos(1, 0, 0);

    static LaserSettings carried(ControlledContraptionEntity entity) {
        // Loads the settings from the projector's block NBT inside the contraption, under the key
        // laser.
        return LaserSettings.load(entity.getContraption().getBlocks().get(RETICLE).nbt().getCompound("laser"), Play.game().level.registryAccess());
    }

    @Test
    void cannonProjectorReadsTheLoadedShell() throws Exception {
        var game = Play.game();
        // The bore from the mount northward holds two powder charges, a solid shot and an empty
        // barrel.
        var entity = cannon(new BlockPos(4030, 64, 4030), POWDER, POWDER, SHOT, null);
        game.player.setPos(4031.5, 64, 4032.5);
        game.player.setShiftKeyDown(true);
        // Sneaking while interacting with the contraption at the projector's local position opens
        // its screen.
        assertTrue(entity.handlePlayerInteraction(game.player, RETICLE, Direction.UP, InteractionHand.MAIN_HAND));
        game.player.setShiftKeyDown(false);
        assertInstanceOf(LaserScreen.class, Minecraft.getInstance().screen);
        press("瞄准模式", 0);
        game.tick(25);
        assertEquals(2, carried(entity).mode);
        var shot = CannonBallistics.load(carried(entity).automaticData);
        assertTrue(shot.ready(), shot.status());
        // Two charges give a speed of 40; in the next test the same two charges with a gap give
        // 20, which is one charge fewer.
        assertEquals(40, shot.speed(), 1e-6);
        assertEquals(20, shot.gravity(), 1e-6);
        assertEquals(-2.5, shot.z(), 1e-6);
        assertEquals(-3.01, CannonBallistics.load(carried(entity).muzzleData).z(), 1e-6);
        Minecraft.getInstance().setScreen(null);
        entity.discard();
    }

    @Test
    void settingsAcceptOnlyTheirRanges() {
        var game = Play.game();
        CompoundTag tag = new CompoundTag();
        // Each out-of-range value is expected to be pulled back: markerScale 250 to 5.0, a NaN
        // speed to 80, and the colour's alpha byte dropped.
        tag.putDouble("markerScale", 250);
        tag.putDouble("muzzleSpeed", Double.NaN);
        tag.putInt("color", 0x80123456);
        // With trajectory set, the loaded settings are expected in mode 2 with power, line and
        // automatic all true.
        tag.putBoolean("trajectory", true);
        var loaded = LaserSettings.load(tag, game.level.registryAccess());
        assertEquals(5.0, loaded.markerScale);
        assertEquals(80, loaded.muzzleSpeed);
        assertEquals(0x123456, loaded.color);
        assertEquals(2, loaded.mode);
        assertTrue(loaded.power && loaded.line && loaded.automatic);

        BlockPos pos = new BlockPos(4010, 64, 4020);
        game.player.setPos(4010.5, 64, 4018.5);
        Play.place(pos, DrateBex.RETICLE_ITEM.get());
        game.tick();
        var target = new LaserPackets.Target(-1, pos);
        // Each pair is an op and its value: 5000 comes back as 400, 125 as 12.5, the colour loses
        // its alpha byte, and values 36 and -2 leave both frequencies empty.
        int[][] actions = {{8, 5000}, {18, 1}, {17, 125}, {16, 7}, {3, 0x7F00FF00}, {5, 36}, {6, -2}, {99, 1}};
        // The size before the loop marks where this loop's packets start in the sent list.
        int before = Network.sent.size();
        for (int[] action : actions) PacketDistributor.sendToServer(new LaserPackets.Action(target, action[0], action[1]));
        var laser = ((ReticleBlock.Entity) game.level.getBlockEntity(pos)).laser;
        assertEquals(400, laser.muzzleSpeed);
        assertEquals(0.25, laser.markerScale);
        assertEquals(12.5, laser.simpleDistance);
        assertEquals(2, laser.mode);
        assertEquals(0x00FF00, laser.color);
        assertTrue(laser.first.isEmpty() && laser.second.isEmpty());
        // each of the five accepted actions is broadcast and echoed to the sender; the rest send nothing
        assertEquals(10, Network.sent.subList(before, Network.sent.size()).stream()
                .filter(s -> s.payload() instanceof LaserPackets.Data data && !data.open()).count());
        game.player.setPos(4010.5, 64, 4030.5);
        PacketDistributor.sendToServer(new LaserPackets.Action(target, 1, 0));
        assertTrue(laser.power);
        game.tick(5);
        // A projector that has not been assembled with a CBC cannon reports that as its automatic
        // status.
        assertEquals("请先将瞄准器与CBC火炮组装", CannonBallistics.load(laser.automaticData).status());
    }

    @Test
    void ballisticsNeedAWholeShellAndEnoughCharge() {
        var game = Play.game();
        BlockPos at = new BlockPos(4050, 64, 4030);
        // Each call reuses the mount at at and discards the previous cannon; (String) null passes
        // one empty barrel instead of a null array.
        assertEquals("未装填弹药", CbcBallistics.read(game.level, cannon(at, (String) null)).status());
        // Here the shot sits in the barrel next to the mount and the powder after it, and this
        // order is rejected.
        assertEquals("装药顺序无效", CbcBallistics.read(game.level, cannon(at, SHOT, POWDER)).status());
        assertEquals("未装填完整炮弹", CbcBallistics.read(game.level, cannon(at, POWDER, POWDER)).status());
        // an air gap behind the powder costs one charge
        assertEquals("装药不足", CbcBallistics.read(game.level, cannon(at, POWDER, null, SHOT)).status());
        // Two charges less the one lost to the gap leave a speed of 20, half the 40 from two
        // charges with no gap.
        assertEquals(20, CbcBallistics.read(game.level, cannon(at, POWDER, POWDER, null, SHOT)).speed(), 1e-6);
        // Four blocks east a new mount carries a cannon with no barrels, so there is no muzzle to
        // locate.
        assertEquals("无法定位炮口", CbcBallistics.muzzle(cannon(at.offset(4, 0, 0))).status());

        // an unloaded cannon keeps the last shot; without CBC nothing is read
        var entity = cannon(at, POWDER, POWDER, SHOT);
        LaserSettings trajectory = new LaserSettings();
        trajectory.setMode(2);
        // Mode 2 is written straight into the projector's block NBT inside the contraption, where
        // carried reads it back.
        entity.getContraption().getBlocks().get(RETICLE).nbt().put("laser", trajectory.save(game.level.registryAccess()));
        game.tick(25);
        assertTrue(CannonBallistics.load(carried(entity).automaticData).ready());
        ((IBigCannonBlockEntity) entity.getContraption().presentBlockEntities.get(new BlockPos(0, 0, -2))).cannonBehavior()
                .loadBlock(new StructureBlockInfo(BlockPos.ZERO, Blocks.AIR.defaultBlockState(), null));
        // With air loaded at local (0,0,-2), where the shot was, five ticks later the reading
        // still shows speed 40 under the kept status.
        game.tick(5);
        var kept = CannonBallistics.load(carried(entity).automaticData);
        assertEquals("沿用上一发弹药", kept.status());
        assertEquals(40, kept.speed(), 1e-6);
        // Play.without runs these ticks as if createbigcannons were absent, after which both
        // stored readings carry the not-installed status.
        Play.without(() -> game.tick(5), "createbigcannons");
        assertEquals("未安装CBC", CannonBallistics.load(carried(entity).automaticData).status());
        assertEquals("未安装CBC", CannonBallistics.load(carried(entity).muzzleData).status());
        entity.discard();
    }
}
