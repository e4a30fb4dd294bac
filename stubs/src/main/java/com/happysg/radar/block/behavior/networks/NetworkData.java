// Stand-in for Create Radar's NetworkData (not served here): only what the mod calls.
package com.happysg.radar.block.behavior.networks;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/** The radar networks of a server: one group per network controller (filterer), by dimension and position. */
public class NetworkData {
    private static final Map<Object, NetworkData> DATA = new WeakHashMap<>();

    private final Map<Key, Group> groups = new HashMap<>();

    /** The data of the level's server (of the level itself when it has no server). */
    public static NetworkData get(final ServerLevel level) {
        final Object owner = level.getServer() != null ? level.getServer() : level;
        synchronized (DATA) {
            return DATA.computeIfAbsent(owner, key -> new NetworkData());
        }
    }

    /** The controller's group, or null when it has none. */
    public Group getGroup(final ResourceKey<Level> dimension, final BlockPos controller) {
        return this.groups.get(new Key(dimension, controller.immutable()));
    }

    public Group getOrCreateGroup(final ResourceKey<Level> dimension, final BlockPos controller) {
        return this.groups.computeIfAbsent(new Key(dimension, controller.immutable()), key -> new Group());
    }

    private record Key(ResourceKey<Level> dimension, BlockPos controller) {
    }

    /** A network: its radar, its detection filter (null = default) and its locked target id. */
    public static class Group {
        public BlockPos radarPos;
        public CompoundTag detectionTag;
        public String selectedTargetId;
    }
}
