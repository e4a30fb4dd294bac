package dev.dratebex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.happysg.radar.block.behavior.networks.NetworkData;
import com.happysg.radar.block.controller.networkcontroller.NetworkFiltererBlockEntity;
import com.happysg.radar.block.datalink.DataLinkBlock;
import com.happysg.radar.block.datalink.DataLinkBlockItem;
import com.happysg.radar.block.radar.behavior.IRadar;
import com.happysg.radar.block.radar.track.RadarTrack;
import com.happysg.radar.block.radar.track.TrackCategory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** Jobs 15 to 17: the radar link on a cabin, contacts sent to occupants, target lock by a screen click. */
public class RadarJobsTest {
    /** A block standing in for one of Create Radar's blocks, with its block entity. */
    public static final class Host extends Block implements EntityBlock {
        BlockEntityType<?> type;

        interface Make { BlockEntity make(BlockEntityType<?> type, BlockPos pos, BlockState state); }

        Host(Make make) {
            super(BlockBehaviour.Properties.of());
            type = new BlockEntityType<>((pos, state) -> make.make(this.type, pos, state), Set.of(this), null);
        }

        @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return type.create(pos, state); }
    }

    public static final class Radar extends BlockEntity implements IRadar {
        public final List<RadarTrack> tracks = new ArrayList<>();
        Radar(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }
        @Override public boolean isRunning() { return true; }
        @Override public Collection<RadarTrack> getTracks() { return tracks; }
        @Override public BlockPos getWorldPos() { return getBlockPos(); }
        @Override public double getRange() { return 256; }
    }

    public static final Host FILTERER = new Host(NetworkFiltererBlockEntity::new);
    public static final Host RADAR = new Host(Radar::new);
    public static final DataLinkBlockItem LINK = new DataLinkBlockItem(new DataLinkBlock(BlockBehaviour.Properties.of()), new Item.Properties());

    record Setup(CabinManager.Cabin cabin, BlockPos wall, NetworkFiltererBlockEntity filterer, Radar radar) {}

    /** A cabin on its own body at chunk (chunkX, 190), a network controller with one radar beside it. */
    static Setup network(int chunkX) {
        var game = Play.game();
        CabinManager.Cabin cabin = InstrumentJobsTest.cabinOnBody(chunkX);
        BlockPos wall = new BlockPos(chunkX * 16 + 2, 65, 190 * 16 + 3);
        BlockPos controller = new BlockPos(chunkX * 16 + 2, 64, 190 * 16 + 20);
        game.level.setBlock(controller, FILTERER.defaultBlockState(), 3);
        game.level.setBlock(controller.above(), RADAR.defaultBlockState(), 3);
        NetworkData.get(game.level).getOrCreateGroup(game.level.dimension(), controller).radarPos = controller.above();
        return new Setup(cabin, wall, (NetworkFiltererBlockEntity) game.level.getBlockEntity(controller), (Radar) game.level.getBlockEntity(controller.above()));
    }

    static ItemStack pairedLink(BlockPos controller) {
        ItemStack stack = new ItemStack(LINK);
        CompoundTag tag = new CompoundTag();
        tag.put("SelectedFiltererPos", NbtUtils.writeBlockPos(controller));
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    /** The network as above with the link placed on the cabin's west wall and the cabin powered. */
    static Setup linked(int chunkX) {
        Setup s = network(chunkX);
        Play.click(s.wall, Direction.WEST, pairedLink(s.filterer.getBlockPos()), false);
        Play.click(s.wall, Direction.EAST, ItemStack.EMPTY, false);
        return s;
    }

    static String lock(Setup s) {
        var game = Play.game();
        return NetworkData.get(game.level).getGroup(game.level.dimension(), s.filterer.getBlockPos()).selectedTargetId;
    }

    static RadarTrack ship(Vec3 at) {
        return new RadarTrack(UUID.randomUUID().toString(), at, Vec3.ZERO, Play.game().level.getGameTime(), TrackCategory.SABLE, "Sable:ship", 2);
    }

    @Test
    void linkPlacedOnCabinJoinsRadarNetwork() {
        var game = Play.game();
        Setup s = network(200);
        Play.click(s.wall, Direction.WEST, pairedLink(s.filterer.getBlockPos()), false);
        BlockPos linkPos = s.wall.relative(Direction.WEST);
        assertEquals(DataLinkBlock.LinkStyle.RADAR, game.level.getBlockState(linkPos).getValue(DataLinkBlock.LINK_STYLE));
        assertEquals(linkPos, s.cabin.settings.origin.offset(s.cabin.settings.radarLink));
        assertEquals(s.cabin.settings.id, s.filterer.getPersistentData().getUUID("omni_cabin"));
    }

    @Test
    void contactsReachOccupants() {
        var game = Play.game();
        Setup s = linked(201);
        s.radar.tracks.add(new RadarTrack("mob-1", new Vec3(3300, 80, 3100), Vec3.ZERO, game.level.getGameTime(), TrackCategory.MOB, "zombie", 2));
        game.tick(4);
        CompoundTag status = InstrumentJobsTest.lastData("radarStatus");
        assertTrue(status.getBoolean("linked") && status.getBoolean("running"));
        CompoundTag contact = status.getList("contacts", 10).getCompound(0);
        assertEquals("mob-1", contact.getString("id"));
        assertEquals(81, contact.getDouble("y"));
        assertEquals(0, status.getInt("warning"));
    }

    @Test
    void clickOnScreenLocksTarget() {
        var game = Play.game();
        Setup s = linked(202);
        RadarTrack target = ship(game.player.getEyePosition().add(100, 0, 0));
        s.radar.tracks.add(target);
        BlockPos anchor = s.cabin.anchor.getBlockPos();
        PacketDistributor.sendToServer(new CabinPackets.Aim(anchor, anchor, game.player.getEyePosition(), new Vec3(1, 0, 0)));
        assertEquals(target.id(), lock(s));
        game.tick(4);
        assertEquals(target.id(), InstrumentJobsTest.lastData("radarStatus").getString("id"));
    }

    @Test
    void lockNeedsBareHandedOccupantAimingFromItsEye() {
        var game = Play.game();
        Setup s = linked(203);
        Vec3 eye = game.player.getEyePosition();
        RadarTrack target = ship(eye.add(100, 0, 0));
        s.radar.tracks.add(target);
        s.radar.tracks.add(new RadarTrack(game.player.getUUID().toString(), eye, Vec3.ZERO, game.level.getGameTime(), TrackCategory.PLAYER, "player", 1.8f));
        BlockPos anchor = s.cabin.anchor.getBlockPos();
        CabinPackets.Aim aim = new CabinPackets.Aim(anchor, anchor, eye, new Vec3(1, 0, 0));
        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(DrateBex.DATA_READER.get()));
        RadarBridge.select(game.player, s.cabin, aim);
        game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        game.player.setShiftKeyDown(true);
        RadarBridge.select(game.player, s.cabin, aim);
        game.player.setShiftKeyDown(false);
        RadarBridge.select(game.player, s.cabin, new CabinPackets.Aim(anchor, anchor, eye.add(0, 0, 17), new Vec3(1, 0, 0)));
        RadarBridge.select(game.player, s.cabin, new CabinPackets.Aim(anchor, anchor, eye, new Vec3(2, 0, 0)));
        assertNull(lock(s));
        RadarBridge.select(game.player, s.cabin, aim);
        assertEquals(target.id(), lock(s));
        // While the lock is active a bare-hand click on a screen no longer switches the cabin off.
        Play.click(s.wall, Direction.EAST, ItemStack.EMPTY, false);
        assertTrue(s.cabin.settings.power);
    }
}
