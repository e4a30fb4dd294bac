/*
 * Registers the network payloads and defines the cabin payloads, plus two server-side senders that
 * build a cabin's settings tag and push it to clients. Each client-to-server handler defers its
 * work to the main thread and acts only when the sender is a ServerPlayer, then hands off to
 * DisplayHelmet, RadarBridge or CabinManager. The one server-to-client payload, Data, is handed to
 * CabinScreen on arrival, and fault and send are the two places that fill it.
 */
package dev.dratebex;

import dev.dratebex.client.CabinScreen;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Cabin network traffic: payload registration, the cabin pushes and the cabin payloads.
 */
public final class CabinPackets {

    public static void register(RegisterPayloadHandlersEvent event) {
        // Every payload registered below, and the payloads registered by the delegated register
        // calls, share this registrar and its version string.
        PayloadRegistrar registrar = event.registrar("16");
        PanelStore.register(registrar);
        MovingScreens.register(registrar);
        InstrumentPackets.register(registrar);
        // enqueueWork defers the handler to the main thread. The instanceof check drops the
        // request when the context's player is not a ServerPlayer.
        registrar.playToServer(HelmetAction.TYPE, HelmetAction.CODEC, (payload, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) DisplayHelmet.action(player, payload.op(), payload.value());
        }));
        // The radar GUI's aim, handled only when the radar integration is available and the cabin exists.
        registrar.playToServer(Aim.TYPE, Aim.CODEC, (payload, context) -> context.enqueueWork(() -> {
            // The radar bridge is reached only when RadarHooks reports it available. A null result
            // from the cabin lookup at the payload's position drops the request silently.
            if (context.player() instanceof ServerPlayer player && RadarHooks.available()) {
                CabinManager.Cabin cabin = CabinManager.find(player.serverLevel(), payload.pos());
                if (cabin != null) RadarBridge.select(player, cabin, payload);
            }
        }));
        registrar.playToServer(Action.TYPE, Action.CODEC, (payload, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) CabinManager.action(player, payload);
        }));
        // The client defers the payload to its main thread before CabinScreen reads it.
        registrar.playToClient(Data.TYPE, Data.CODEC, (payload, context) ->
                context.enqueueWork(() -> CabinScreen.receive(payload)));
    }

    /**
     * Sends a cabin's emergency state, with its wall and interior cells, to every player in its
     * dimension.
     */
    public static void fault(CabinManager.Cabin cabin) {
        // The tag starts from the saved cabin settings; the emergency flag and the cell lists are
        // then added on top of it.
        CompoundTag settings = cabin.settings.save(cabin.level.registryAccess());
        settings.putBoolean("emergency", true);
        // Each wall cell becomes a BlockPos and is packed into a single long with asLong, so the
        // whole list travels as one long array.
        settings.putLongArray("walls", cabin.shape.walls().stream()
                .mapToLong(c -> new BlockPos(c.x(), c.y(), c.z()).asLong()).toArray());
        settings.putLongArray("inside", cabin.shape.interior().stream()
                .mapToLong(c -> new BlockPos(c.x(), c.y(), c.z()).asLong()).toArray());
        // The cast assumes fault runs on the server. Open is always false for an emergency push,
        // and every player in the cabin's dimension receives it.
        PacketDistributor.sendToPlayersInDimension((ServerLevel) cabin.level,
                new Data(cabin.anchor.getBlockPos(), false, settings));
    }

    /**
     * Sends a cabin's settings, member count and open state to one player.
     */
    public static void send(ServerPlayer player, CabinManager.Cabin cabin, boolean open) {
        CompoundTag settings = cabin.settings.save(player.registryAccess());
        // The members count is the number of wall cells, not interior cells.
        settings.putInt("members", cabin.shape.walls().size());
        PacketDistributor.sendToPlayer(player, new Data(cabin.anchor.getBlockPos(), open, settings));
    }

    /** Client request to act on a cabin. */
    public record Action(BlockPos pos, int op, int value) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Action> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("omni_display", "cabin_action"));
        /**
         * The fields are written and read in the order pos, op, value.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, Action::pos,
                ByteBufCodecs.VAR_INT, Action::op,
                ByteBufCodecs.VAR_INT, Action::value,
                Action::new);

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client request to act on the display helmet. */
    public record HelmetAction(int op, int value) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<HelmetAction> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("omni_display", "helmet_action"));
        public static final StreamCodec<RegistryFriendlyByteBuf, HelmetAction> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, HelmetAction::op,
                ByteBufCodecs.VAR_INT, HelmetAction::value,
                HelmetAction::new);

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * The radar GUI's aim: the cabin position, the surface hit, and the eye and direction of the ray.
     */
    public record Aim(BlockPos pos, BlockPos surface, Vec3 eye, Vec3 direction) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Aim> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("omni_display", "radar_aim"));
        /**
         * The codec is hand-written; decode must read fields in exactly the order encode writes
         * them: pos, surface, then eye and direction as three doubles each.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Aim> CODEC = new StreamCodec<>() {
            @Override public Aim decode(RegistryFriendlyByteBuf buffer) {
                // Java evaluates constructor arguments left to right, so the first readVec fills
                // eye and the second fills direction, matching the write order.
                return new Aim(buffer.readBlockPos(), buffer.readBlockPos(), readVec(buffer), readVec(buffer));
            }
            @Override public void encode(RegistryFriendlyByteBuf buffer, Aim value) {
                buffer.writeBlockPos(value.pos); buffer.writeBlockPos(value.surface);
                writeVec(buffer, value.eye); writeVec(buffer, value.direction);
            }
        };

        private static Vec3 readVec(RegistryFriendlyByteBuf buffer) {
            // Each vector takes three doubles in x, y, z order, 24 bytes in all.
            return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        }

        private static void writeVec(RegistryFriendlyByteBuf buffer, Vec3 vec) {
            buffer.writeDouble(vec.x); buffer.writeDouble(vec.y); buffer.writeDouble(vec.z);
        }

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** A cabin's open state and settings, sent to the client. */
    public record Data(BlockPos pos, boolean open, CompoundTag tag) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Data> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("omni_display", "cabin_data"));
        /**
         * The settings travel as a whole compound tag, so keys such as emergency, walls, inside
         * and members reach the client alongside the saved settings.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Data> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, Data::pos,
                ByteBufCodecs.BOOL, Data::open,
                ByteBufCodecs.COMPOUND_TAG, Data::tag,
                Data::new);

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
