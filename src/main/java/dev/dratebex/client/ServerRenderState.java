/*
 * Holds the latest render settings sent by the server in static fields. receive() replaces the
 * screen filter, the flags and the link list from one payload. currentLinks() returns the links
 * only while the player is in the dimension they were sent for, and logout() restores the defaults
 * and clears related client state. When the filter's cabinLight value changes, refreshLight() asks
 * the light engine to recheck screen block entities and panel hosts in loaded chunks.
 */
package dev.dratebex.client;

import dev.dratebex.CabinEntity;
import dev.dratebex.DrateBex;
import dev.dratebex.PanelStore;
import dev.dratebex.SynaxisLinks;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/**
 * Latest server render state: screen filter, permission flags and dimension-local links. Reset on logout together
 * with {@link HudAppearance} and {@link HudXiState}.
 */
@EventBusSubscriber(modid = "omni_display", value = Dist.CLIENT)
public final class ServerRenderState {
    /** Whether the server reported this client as allowed to edit. */
    public static boolean editable;

    /** Whether the server enabled the experimental features. */
    public static boolean experimental;

    /**
     * Replaced wholesale by each payload; until then getInt reads 0 for cabinLight.
     */
    public static CompoundTag filter = new CompoundTag();
    /**
     * The dimension the current link list belongs to, compared in currentLinks.
     */
    private static String dimension = "";
    public static List<SynaxisLinks.Link> links = List.of();
    /** Whether a server payload has reached this client since join; separates absent defaults from deliberate opt-outs. */
    public static boolean ready;

    private static void refreshLight() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        var level = mc.level;
        var player = mc.player;
        if (player != null) {
            // Covers a square one chunk beyond the render distance; a distance of 12 gives radius
            // 13, or 27×27 chunks around the player.
            int radius = mc.options.renderDistance().get() + 1;
            var center = player.chunkPosition();
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Passing false reads only chunks that are already loaded; others come back
                    // null and are skipped.
                    LevelChunk chunk = level.getChunkSource().getChunk(center.x + dx, center.z + dz, ChunkStatus.FULL, false);
                    if (chunk != null) {
                        for (var entity : chunk.getBlockEntities().values()) {
                            if (DrateBex.isScreen(entity.getBlockState())) {
                                level.getChunkSource().getLightEngine().checkBlock(entity.getBlockPos());
                            }
                        }
                        for (CabinEntity host : PanelStore.hosts(level, chunk.getPos())) {
                            level.getChunkSource().getLightEngine().checkBlock(host.getBlockPos());
                        }
                    }
                }
            }
        }
        // Every loaded sub-level plot chunk is also rechecked, whatever its distance from the
        // player.
        ClientSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container != null) {
            for (ClientSubLevel sub : container.getAllSubLevels()) {
                for (PlotChunkHolder plotChunk : sub.getPlot().getLoadedChunks()) {
                    LevelChunk chunk = plotChunk.getChunk();
                    for (var entity : chunk.getBlockEntities().values()) {
                        if (DrateBex.isScreen(entity.getBlockState())) {
                            level.getChunkSource().getLightEngine().checkBlock(entity.getBlockPos());
                        }
                    }
                    for (CabinEntity host : PanelStore.hosts(level, chunk.getPos())) {
                        level.getChunkSource().getLightEngine().checkBlock(host.getBlockPos());
                    }
                }
            }
        }
    }

    public static void receive(CompoundTag tag) {
        // The old cabinLight is read before the filter is replaced, so any change, including from
        // a missing value to a set one, triggers refreshLight.
        int previous = filter.getInt("cabinLight");
        // The copy keeps the filter independent of the payload tag; a missing screenFilter yields
        // an empty compound.
        filter = tag.getCompound("screenFilter").copy();
        if (previous != filter.getInt("cabinLight")) {
            refreshLight();
        }
        ready = true;
        experimental = tag.getBoolean("experimental");
        editable = tag.getBoolean("editable");
        dimension = tag.getString("dimension");
        var parsed = new ArrayList<SynaxisLinks.Link>();
        var wire = tag.getList("links", Tag.TAG_COMPOUND);
        // Reads at most 8192 entries and drops any entry missing either UUID.
        for (int i = 0, n = Math.min(wire.size(), 8192); i < n; i++) {
            var link = wire.getCompound(i);
            if (link.hasUUID("a") && link.hasUUID("b")) {
                parsed.add(new SynaxisLinks.Link(link.getUUID("a"), link.getUUID("b")));
            }
        }
        links = List.copyOf(parsed);
    }

    /** Server links valid in the player's current dimension (the ids are dimension-local). */
    public static List<SynaxisLinks.Link> currentLinks() {
        var level = Minecraft.getInstance().level;
        // Compares the string form of the level's dimension id with the id sent in the payload; no
        // level or another dimension gives an empty list.
        return level != null&& level.dimension().location().toString().equals(dimension) ? links : List.of();
    }

    /**
     * Resets all fields to their pre-join values, including ready, so defaults are again treated
     * as absent until the next payload.
     */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        editable = false;
        experimental = false;
        ready = false;
        filter = new CompoundTag();
        links = List.of();
        dimension = "";
        ParticleVisibility.clear();
        HudAppearance.clear();
        HudXiState.clear();
    }
}
