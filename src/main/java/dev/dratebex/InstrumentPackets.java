/*
 * Defines the single client-to-server payload for instrument HUD commands. It carries the anchor
 * block position, an integer operation code and a compound tag of arguments. On arrival the
 * handler queues work that forwards the command to `Instruments.command`, for server players only.
 */
package dev.dratebex;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Client-to-server command channel for the instrument HUD.
 */
public final class InstrumentPackets {
    public record Command(BlockPos anchor, int op, CompoundTag data) implements CustomPacketPayload {
        public static final Type<Command> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("omni_display", "instrument_command"));
        /**
         * The wire order is fixed as anchor, then varint op, then compound tag. The decoder
         * rebuilds the record through the canonical constructor in that same order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Command> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, Command::anchor, ByteBufCodecs.VAR_INT, Command::op,
                ByteBufCodecs.COMPOUND_TAG, Command::data, Command::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public static void register(PayloadRegistrar r) {
        // `enqueueWork` moves handling from the network thread onto the server's main thread
        // before any world state is touched.
        r.playToServer(Command.TYPE, Command.CODEC, (c, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) Instruments.command(player, c);
        }));
    }
}
