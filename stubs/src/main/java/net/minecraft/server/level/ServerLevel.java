// Stand-in for Minecraft's ServerLevel (not served here): only what the mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * A server-side level: belongs to a server, keeps its SavedData in a DimensionDataStorage, holds
 * its players, and ticks (game time, block-entity tickers, entities).
 */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkSource;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    /**
     * Stand-in glue (not in the game): called with each position the level sends to clients
     * (sendBlockUpdated), so the host can copy the block and its block entity's update tag to a
     * client level.
     */
    public final List<Consumer<BlockPos>> blockUpdateListeners = new CopyOnWriteArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, server.registryAccess(), false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(
                server.storage().computeIfAbsent(dimension.location().toString(), key -> new HashMap<>()),
                server.registryAccess());
        this.chunkSource = new ServerChunkCache(this);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    @Override
    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    public List<ServerPlayer> players() {
        return players;
    }

    /** Puts a player into this level (as the game does when a player joins or changes dimension). */
    public void addNewPlayer(ServerPlayer player) {
        player.setLevel(this);
        if (!players.contains(player)) players.add(player);
        addFreshEntity(player);
    }

    public void removePlayerImmediately(ServerPlayer player) {
        players.remove(player);
        player.discard();
    }

    public Entity getEntity(UUID id) {
        for (Entity entity : getAllEntities()) if (entity.getUUID().equals(id)) return entity;
        return null;
    }

    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        // Only listeners hear of it and the states and flags go unused; the game marks the block
        // changed in its chunk source.
        for (Consumer<BlockPos> listener : blockUpdateListeners) listener.accept(pos);
    }

    /** One game tick: time advances, block entities load and tick, then entities tick. */
    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        // Day time always advances here; the game holds it when the daylight-cycle rule is off.
        dayTime++;
        tickBlockEntities();
        List<Entity> ticking = new ArrayList<>();
        getAllEntities().forEach(ticking::add);
        for (Entity entity : ticking) if (!entity.isRemoved()) entity.tick();
    }

    /** Writes the dirty SavedData of this level. */
    public void save() {
        dataStorage.save();
    }
}
