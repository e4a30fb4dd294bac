package dev.dratebex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.happysg.radar.block.behavior.networks.NetworkData;
import com.happysg.radar.block.controller.networkcontroller.NetworkFiltererBlock;
import com.happysg.radar.block.datalink.DataLinkBlock;
import com.happysg.radar.block.datalink.DataLinkBlockEntity;
import com.happysg.radar.block.radar.RadarBlock;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** The radar link on a cabin, contacts sent to occupants, target lock by a screen click. */
public class RadarJobsTest {
    /** The item of one of Create Radar's blocks that the stand-in host registers. */
    public static Item item(ResourceLocation id) {
        // The game is started first, so the host has registered the items before the lookup.
        Play.game();
        return BuiltInRegistries.ITEM.get(id);
    }

    /** A network controller placed at pos and a radar placed on top of it, which makes it the network's radar. */
    public static void network(BlockPos controller) {
        Play.place(controller, item(NetworkFiltererBlock.ID));
        Play.place(controller.above(), item(RadarBlock.ID));
    }

    /** A data link paired with the controller by a click on it. */
    public static ItemStack pairedLink(BlockPos controller) {
        ItemStack link = new ItemStack(item(DataLinkBlock.ID));
        // Clicking the controller with the link pairs it, and the returned stack carries that
        // pairing.
        Play.click(controller, Direction.UP, link, false);
        return link;
    }

    /** A Sable ship on its own plot (chunk chunkX, chunkZ), moved to the world position at. */
    public static ServerSubLevel ship(int chunkX, int chunkZ, Vec3 at) {
        ServerSubLevel ship = Play.subLevel(chunkX, chunkZ, 1);
        // Both the pose and a 2-block bounding box around it are set, so the ship can be found at
        // that spot.
        ship.logicalPose().position().set(at.x, at.y, at.z);
        ship.boundingBox().set(at.x - 1, at.y - 1, at.z - 1, at.x + 1, at.y + 1, at.z + 1);
        return ship;
    }

    /** The last radar status the player received. */
    public static CompoundTag status() {
        return InstrumentJobsTest.lastData("radarStatus");
    }

    record Setup(CabinManager.Cabin cabin, BlockPos wall, BlockPos controller) {}

    /** A cabin on its own body at chunk (chunkX, 190), a network controller with its radar off the body. */
    static Setup network(int chunkX) {
        CabinManager.Cabin cabin = InstrumentJobsTest.cabinOnBody(chunkX);
        // For chunkX 200, the controller is at (3202, 64, 3060) and the wall at (3202, 65, 3043).
        BlockPos controller = new BlockPos(chunkX * 16 + 2, 64, 190 * 16 + 20);
        network(controller);
        return new Setup(cabin, new BlockPos(chunkX * 16 + 2, 65, 190 * 16 + 3), controller);
    }

    /** The network as above with the link placed on the cabin's west wall and the cabin powered. */
    static Setup linked(int chunkX) {
        Setup s = network(chunkX);
        // The link lands on the wall's west side, at wall.relative(WEST).
        Play.click(s.wall, Direction.WEST, pairedLink(s.controller), false);
        // A bare-handed click on the inner face powers the cabin.
        Play.click(s.wall, Direction.EAST, ItemStack.EMPTY, false);
        return s;
    }

    static String lock(Setup s) {
        var game = Play.game();
        // The lock is the controller group's selectedTargetId. It is null while nothing is locked.
        return NetworkData.get(game.level).getGroup(game.level.dimension(), s.controller).selectedTargetId;
    }

    @Test
    void linkPlacedOnCabinJoinsRadarNetwork() {
        var game = Play.game();
        Setup s = network(200);
        Play.click(s.wall, Direction.WEST, pairedLink(s.controller), false);
        BlockPos linkPos = s.wall.relative(Direction.WEST);
        assertEquals(DataLinkBlock.LinkStyle.RADAR, game.level.getBlockState(linkPos).getValue(DataLinkBlock.LINK_STYLE));
        assertEquals(s.controller, ((DataLinkBlockEntity) game.level.getBlockEntity(linkPos)).getTargetPosition());
        // radarLink is stored as an offset from the cabin's origin.
        assertEquals(linkPos, s.cabin.settings.origin.offset(s.cabin.settings.radarLink));
        // The controller is tagged with the cabin's id under "omni_cabin".
        assertEquals(s.cabin.settings.id, game.level.getBlockEntity(s.controller).getPersistentData().getUUID("omni_cabin"));
    }

