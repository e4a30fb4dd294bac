/*
 * Wires the cabin network payloads and builds the server-to-client cabin updates. On registration,
 * PanelStore and MovingScreens add their own payloads to the same registrar, then three payloads
 * are bound here. Aim goes to RadarBridge.select, Action goes to CabinManager.action, and Data
 * goes to CabinScreen.receive. Each handler runs inside enqueueWork, so it runs on the main game
 * thread rather than the network thread. fault broadcasts a cabin's settings to its whole
 * dimension, adding an emergency flag and packed wall and interior cells. send gives one player
 * the settings plus the wall count.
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

public final class CabinPackets {
    public static void register(RegisterPayloadHandlersEvent event) {
        // The string passed here is the protocol version for every payload on this registrar,
        // including those that PanelStore and MovingScreens add.
        PayloadRegistrar registrar = event.registrar("16");
        PanelStore.register(registrar);
        MovingScreens.register(registrar);
        // An Aim is dropped silently when the sender is not a server player, when the radar hooks
        // are unavailable, or when no cabin is found at payload.pos().
        registrar.playToServer(Aim.TYPE, Aim.CODEC, (payload, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player && RadarHooks.available()) {
                CabinManager.Cabin cabin = CabinManager.find(player.serverLevel(), payload.pos());
                if (cabin != null) RadarBridge.select(player, cabin, payload);
            }
        }));
        registrar.playToServer(Action.TYPE, Action.CODEC, (payload, context) -> context.enqueueWork(() -> {
            // Checking what op and value may hold is left entirely to CabinManager.action.
            if (context.player() instanceof ServerPlayer player) CabinManager.action(player, payload);
        }));
        registrar.playToClient(Data.TYPE, Data.CODEC, (payload, context) ->
                context.enqueueWork(() -> CabinScreen.receive(payload)));
    }

    /**
     * This casts cabin.level to ServerLevel, so it may only be called with a server-side cabin.
     * The Data is sent with open false.
     */
    public static void fault(CabinManager.Cabin cabin) {
        CompoundTag tag = cabin.settings.save(cabin.level.registryAccess());
        tag.putBoolean("emergency", true);
        // Each wall cell is packed into one long through BlockPos.asLong, so a cell at (1, 2, 3)
        // becomes a single array entry. The interior cells are packed the same way under "inside".
        tag.putLongArray("walls", cabin.shape.walls().stream()
                .mapToLong(cell -> new net.minecraft.core.BlockPos(cell.x(), cell.y(), cell.z()).asLong()).toArray());
        tag.putLongArray("inside", cabin.shape.interior().stream()
                .mapToLong(cell -> new net.minecraft.core.BlockPos(cell.x(), cell.y(), cell.z()).asLong()).toArray());
        PacketDistributor.sendToPlayersInDimension((ServerLevel) cabin.level,
                new Data(cabin.anchor.getBlockPos(), false, tag));
    }

    public static void send(ServerPlayer player, CabinManager.Cabin cabin, boolean open) {
        CompoundTag tag = cabin.settings.save(player.registryAccess());
        // "members" counts only wall cells. Interior cells are not included in this count.
        tag.putInt("members", cabin.shape.walls().size());
        PacketDistributor.sendToPlayer(player, new Data(cabin.anchor.getBlockPos(), open, tag));
    }

    /**
     * Client-to-server request whose op and value are sent as var-ints and read by
     * CabinManager.action.
     */
    public record Action(BlockPos pos, int op, int value) implements CustomPacketPayload {
        public static final Type<Action> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("omni_display", "cabin_action"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, Action::pos,
                ByteBufCodecs.VAR_INT, Action::op,
                ByteBufCodecs.VAR_INT, Action::value,
                Action::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Server-to-client cabin state: the anchor position, whether the screen should open, and the
     * settings tag.
     */
    public record Data(BlockPos pos, boolean open, CompoundTag tag) implements CustomPacketPayload {
        public static final Type<Data> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("omni_display", "cabin_data"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Data> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, Data::pos,
                ByteBufCodecs.BOOL, Data::open,
                ByteBufCodecs.COMPOUND_TAG, Data::tag,
                Data::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Aim(BlockPos pos, BlockPos surface, Vec3 eye, Vec3 direction) implements CustomPacketPayload {
        public static final Type<Aim> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("omni_display", "radar_aim"));
        /**
         * A hand-written codec writes two block positions and then six doubles. Java evaluates
         * constructor arguments left to right, so decode reads eye before direction, matching
         * encode. Any change to the field order must be made in both methods.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Aim> CODEC = new StreamCodec<>() {
            @Override
            public Aim decode(RegistryFriendlyByteBuf buffer) {
                return new Aim(buffer.readBlockPos(), buffer.readBlockPos(), readVec(buffer), readVec(buffer));
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, Aim payload) {
                buffer.writeBlockPos(payload.pos);
                buffer.writeBlockPos(payload.surface);
                writeVec(buffer, payload.eye);
                writeVec(buffer, payload.direction);
            }
        };

        /**
         * Reads x, y, z in the same order that writeVec writes them.
         */
        private static Vec3 readVec(RegistryFriendlyByteBuf buffer) {
            return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        }

        private static void writeVec(RegistryFriendlyByteBuf buffer, Vec3 value) {
            buffer.writeDouble(value.x);
            buffer.writeDouble(value.y);
            buffer.writeDouble(value.z);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
