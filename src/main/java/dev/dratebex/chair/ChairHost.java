/*
 * Implemented by block entities that carry a ChairData. Every hook defaults to a no-op, so a plain
 * host only stores data, while richer hosts override the connection, module and UI hooks.
 * blockEntity() casts this, so every implementer must be a block entity.
 */
package dev.dratebex.chair;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;

public interface ChairHost {
  ChairData chair();
  default BlockEntity blockEntity() { return (BlockEntity) this; }
  default void connect(ServerPlayer player) {}
  default void disconnect() {}
  default void importModule() {}
  default void exportModule() {}
  default void openTypewriter(ServerPlayer player) {}
  default void clientSession(Player player, boolean active) {}
  default void clientConfig(Player player) {}
  default int comparator() { return 0; }
  default boolean controller(Player player, InteractionHand hand, BlockHitResult hit) { return false; }
}