    @Test
    void contactsReachOccupants() {
        var game = Play.game();
        Setup s = linked(201);
        LivingEntity mob = new LivingEntity(game.level);
        mob.setPos(3300, 80, 3100);
        game.level.addFreshEntity(mob);
        // The ticks give the radar time to scan and send the status to the player.
        game.tick(4);
        CompoundTag status = status();
        assertTrue(status.getBoolean("linked") && status.getBoolean("running"));
        CompoundTag contact = status.getList("contacts", 10).stream().map(CompoundTag.class::cast)
                .filter(c -> c.getString("id").equals(mob.getUUID().toString())).findFirst().orElseThrow();
        assertEquals("MOB", contact.getString("category"));
        // The contact's y is the centre of the mob's box: 80 plus half its height.
        assertEquals(80 + mob.getBbHeight() / 2, contact.getDouble("y"), 1e-4);
        mob.discard();
    }

    @Test
    void clickOnScreenLocksTarget() {
        var game = Play.game();
        Setup s = linked(202);
        ServerSubLevel target = ship(202, 180, game.player.getEyePosition().add(100, 0, 0));
        // The tick lets the client receive the new sub-level.
        game.tick(1);
        BlockPos anchor = s.cabin.anchor.getBlockPos();
        // The ray starts at the eye and points along +x, so it hits the ship 100 blocks east.
        PacketDistributor.sendToServer(new CabinPackets.Aim(anchor, anchor, game.player.getEyePosition(), new Vec3(1, 0, 0)));
        assertEquals(target.getUniqueId().toString(), lock(s));
        game.tick(4);
        assertEquals(target.getUniqueId().toString(), status().getString("id"));
        // The ship is removed so it does not show up in later tests.
        SubLevelContainer.getContainer(game.level).remove(target);
    }

    @Test
    void lockNeedsBareHandedOccupantAimingFromItsEye() {
        var game = Play.game();
        Setup s = linked(203);
        Vec3 eye = game.player.getEyePosition();
        ServerSubLevel target = ship(203, 180, eye.add(100, 0, 0));
        game.tick(1);
        BlockPos anchor = s.cabin.anchor.getBlockPos();
        CabinPackets.Aim aim = new CabinPackets.Aim(anchor, anchor, eye, new Vec3(1, 0, 0));
        // Each of the next four aims must not lock. They are, in order: holding an item, sneaking,
        // starting 17 blocks from the eye, and using a direction of length 2.
        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(DrateBex.DATA_READER.get()));
        RadarBridge.select(game.player, s.cabin, aim);
        game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        game.player.setShiftKeyDown(true);
        RadarBridge.select(game.player, s.cabin, aim);
        game.player.setShiftKeyDown(false);
        RadarBridge.select(game.player, s.cabin, new CabinPackets.Aim(anchor, anchor, eye.add(0, 0, 17), new Vec3(1, 0, 0)));
        RadarBridge.select(game.player, s.cabin, new CabinPackets.Aim(anchor, anchor, eye, new Vec3(2, 0, 0)));
        assertNull(lock(s));
        // Only the same aim, bare-handed and not sneaking, sets the lock.
        RadarBridge.select(game.player, s.cabin, aim);
        assertEquals(target.getUniqueId().toString(), lock(s));
        // While the lock is active a bare-hand click on a screen no longer switches the cabin off.
        Play.click(s.wall, Direction.EAST, ItemStack.EMPTY, false);
        assertTrue(s.cabin.settings.power);
        SubLevelContainer.getContainer(game.level).remove(target);
    }
}
