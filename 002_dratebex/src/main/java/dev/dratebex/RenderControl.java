/*
 * Keeps every connected player's render settings in step with the server config. Edit requests
 * from clients pass a permission check, write the config, save it and clear the sent cache so that
 * the next sync pass resends. The post-tick handler first notices mode changes. Then, every tenth
 * tick, it builds one state tag per player from RenderConfig, the player's dimension and the
 * level's synaxis links. It sends that tag only when it differs from the last one sent, or on
 * every hundredth tick.
 */
package dev.dratebex;

import dev.dratebex.region.RenderRules;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "omni_display")
public final class RenderControl {
    /**
     * Null after start or stop, which forces renderModeChanged on the first tick of each server
     * run.
     */
    private static Boolean lastMode;
    /**
     * Last tag sent to each player, keyed by UUID; clearing it makes the next sync pass resend to
     * everyone.
     */
    private static final Map<UUID, CompoundTag> sent = new HashMap<>();
    public static boolean mayEdit(ServerPlayer p) { return RenderRules.mayEdit(p.hasPermissions(2), p.server.isSingleplayerOwner(p.getGameProfile())); }
    public static void request(ServerPlayer p, boolean experimental) {
        // Players who may not edit get a chat message and nothing changes.
        if (!mayEdit(p)) { p.displayClientMessage(net.minecraft.network.chat.Component.literal("只有服务器管理员可以修改低性能模式。"), false); return; }
        // The request carries the experimental flag, so LOW_PERFORMANCE is stored inverted: true
        // turns low-performance mode off.
        RenderConfig.LOW_PERFORMANCE.set(!experimental); RenderConfig.SPEC.save();
        CabinManager.renderModeChanged(); sent.clear();
    }
    public static void filterRequest(ServerPlayer p, String name, int value) {
        if (!mayEdit(p) || !RenderConfig.SPEC.isLoaded()) return;
        if (name.equals("hudSaturation")) {
            if (value < 0 || value > 150) return;
            RenderConfig.HUD_SATURATION.set(value);
        } else if (name.equals("hudOpacity")) {
            if (value < 0 || value > 100) return;
            RenderConfig.HUD_OPACITY.set(value);
        } else if (name.equals("hudAutoBrightness")) {
            if (value != 0 && value != 1) return;
            RenderConfig.HUD_AUTO_BRIGHTNESS.set(value == 1);
        } else if (name.equals("seamOpacity")) {
            if (value < 0 || value > 100) return;
            RenderConfig.SEAM_OPACITY.set(value);
        } else if (name.equals("brightness") || name.equals("contrast")) {
            // Percent input: 50 to 150 maps to 0.5 to 1.5, so 120 stores 1.2.
            if (value < 50 || value > 150) return;
            (name.equals("brightness") ? RenderConfig.BRIGHTNESS : RenderConfig.CONTRAST).set(value / 100.0);
        } else if (name.equals("blackLift")) {
            if (value < 0 || value > 100) return;
            // Each step is 0.0004, so 100 stores 0.04 and 25 stores 0.01.
            RenderConfig.BLACK_LIFT.set(value * 0.0004);
        } else if (name.endsWith("Strength")) {
            if (value < 0 || value > 100) return;
            var v = switch (name) { case "tintStrength" -> RenderConfig.TINT_STRENGTH;
                case "pixelStrength" -> RenderConfig.PIXEL_STRENGTH;
                case "scanlineStrength" -> RenderConfig.SCANLINE_STRENGTH;
                case "edgeStrength" -> RenderConfig.EDGE_STRENGTH; default -> null; };
            // A name ending in Strength that matches none of the four keys returns without saving,
            // as any unknown name does.
            if (v == null) return; v.set(value / 100.0);
        } else return;
        RenderConfig.SPEC.save(); sent.clear();
    }
    @SubscribeEvent
    public static void tick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post e) {
        var server = e.getServer();
        boolean mode = RenderConfig.experimental();
        // Compares only after the null check so lastMode is never unboxed as null; it also catches
        // mode changes that did not go through request.
        if (lastMode == null || lastMode != mode) { lastMode = mode; CabinManager.renderModeChanged(); sent.clear(); }
        if (server.getTickCount() % 10 != 0) return;
        // Holds one link list per level per pass; computeIfAbsent reads each level's links once,
        // however many players stand in it.
        Map<ServerLevel, List<SynaxisLinks.Link>> links = new java.util.IdentityHashMap<>();
        for (var p : server.getPlayerList().getPlayers()) {
            var tag = new CompoundTag(); RenderConfig.filterState(tag);
            tag.putBoolean("experimental", RenderConfig.experimental());
            tag.putBoolean("editable", mayEdit(p)); tag.putString("dimension", p.serverLevel().dimension().location().toString());
            net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
            for (var link : links.computeIfAbsent(p.serverLevel(), SynaxisLinks::read)) { var t = new CompoundTag(); t.putUUID("a", link.a()); t.putUUID("b", link.b()); list.add(t); }
            tag.put("links", list);
            // Unchanged tags are skipped except on every hundredth tick, which resends to all;
            // since this code runs only on multiples of 10, that is every tenth pass.
            if (tag.equals(sent.get(p.getUUID())) && server.getTickCount() % 100 != 0) continue;
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p, new RenderPackets.State(tag));
            sent.put(p.getUUID(), tag);
        }
        var present = new java.util.HashSet<UUID>();
        for (var p : server.getPlayerList().getPlayers()) present.add(p.getUUID());
        // Drops entries for players who have left, so the map holds only online players.
        sent.keySet().retainAll(present);
    }
    @SubscribeEvent public static void stopped(net.neoforged.neoforge.event.server.ServerStoppedEvent e) { sent.clear(); lastMode = null; }
}
