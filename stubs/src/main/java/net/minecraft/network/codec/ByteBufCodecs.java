// Stand-in for Minecraft's ByteBufCodecs (not served here): only what the mod calls.
package net.minecraft.network.codec;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

public final class ByteBufCodecs {
    private ByteBufCodecs() {}

    /**
     * The game's codecs here work on any Netty ByteBuf; these take only a FriendlyByteBuf.
     */
    public static final StreamCodec<FriendlyByteBuf, Boolean> BOOL = new StreamCodec<>() {
        @Override public Boolean decode(FriendlyByteBuf buf) { return buf.readBoolean(); }
        @Override public void encode(FriendlyByteBuf buf, Boolean v) { buf.writeBoolean(v); }
    };

    public static final StreamCodec<FriendlyByteBuf, Integer> VAR_INT = new StreamCodec<>() {
        @Override public Integer decode(FriendlyByteBuf buf) { return buf.readVarInt(); }
        @Override public void encode(FriendlyByteBuf buf, Integer v) { buf.writeVarInt(v); }
    };

    public static final StreamCodec<FriendlyByteBuf, String> STRING_UTF8 = new StreamCodec<>() {
        @Override public String decode(FriendlyByteBuf buf) { return buf.readUtf(); }
        @Override public void encode(FriendlyByteBuf buf, String v) { buf.writeUtf(v); }
    };

    public static final StreamCodec<FriendlyByteBuf, CompoundTag> COMPOUND_TAG = new StreamCodec<>() {
        @Override public CompoundTag decode(FriendlyByteBuf buf) { return buf.readNbt(); }
        @Override public void encode(FriendlyByteBuf buf, CompoundTag v) { buf.writeNbt(v); }
    };
}
