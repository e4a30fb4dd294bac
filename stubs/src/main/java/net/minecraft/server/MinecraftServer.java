// Stand-in for Minecraft's MinecraftServer (not served here): only what the mod calls.
package net.minecraft.server;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

/**
 * An integrated server: its levels (the overworld is made at once), its players and a tick counter.
 * {@code storage} stands for the world folder: SavedData per dimension, by name. Passing the map of
 * a previous server to a new one starts the same world again.
 */
public class MinecraftServer {
    private final Map<String, Map<String, CompoundTag>> storage;
    private final RegistryAccess registryAccess = RegistryAccess.EMPTY;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private GameProfile singleplayerProfile;
    private int tickCount;

    public MinecraftServer() {
        this(new HashMap<>());
    }

    public MinecraftServer(Map<String, Map<String, CompoundTag>> storage) {
        this.storage = storage;
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
    }

    /** The world folder's saved data: dimension id, then SavedData name, then its tag. */
    public Map<String, Map<String, CompoundTag>> storage() {
        return storage;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public Collection<ResourceKey<Level>> levelKeys() {
        return levels.keySet();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public int getTickCount() {
        return tickCount;
    }

    /** One server tick: the counter advances and every level ticks. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        tickCount++;
        for (ServerLevel level : levels.values()) level.tick(hasTimeLeft);
    }

    /** Writes the dirty SavedData of every level into storage. */
    public boolean saveEverything(boolean suppressLog, boolean flush, boolean force) {
        // The flags are ignored and only SavedData is written; the game also saves players and
        // chunks and can report failure.
        for (ServerLevel level : levels.values()) level.save();
        return true;
    }

    public void setSingleplayerProfile(GameProfile profile) {
        this.singleplayerProfile = profile;
    }

    public boolean isSingleplayerOwner(GameProfile profile) {
        return singleplayerProfile != null && profile != null && Objects.equals(singleplayerProfile.getName(), profile.getName());
    }

    /** The owner of a singleplayer world may use every command (level 4); others none. */
    public int getProfilePermissions(GameProfile profile) {
        // No ops list is read; everyone but the owner gets 0.
        return isSingleplayerOwner(profile) ? 4 : 0;
    }
}
