// Stand-in for NeoForge's PacketDistributor (not served here): only what the mod calls.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import standin.Network;

/** Sends payloads through the stand-in's network routing ({@link Network}). */
public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Network.toServer(payload);
        for (CustomPacketPayload more : payloads) Network.toServer(more);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Network.toClient(player, payload);
        for (CustomPacketPayload more : payloads) Network.toClient(player, more);
    }

    public static void sendToPlayersInDimension(ServerLevel level, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (Player player : level.players())
            if (player instanceof ServerPlayer serverPlayer) sendToPlayer(serverPlayer, payload, payloads);
    }

    /** Every player in the entity's level tracks it here (no view distance). */
    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (Player player : entity.level().players())
            if (player instanceof ServerPlayer serverPlayer && player != entity) sendToPlayer(serverPlayer, payload, payloads);
    }
}
