/*
 * Registers three payloads under protocol version 1.1. The server pushes State tags to clients,
 * and clients send FilterRequest and Request edits back to RenderControl. Each handler defers its
 * work with enqueueWork instead of acting directly inside the network callback.
 */
package dev.dratebex;

import dev.dratebex.client.ServerRenderState;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class RenderPackets {
    public static void register(RegisterPayloadHandlersEvent e) {
        var r = e.registrar("1.1");
        r.playToClient(State.TYPE, State.CODEC, (p, c) -> c.enqueueWork(() -> ServerRenderState.receive(p.tag())));
        // Server-bound handlers act only when the sender is a ServerPlayer; RenderControl then
        // checks permission and value ranges.
        r.playToServer(FilterRequest.TYPE, FilterRequest.CODEC,
                (p, c) -> c.enqueueWork(() -> { if (c.player() instanceof ServerPlayer sp) RenderControl.filterRequest(sp, p.key(), p.value()); }));
        r.playToServer(Request.TYPE, Request.CODEC,
                (p, c) -> c.enqueueWork(() -> { if (c.player() instanceof ServerPlayer sp) RenderControl.request(sp, p.enabled()); }));
    }
    /**
     * Wraps the whole tag built by RenderControl; ServerRenderState.receive reads it on the
     * client.
     */
    public record State(CompoundTag tag) implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("omni_display", "render_state"));
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.composite(ByteBufCodecs.COMPOUND_TAG, State::tag, State::new);
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    /**
     * key names a setting such as hudOpacity and value is an integer, a percent for most keys and
     * 0 or 1 for hudAutoBrightness; RenderControl drops unknown keys and out-of-range values.
     */
    public record FilterRequest(String key, int value) implements CustomPacketPayload {
        public static final Type<FilterRequest> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("omni_display", "filter_request"));
        public static final StreamCodec<RegistryFriendlyByteBuf, FilterRequest> CODEC = StreamCodec.composite(ByteBufCodecs.STRING_UTF8, FilterRequest::key, ByteBufCodecs.VAR_INT, FilterRequest::value, FilterRequest::new);
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    /**
     * enabled true asks for the display-surface renderer, which means low-performance mode off.
     */
    public record Request(boolean enabled) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("omni_display", "render_request"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.composite(ByteBufCodecs.BOOL, Request::enabled, Request::new);
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
