/*
 * Holds the per-chair state that a host block entity carries: a one-slot module inventory, two
 * channel strengths, four frequency items forming two redstone-link keys, screen settings and a
 * radar snapshot. The server tick finds the player seated at the chair's position, reconnects the
 * host when that rider changes, and refreshes radar every four ticks. Every state change goes
 * through changed(), so the block is saved and resent to clients. Radios join Create's redstone
 * link network as transmitters only.
 */
package dev.dratebex.chair;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.Create;
import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;
import com.simibubi.create.content.redstone.analogLever.AnalogLeverBlockEntity;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;

import dev.dratebex.RadarBridge;
import dev.dratebex.RadarHooks;
import dev.dratebex.mixin.AnalogLeverStateAccessor;

import java.util.Objects;
import java.util.UUID;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.items.ItemStackHandler;

public final class ChairData {
  public final ChairHost host;
  /**
   * The slot holds at most one item, and only a stack that ChairCompat accepts.
   */
  public final ItemStackHandler module = new ItemStackHandler(1) {
    @Override public boolean isItemValid(int slot, ItemStack stack) { return ChairCompat.accepts(stack); }
    @Override public int getSlotLimit(int slot) { return 1; }
    @Override protected void onContentsChanged(int slot) {
      // deserializeNBT in load() fires this callback, and skipping it keeps the host from
      // importing while it is still being read.
      if (loading) return;
      // A real change to the slot discards any suspended data, so the new content is what save()
      // writes.
      suspendedModule = null;
      host.importModule();
      changed();
    }
    @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
      // The host writes its state back into the stack before the stack leaves the slot; simulated
      // extractions leave the stack untouched.
      if (!simulate) host.exportModule();
      return super.extractItem(slot, amount, simulate);
    }
  };
  /**
   * Per-screen mode, each in 0..2; by default each screen's mode is its own index.
   */
  public final int[] screens = {0, 1, 2};
  /**
   * Transmitted redstone strength per channel, each in 0..15.
   */
  public final int[] strength = {0, 0};
  /**
   * Slots 0 and 1 form the key for channel 0, and slots 2 and 3 form the key for channel 1. A
   * channel transmits only when both of its slots are set.
   */
  public final ItemStack[] frequencies = {ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY};
  public int screenOpacity = 65;
  public CompoundTag radar = new CompoundTag();
  private final Radio[] radios = new Radio[2];
  private boolean loading;
  /**
   * UUID of the player last seen seated; it is compared every tick to detect mounting and
   * dismounting.
   */
  private UUID rider;
  /**
   * Raw module NBT kept while its item's mod is missing; when set, save() writes it in place of
   * the live slot.
   */
  private CompoundTag suspendedModule;

  public ChairData(ChairHost host) { this.host = host; }

  public boolean installed() { return ChairCompat.typewriter(module.getStackInSlot(0)); }

  public void changed() {
    BlockEntity blockEntity = host.blockEntity();
    blockEntity.setChanged();
    // Flag 3 notifies neighbours and sends the block update to clients.
    if (blockEntity.getLevel() != null && !blockEntity.getLevel().isClientSide()) {
      blockEntity.getLevel().sendBlockUpdated(blockEntity.getBlockPos(), blockEntity.getBlockState(), blockEntity.getBlockState(), 3);
    }
  }

  public void tick() {
    BlockEntity blockEntity = host.blockEntity();
    Level level = blockEntity.getLevel();
    if (level == null || level.isClientSide()) return;
    // updateRadios does nothing without a server level, so the tick retries while either radio is
    // missing.
    if (radios[0] == null || radios[1] == null) updateRadios();
    ServerPlayer player = null;
    // Scans seats in a box slightly larger than the block. If several players ride, the last one
    // found wins.
    for (SeatEntity seat : level.getEntitiesOfClass(SeatEntity.class, new AABB(blockEntity.getBlockPos()).inflate(0.1)))
      if (seat.blockPosition().equals(blockEntity.getBlockPos()))
        for (Entity passenger : seat.getPassengers())
          if (passenger instanceof ServerPlayer seated) player = seated;
    UUID current = player == null ? null : player.getUUID();
    // On a rider change the old connection is always dropped first, and the new rider is connected
    // only when a typewriter is installed.
    if (!Objects.equals(current, rider)) {
      host.disconnect();
      rider = current;
      if (player != null && installed()) host.connect(player);
      changed();
    }
    // Connecting again on every tick lets a typewriter installed mid-ride take effect on the next
    // tick.
    if (player != null && installed()) host.connect(player);
    // The radar contacts of the cabin around the chair, at the cabin radar's four-tick rhythm.
    if (level.getGameTime() % 4L == 0L && RadarHooks.available()) {
      CompoundTag targets = RadarBridge.chairTargets((ServerLevel) level, blockEntity.getBlockPos());
      // Clients are updated only when the contacts actually differ.
      if (!targets.equals(radar)) {
        radar = targets;
        changed();
      }
    }
  }

  /**
   * A null rider means nobody controls the chair.
   */
  public boolean controls(ServerPlayer player) { return rider != null && rider.equals(player.getUUID()); }

  public void setStrength(int channel, int value) {
    // Out-of-range channels are ignored. An unchanged value returns early, so the network and
    // clients are touched only on a real change; for example, setStrength(0, 20) stores 15.
    if (channel < 0 || channel > 1) return;
    int next = Math.clamp(value, 0, 15);
    if (strength[channel] == next) return;
    strength[channel] = next;
    updateRadios();
    changed();
  }

  /**
   * Reuses Create's analog lever stepping: a throwaway lever gets the current value through the
   * accessor, changeState moves it, and setStrength clamps the result. The click pitch runs from
   * 0.25+(5/15)*0.5≈0.42 at strength 0 to 0.25+(20/15)*0.5≈0.92 at strength 15.
   */
  public void stepStrength(int channel, boolean backward) {
    BlockEntity blockEntity = host.blockEntity();
    EmbeddedLever lever = new EmbeddedLever(blockEntity);
    ((AnalogLeverStateAccessor) (Object) lever).omni$state(strength[channel]);
    lever.changeState(backward);
    setStrength(channel, lever.getState());
    if (blockEntity.getLevel() != null)
      blockEntity.getLevel().playSound(null, blockEntity.getBlockPos(), SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.2f, 0.25f + ((strength[channel] + 5) / 15f) * 0.5f);
  }

  /**
   * A transmit-only link endpoint for one channel. Its key is fixed at construction, so changing a
   * frequency means replacing the radio.
   */
  private final class Radio implements IRedstoneLinkable {
    final int side;
    boolean alive = true;
    final Couple<RedstoneLinkNetworkHandler.Frequency> key;

    Radio(int side) {
      this.side = side;
      // For side 1 the key comes from frequencies[2] and frequencies[3].
      key = Couple.create(RedstoneLinkNetworkHandler.Frequency.of(frequencies[side * 2]), RedstoneLinkNetworkHandler.Frequency.of(frequencies[side * 2 + 1]));
    }

    @Override public int getTransmittedStrength() { return strength[side]; }
    @Override public void setReceivedStrength(int power) {}
    @Override public boolean isListening() { return false; }
    /**
     * Cleared by stopRadios, and also false once the block entity is removed, so the network can
     * drop the radio.
     */
    @Override public boolean isAlive() { return alive && !host.blockEntity().isRemoved(); }
    @Override public Couple<RedstoneLinkNetworkHandler.Frequency> getNetworkKey() { return key; }
    @Override public BlockPos getLocation() { return host.blockEntity().getBlockPos(); }
  }

  // Detached analog lever used only to reuse Create's step logic; never synced
  private static final class EmbeddedLever extends AnalogLeverBlockEntity {
    /**
     * Borrows the chair's position and a default lever state; the lever is never placed in a
     * level.
     */
    EmbeddedLever(BlockEntity blockEntity) {
      super(AllBlockEntityTypes.ANALOG_LEVER.get(), blockEntity.getBlockPos(), AllBlocks.ANALOG_LEVER.getDefaultState());
    }

    @Override public void sendData() {}
  }

  private void updateRadios() {
    Level level = host.blockEntity().getLevel();
    if (level == null || level.isClientSide()) return;
    for (int side = 0; side < 2; side++) {
      // A channel with either frequency missing gets no radio.
      if (frequencies[side * 2].isEmpty() || frequencies[side * 2 + 1].isEmpty()) continue;
      if (radios[side] == null) {
        radios[side] = new Radio(side);
        Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, radios[side]);
      }
      // Existing radios are pushed again so that a new strength reaches receivers.
      Create.REDSTONE_LINK_NETWORK_HANDLER.updateNetworkOf(level, radios[side]);
    }
  }

  private void stopRadios() {
    Level level = host.blockEntity().getLevel();
    for (int side = 0; side < 2; side++) {
      if (radios[side] == null) continue;
      // Marking the radio dead first makes isAlive report false even where a reference to it
      // survives.
      radios[side].alive = false;
      if (level != null && !level.isClientSide()) Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, radios[side]);
      radios[side] = null;
    }
  }

  /**
   * Radios are torn down first because their keys are immutable. One item is stored, and an empty
   * stack clears the slot and silences that channel.
   */
  public void frequency(int slot, ItemStack stack) {
    stopRadios();
    frequencies[slot] = stack.copyWithCount(1);
    updateRadios();
    changed();
  }

  /**
   * Clearing rider means the next tick treats any seated player as a new rider.
   */
  public void stop() {
    host.disconnect();
    stopRadios();
    rider = null;
  }

  public CompoundTag save(HolderLookup.Provider registries) {
    // Lets the host write back into the module item so the saved stack reflects its current state.
    host.exportModule();
    CompoundTag tag = new CompoundTag();
    tag.put("Module", suspendedModule != null ? suspendedModule.copy() : module.serializeNBT(registries));
    tag.putInt("ScreenOpacity", screenOpacity);
    tag.putIntArray("Screens", screens);
    // Empty slots are omitted. load() then reads the missing tag as an empty compound, which
    // parses to an empty stack.
    for (int slot = 0; slot < 4; slot++) if (!frequencies[slot].isEmpty()) tag.put("Frequency" + slot, frequencies[slot].save(registries));
    tag.putIntArray("Strength", strength);
    tag.put("Radar", radar.copy());
    return tag;
  }

  public void load(CompoundTag tag, HolderLookup.Provider registries) {
    loading = true;
    try {
      // Opacity is clamped to 0..100 and defaults to 65 when absent.
      screenOpacity = tag.contains("ScreenOpacity") ? Math.clamp(tag.getInt("ScreenOpacity"), 0, 100) : 65;
      CompoundTag moduleTag = tag.getCompound("Module");
      // Keep the raw module data aside when the mod providing its item is missing, so it survives a save
      boolean suspendModule = false;
      // An entry is unavailable when it is the typewriter without its mod loaded, or when it is an
      // id in the controller mod's namespace that the registry resolves to air.
      for (Tag entry : moduleTag.getList("Items", Tag.TAG_COMPOUND))
        if (entry instanceof CompoundTag item
            && ((item.getString("id").equals("simulated:linked_typewriter") && !ChairCompat.available())
                || (item.getString("id").startsWith("create_tweaked_controllers:")
                    && BuiltInRegistries.ITEM.get(ResourceLocation.parse(item.getString("id"))) == Items.AIR)))
          suspendModule = true;
      suspendedModule = suspendModule ? moduleTag.copy() : null;
      // When suspended, the live slot loads empty, so the unknown item never enters the inventory.
      module.deserializeNBT(registries, suspendModule ? new CompoundTag() : moduleTag);
      radar = tag.getCompound("Radar").copy();
      int[] modes = tag.getIntArray("Screens");
      // Short or missing arrays fall back slot by slot; for example, an empty Screens array yields
      // {0, 1, 2} and an empty Strength array yields {0, 0}.
      for (int slot = 0; slot < 3; slot++) screens[slot] = modes.length > slot ? Math.clamp(modes[slot], 0, 2) : slot;
      int[] levers = tag.getIntArray("Strength");
      for (int channel = 0; channel < 2; channel++) strength[channel] = levers.length > channel ? Math.clamp(levers[channel], 0, 15) : 0;
      for (int slot = 0; slot < 4; slot++) frequencies[slot] = ItemStack.parseOptional(registries, tag.getCompound("Frequency" + slot));
    } finally {
      loading = false;
    }
  }
}
