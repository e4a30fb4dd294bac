package dev.dratebex.chair;

import dev.dratebex.DrateBex;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The chair's entity when Simulated is absent: the plain twin of TypewriterChair, with the same
 * chair data saved under "Chair" and no typewriter behind it.
 */
public final class ChairEntity extends BlockEntity implements ChairHost, ChairBlock.ChairTick {
  /**
   * Each entity has its own ChairData, with this entity as its host.
   */
  private final ChairData data = new ChairData(this);

  public ChairEntity(BlockPos position, BlockState state) { super(DrateBex.CHAIR_ENTITY.get(), position, state); }

  @Override public ChairData chair() { return data; }

  @Override public void tickChair() { data.tick(); }

  /** Chair data is stopped on unload and removal alike, so its links leave the network. */
  @Override public void setRemoved() {
    // Stopping before super disconnects the rider and takes the radios off the network while the
    // entity still has its level.
    data.stop();
    super.setRemoved();
  }

  @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    super.saveAdditional(tag, registries);
    // Nested under "Chair" to match the key TypewriterChair uses.
    tag.put("Chair", data.save(registries));
  }

  @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    super.loadAdditional(tag, registries);
    data.load(tag.getCompound("Chair"), registries);
  }

  /**
   * The update tag is the full save, so clients get the module, strengths, screens and radar.
   * Saving also exports the module first.
   */
  @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return saveWithoutMetadata(registries); }

  @Override public Packet<ClientGamePacketListener> getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
}
