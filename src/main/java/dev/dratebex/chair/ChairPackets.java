/*
 * Registers the one client-to-server chair input payload and handles it on the server thread. Each
 * message carries a chair position, an action in side and a value. The handler requires a loaded
 * chunk with a ChairHost at that position. It then lets the rider or anyone within eight blocks
 * adjust strengths, lets only the rider dismount, and reopens the chair menu from a menu held by
 * that chair.
 */
package dev.dratebex.chair;

import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;
import com.simibubi.create.foundation.gui.menu.MenuBase;

import dev.ryanhcode.sable.Sable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class ChairPackets {
  public static void register(RegisterPayloadHandlersEvent event) {
    var registrar = event.registrar("1");
    // enqueueWork runs the body on the main server thread, where level and entity access is
    // allowed.
    registrar.playToServer(Input.TYPE, Input.CODEC, (Input message, IPayloadContext context) -> context.enqueueWork(() -> {
      if (!(context.player() instanceof ServerPlayer player) || !player.level().isLoaded(message.pos)
          || !(player.level().getBlockEntity(message.pos) instanceof ChairHost host)) return;
      // Sides: 0-1 set strength, 2 reopen chair menu, 3 dismount, 4-5 step a lever by one
      boolean near = host.chair().controls(player)
          || Sable.HELPER.distanceSquaredWithSubLevels(player.level(), player.getEyePosition(), message.pos.getX() + 0.5, message.pos.getY() + 0.5, message.pos.getZ() + 0.5) <= 64;
      // Stepping accepts only ±1, and -1 steps backward; for example, side 5 with value -1 steps
      // channel 1 down.
      if (message.side >= 4 && message.side < 6 && near && (message.value == 1 || message.value == -1))
        host.chair().stepStrength(message.side - 4, message.value < 0);
      // The raw value goes through setStrength, which clamps it to 0..15.
      if (message.side >= 0 && message.side < 2 && near) host.chair().setStrength(message.side, message.value);
      // The seat must belong to this chair. The immediate tick notices the rider left and
      // disconnects the host without waiting for the next tick.
      if (message.side == 3 && host.chair().controls(player) && player.getVehicle() instanceof SeatEntity seat && seat.blockPosition().equals(message.pos)) {
        player.stopRiding();
        host.chair().tick();
      }
      // Reopening needs the player to be viewing a Create menu whose content holder is this host,
      // and to be in range even when riding.
      if (message.side == 2 && player.containerMenu instanceof MenuBase<?> menu && menu.contentHolder == host
          && Sable.HELPER.distanceSquaredWithSubLevels(player.level(), player.getEyePosition(), message.pos.getX() + 0.5, message.pos.getY() + 0.5, message.pos.getZ() + 0.5) <= 64)
        ChairMenu.open(player, host);
    }));
  }

  public record Input(BlockPos pos, int side, int value) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<Input> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("omni_display", "chair_input"));
    /**
     * Encodes the position first, then side and value as variable-length ints.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Input> CODEC = StreamCodec.composite(BlockPos.STREAM_CODEC, Input::pos, ByteBufCodecs.VAR_INT, Input::side, ByteBufCodecs.VAR_INT, Input::value, Input::new);
    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
  }
}
