/*
 * Keeps the render config in step with the server and its players. request and filterRequest let
 * players who pass mayEdit change the config; they save it and clear the sent cache so the next
 * broadcast goes out in full. Each server tick, tick checks for a render mode change and notifies
 * CabinManager. Every tenth tick it builds a state tag per player with filter values, permissions,
 * dimension and ship links, and sends it when it differs from the last one sent or every 100
 * ticks. stopped resets the static state.
 */
package dev.dratebex;

import dev.dratebex.region.RenderRules;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "omni_display")
public final class RenderControl {
    /**
     * Null means no tick has run since start or stop, so the first tick always reports a mode
     * change.
     */
    private static Boolean lastMode;
    /**
     * The last tag sent to each player by UUID; clearing it makes every player look changed on the
     * next ten-tick pass.
     */
    private static final Map<UUID, CompoundTag> sent = new HashMap<>();

    public static boolean mayEdit(ServerPlayer player) {
        // Passes permission level 2 and single-player ownership to RenderRules, which makes the
        // decision.
        return RenderRules.mayEdit(player.hasPermissions(2), player.server.isSingleplayerOwner(player.getGameProfile()));
    }

    public static void request(ServerPlayer player, boolean experimental) {
        if (!mayEdit(player)) {
            // Refuses with a chat message and leaves the config unchanged.
            player.displayClientMessage(Component.literal("只有服务器管理员可以修改低性能模式。"), false);
            return;
        }
        // The stored flag is the inverse: asking for the experimental renderer sets
        // low-performance mode to false.
        RenderConfig.LOW_PERFORMANCE.set(!experimental);
        RenderConfig.SPEC.save();
        CabinManager.renderModeChanged();
        sent.clear();
    }

    public static void filterRequest(ServerPlayer player, String key, int value) {
        // Requests are ignored until the spec is loaded, and each branch returns early on an
        // out-of-range value, so no save happens then.
        if (!mayEdit(player) || !RenderConfig.SPEC.isLoaded()) return;
        if (key.equals("cabinLight")) {
            if (value < 0 || value > 100) return;
            RenderConfig.CABIN_LIGHT.set(value);
        } else if (key.equals("hudSaturation")) {
            if (value < 0 || value > 150) return;
            RenderConfig.HUD_SATURATION.set(value);
        } else if (key.equals("hudOpacity")) {
            if (value < 0 || value > 100) return;
            RenderConfig.HUD_OPACITY.set(value);
        } else if (key.equals("radarWarnings")) {
            if (value != 0 && value != 1) return;
            RenderConfig.RADAR_WARNINGS.set(value == 1);
        } else if (key.equals("hudWindows")) {
            if (value != 0 && value != 1) return;
            RenderConfig.HUD_WINDOWS.set(value == 1);
        } else if (key.matches("panel[0-2](X|Y|Size)")) {
            // Character 5 is the digit after "panel"; for example "panel2Size" gives panel 2 and
            // part 2, which must lie between 40 and 200.
            int panel = key.charAt(5) - '0';
            int part = key.endsWith("X") ? 0 : key.endsWith("Y") ? 1 : 2;
            // Bounds per part are X from -75 to 75, Y from -60 to 60 and size from 40 to 200, the
            // same as the defineInRange calls.
            if (value < (part == 2 ? 40 : part == 0 ? -75 : -60) || value > (part == 2 ? 200 : part == 0 ? 75 : 60)) return;
            RenderConfig.WINDOW_CONTROLS[panel][part].set(value);
        } else if (key.equals("hudGaze")) {
            if (value != 0 && value != 1) return;
            RenderConfig.HUD_GAZE.set(value == 1);
        } else if (key.equals("hudAutoBrightness")) {
            if (value != 0 && value != 1) return;
            RenderConfig.HUD_AUTO_BRIGHTNESS.set(value == 1);
        } else if (key.equals("seamOpacity")) {
            if (value < 0 || value > 100) return;
            RenderConfig.SEAM_OPACITY.set(value);
        } else if (key.equals("brightness") || key.equals("contrast")) {
            // A percent from 50 to 150 is stored as a multiplier, so 110 becomes 1.1.
            if (value < 50 || value > 150) return;
            (key.equals("brightness") ? RenderConfig.BRIGHTNESS : RenderConfig.CONTRAST).set(value / 100.0);
        } else if (key.equals("blackLift")) {
            if (value < 0 || value > 100) return;
            // Scaled so 100 becomes 0.04 and 25 becomes 0.01.
            RenderConfig.BLACK_LIFT.set(value * 0.0004);
        } else if (key.endsWith("Strength")) {
            if (value < 0 || value > 100) return;
            ModConfigSpec.DoubleValue stored = switch (key) {
                case "tintStrength" -> RenderConfig.TINT_STRENGTH;
                case "pixelStrength" -> RenderConfig.PIXEL_STRENGTH;
                case "scanlineStrength" -> RenderConfig.SCANLINE_STRENGTH;
                case "edgeStrength" -> RenderConfig.EDGE_STRENGTH;
                default -> null;
            };
            if (stored == null) return;
            stored.set(value / 100.0);
        } else {
            return;
        }
        // Saved only after a valid setting was changed.
        RenderConfig.SPEC.save();
        sent.clear();
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        boolean mode = RenderConfig.experimental();
        // A mode change can also come from the config file itself, not only from request.
        if (lastMode == null || lastMode != mode) {
            lastMode = mode;
            CabinManager.renderModeChanged();
            sent.clear();
        }
        MinecraftServer server = event.getServer();
        // The mode check above runs every tick; the broadcast below runs only on ticks divisible
        // by 10.
        if (server.getTickCount() % 10 != 0) return;
        // Cached by level identity so SynaxisLinks.read runs at most once per level in each pass,
        // however many players share it.
        Map<ServerLevel, List<SynaxisLinks.Link>> links = new IdentityHashMap<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            CompoundTag tag = new CompoundTag();
            RenderConfig.filterState(tag);
            tag.putBoolean("experimental", RenderConfig.experimental());
            // Each player's tag includes their own edit permission, so tags differ between
            // players.
            tag.putBoolean("editable", mayEdit(player));
            tag.putString("dimension", player.serverLevel().dimension().location().toString());
            ListTag linkTags = new ListTag();
            for (SynaxisLinks.Link link : links.computeIfAbsent(player.serverLevel(), SynaxisLinks::read)) {
                CompoundTag linked = new CompoundTag();
                linked.putUUID("a", link.a());
                linked.putUUID("b", link.b());
                linkTags.add(linked);
            }
            tag.put("links", linkTags);
            // Send on change, and resend everything every 100 ticks.
            if (!tag.equals(sent.get(player.getUUID())) || server.getTickCount() % 100 == 0) {
                PacketDistributor.sendToPlayer(player, new RenderPackets.State(tag));
                sent.put(player.getUUID(), tag);
            }
        }
        // Drops cache entries for players who left, so a rejoining player gets a fresh send.
        var online = new HashSet<UUID>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) online.add(player.getUUID());
        sent.keySet().retainAll(online);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // The fields are static and outlive a server stop in the same process, so clearing them
        // lets the next server start from a clean state.
        sent.clear();
        lastMode = null;
    }
}
