// Stand-in for Create's RedstoneLinkBlockEntity (not served here): only what the mod calls.
package com.simibubi.create.content.redstone.link;

import com.simibubi.create.Create;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler.Frequency;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A link's member of the server's link network: two frequency items, a mode and the signal it sends or got. */
public class RedstoneLinkBlockEntity extends BlockEntity implements IRedstoneLinkable {
    private final ItemStack[] frequencies = {ItemStack.EMPTY, ItemStack.EMPTY};
    private Couple<Frequency> key = Couple.create(Frequency.EMPTY, Frequency.EMPTY);
    private boolean receiver;
    private int transmitted;
    private int received;

    public RedstoneLinkBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    private boolean onServer() {
        return level != null && !level.isClientSide;
    }

    @Override
    public void onLoad() {
        if (!onServer()) return;
        transmitted = level.getBestNeighborSignal(worldPosition);
        Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, this);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (onServer()) Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, this);
    }

    /** Sets frequency slot 0 or 1 to one of the stack's item; the link leaves its old pair's network for the new one. */
    void setFrequency(int slot, ItemStack stack) {
        Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, this);
        frequencies[slot] = stack.copyWithCount(1);
        key = Couple.create(Frequency.of(frequencies[0]), Frequency.of(frequencies[1]));
        Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, this);
        setChanged();
    }

    /** Switches between transmitting and receiving; a transmitter gives its neighbours nothing. */
    void toggleMode() {
        receiver = !receiver;
        if (!receiver) setReceivedStrength(0);
        transmitted = level.getBestNeighborSignal(worldPosition);
        Create.REDSTONE_LINK_NETWORK_HANDLER.updateNetworkOf(level, this);
        setChanged();
    }

    /** A neighbour changed: a transmitter sends the strongest signal now coming in. */
    void readNeighbours() {
        int signal = level.getBestNeighborSignal(worldPosition);
        if (signal == transmitted) return;
        transmitted = signal;
        if (!receiver) Create.REDSTONE_LINK_NETWORK_HANDLER.updateNetworkOf(level, this);
    }

    /** What a receiver gives its neighbours. */
    int getReceivedStrength() {
        return receiver ? received : 0;
    }

    @Override
    public int getTransmittedStrength() {
        return receiver ? 0 : transmitted;
    }

    @Override
    public void setReceivedStrength(int power) {
        if (power == received) return;
        received = power;
        if (onServer()) level.updateNeighborsAt(worldPosition, getBlockState().getBlock());
    }

    @Override
    public boolean isListening() {
        return receiver;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved();
    }

    @Override
    public Couple<Frequency> getNetworkKey() {
        return key;
    }

    @Override
    public BlockPos getLocation() {
        return worldPosition;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        if (!frequencies[0].isEmpty()) tag.put("FrequencyFirst", frequencies[0].save(registries));
        if (!frequencies[1].isEmpty()) tag.put("FrequencySecond", frequencies[1].save(registries));
        tag.putBoolean("Receiver", receiver);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        frequencies[0] = ItemStack.parseOptional(registries, tag.getCompound("FrequencyFirst"));
        frequencies[1] = ItemStack.parseOptional(registries, tag.getCompound("FrequencySecond"));
        key = Couple.create(Frequency.of(frequencies[0]), Frequency.of(frequencies[1]));
        receiver = tag.getBoolean("Receiver");
    }
}
