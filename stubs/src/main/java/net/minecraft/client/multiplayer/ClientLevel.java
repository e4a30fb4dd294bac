// Stand-in for Minecraft's ClientLevel (not served here): only what the mod calls.
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The client's copy of a level. The server's block changes and block-entity update tags arrive
 * through setServerVerifiedBlockState and handleBlockEntityData (what the game's packet listener
 * does with the block-update and block-entity-data packets).
 */
public class ClientLevel extends Level {
    private final List<AbstractClientPlayer> players = new CopyOnWriteArrayList<>();

    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        super(dimension, registryAccess, true);
    }

    @Override
    public List<AbstractClientPlayer> players() {
        return players;
    }

    public void addEntity(Entity entity) {
        if (entity instanceof AbstractClientPlayer player && !players.contains(player)) players.add(player);
        addFreshEntity(entity);
    }

    public Iterable<Entity> entitiesForRendering() {
        return getAllEntities();
    }

    public void setServerVerifiedBlockState(BlockPos pos, BlockState state, int flags) {
        setBlock(pos, state, flags);
    }

    public void handleBlockEntityData(BlockPos pos, CompoundTag tag) {
        BlockEntity blockEntity = getBlockEntity(pos);
        if (blockEntity != null) blockEntity.handleUpdateTag(tag, registryAccess());
    }

    /** One client tick: time advances and the block entities' client tickers run. */
    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        // Day time advances every tick here; the game advances it only while doDaylightCycle is
        // on.
        dayTime++;
        tickBlockEntities();
    }
}
