/*
 * Defines and registers the two laser payloads. Action carries an edit op from client to server,
 * where LaserControl.action handles it. Data carries a saved LaserSettings tag to the client for
 * LaserScreen, and its open flag says whether the screen should open.
 */
package dev.dratebex;

import dev.dratebex.client.LaserScreen;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class LaserPackets {
    public static void register(RegisterPayloadHandlersEvent event) {
        // Protocol version "1" for both payloads.
        PayloadRegistrar registrar = event.registrar("1");
        // enqueueWork runs the handler on the main thread, and senders that are not a ServerPlayer
        // are ignored.
        registrar.playToServer(Action.TYPE, Action.CODEC, (packet, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) LaserControl.action(player, packet);
        }));
        registrar.playToClient(Data.TYPE, Data.CODEC, (packet, context) -> context.enqueueWork(() -> LaserScreen.receive(packet)));
    }

    /**
     * entity is -1 for placed reticles, with pos as the block position in the level. Otherwise
     * entity is a contraption entity id and pos is the key into that contraption's block map.
     */
    public record Target(int entity, BlockPos pos) {
        public static final StreamCodec<RegistryFriendlyByteBuf, Target> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, Target::entity, BlockPos.STREAM_CODEC, Target::pos, Target::new);
    }

    /**
     * op selects which setting to change and value is its argument, both read by
     * LaserControl.action.
     */
    public record Action(Target target, int op, int value) implements CustomPacketPayload {
        public static final Type<Action> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("omni_display", "laser_action"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = StreamCodec.composite(
            Target.CODEC, Action::target, ByteBufCodecs.VAR_INT, Action::op, ByteBufCodecs.VAR_INT, Action::value, Action::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * tag is a saved LaserSettings compound. open is true only for replies to a request to open
     * the screen.
     */
    public record Data(Target target, boolean open, CompoundTag tag) implements CustomPacketPayload {
        public static final Type<Data> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("omni_display", "laser_data"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Data> CODEC = StreamCodec.composite(
            Target.CODEC, Data::target, ByteBufCodecs.BOOL, Data::open, ByteBufCodecs.COMPOUND_TAG, Data::tag, Data::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
