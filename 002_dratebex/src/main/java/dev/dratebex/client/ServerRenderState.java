/*
 * Holds the rendering settings the server sent to this client. receive replaces them from a tag.
 * currentLinks exposes the links only while the client level's dimension id equals the one that
 * came with them. logout, on the client logging-out event, resets every field and clears three
 * other client caches.
 */
package dev.dratebex.client;

import dev.dratebex.SynaxisLinks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

@EventBusSubscriber(modid = "omni_display", value = Dist.CLIENT)
public final class ServerRenderState {
    public static boolean ready, experimental, editable;
    public static CompoundTag filter = new CompoundTag();
    private static String dimension = "";
    public static List<SynaxisLinks.Link> links = List.of();

    public static void receive(CompoundTag data) {
        // Stored as a copy, so later changes to the incoming tag do not reach the kept filter.
        filter = data.getCompound("screenFilter").copy();
        ready = true;
        experimental = data.getBoolean("experimental");
        editable = data.getBoolean("editable");
        dimension = data.getString("dimension");
        ArrayList<SynaxisLinks.Link> next = new ArrayList<>();
        // Type 10 is the NBT compound tag id. Entries of other types are not returned.
        ListTag list = data.getList("links", 10);
        // At most 8192 entries are read. Entries missing either UUID are dropped silently.
        for (int i = 0; i < Math.min(list.size(), 8192); ++i) {
            CompoundTag tag = list.getCompound(i);
            if (tag.hasUUID("a") && tag.hasUUID("b"))
                next.add(new SynaxisLinks.Link(tag.getUUID("a"), tag.getUUID("b")));
        }
        links = List.copyOf(next);
    }

    public static List<SynaxisLinks.Link> currentLinks() {
        ClientLevel level = Minecraft.getInstance().level;
        return level != null && level.dimension().location().toString().equals(dimension)
                ? links : List.of();
    }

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
