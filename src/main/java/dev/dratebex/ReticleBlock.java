/*
 * Aims a laser projector along FACING, which is set from where the placer looks and kept in step
 * by rotate and mirror. The block entity joins a weak per-level set and LaserControl when it
 * loads, and leaves both when it is removed, so loaded() lists only the entities between those two
 * calls. Its settings are stored under "laser", and the whole saved tag also goes to clients as
 * the update tag and packet. A sneaking click on the server opens the settings for a target built
 * from -1 and the block's position.
 */
package dev.dratebex;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The aiming projector. Its laser leaves the FACING side; the settings live on its entity, and
 * under "laser" in a contraption's block data once it is assembled.
 */
public final class ReticleBlock extends Block implements EntityBlock {
    /**
     * The shared six-direction property, so the laser can point up or down as well as sideways.
     */
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    public ReticleBlock() {
        super(Properties.of().strength(2f).noOcclusion());
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(FACING);
    }

    /** Aims where the placing player looks. */
    @Override public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(FACING, context.getNearestLookingDirection());
    }

    @Override protected BlockState rotate(BlockState state, Rotation rotation) {
        // Rotation.rotate leaves UP and DOWN unchanged, so only horizontal aims turn with a
        // structure.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override protected BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror is applied as a rotation: a facing on the mirrored axis gets CLOCKWISE_180, so
        // FRONT_BACK turns EAST into WEST, and any other facing is left as it is.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    /** As on a contraption, a sneaking click opens the laser settings, sent by the server. */
    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // PASS lets the ordinary handling of a plain click go ahead.
        if (!player.isShiftKeyDown()) return InteractionResult.PASS;
        // The menu is opened only for the server-side player; the client side just reports
        // success.
        if (player instanceof ServerPlayer server) LaserControl.open(server, new LaserPackets.Target(-1, pos));
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new Entity(pos, state);
    }

    public static final class ProjectorItem extends BlockItem {
        public ProjectorItem(Block block) { super(block, new Item.Properties()); }
    }

    /** Keeps the laser settings; while loaded it is listed per level and serves LaserControl. */
    public static final class Entity extends BlockEntity {
        /**
         * The WeakHashMap is keyed by Level so a level that is gone can be collected, and the
         * synchronized wrapper covers only this outer map. Each inner set compares entities by
         * identity rather than equals.
         */
        private static final Map<Level, Set<Entity>> LOADED = Collections.synchronizedMap(new WeakHashMap<>());
        public LaserSettings laser = new LaserSettings();

        public Entity(BlockPos pos, BlockState state) {
            super(DrateBex.RETICLE_ENTITY.get(), pos, state);
        }

        /** The projectors loaded in the level. */
        public static Iterable<Entity> loaded(Level level) {
            Set<Entity> entities = LOADED.get(level);
            // A level where no projector has loaded gives an empty set; otherwise the stored set
            // itself is returned.
            return entities == null ? Set.of() : entities;
        }

        @Override public void onLoad() {
            super.onLoad();
            // The first projector to load in a level creates that level's set.
            LOADED.computeIfAbsent(level, ignored -> Collections.newSetFromMap(new IdentityHashMap<>())).add(this);
            LaserControl.add(this);
        }

        @Override public void setRemoved() {
            super.setRemoved();
            Set<Entity> entities = LOADED.get(level);
            // The set can be missing if no entity has loaded in this level.
            if (entities != null) entities.remove(this);
            LaserControl.remove(this);
        }

        @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.saveAdditional(tag, registries);
            tag.put("laser", laser.save(registries));
        }

        @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.loadAdditional(tag, registries);
            // The settings are replaced outright; a tag without "laser" hands an empty compound to
            // LaserSettings.load.
            laser = LaserSettings.load(tag.getCompound("laser"), registries);
        }

        @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
            // Clients receive the same fields that are saved, apart from the entity's id and
            // position metadata.
            return saveWithoutMetadata(registries);
        }

        @Override public Packet<ClientGamePacketListener> getUpdatePacket() {
            return ClientboundBlockEntityDataPacket.create(this);
        }
    }
}
