// Stand-in for Minecraft's BlockEntity (not served here): only what the mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

/** Data attached to one block position; saved through saveAdditional, loaded through loadAdditional. */
public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    protected Level level;
    protected final BlockPos worldPosition;
    protected boolean remove;
    private BlockState blockState;
    private CompoundTag persistentData;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = blockState;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public boolean hasLevel() {
        return level != null;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    public void setBlockState(BlockState blockState) {
        this.blockState = blockState;
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    }

    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    }

    public final void loadWithComponents(CompoundTag tag, HolderLookup.Provider registries) {
        if (tag.contains("NeoForgeData")) persistentData = tag.getCompound("NeoForgeData");
        loadAdditional(tag, registries);
    }

    public final CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // Minecraft also writes the data components here and reads them back on load; this stub
        // keeps none.
        saveAdditional(tag, registries);
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        return tag;
    }

    public final CompoundTag saveWithId(HolderLookup.Provider registries) {
        CompoundTag tag = saveWithoutMetadata(registries);
        ResourceLocation id = BlockEntityType.getKey(type);
        if (id != null) tag.putString("id", id.toString());
        return tag;
    }

    public final CompoundTag saveWithFullMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = saveWithId(registries);
        tag.putInt("x", worldPosition.getX());
        tag.putInt("y", worldPosition.getY());
        tag.putInt("z", worldPosition.getZ());
        return tag;
    }

    /** What the client receives about this block entity when its block is sent. */
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return new CompoundTag();
    }

    /** The packet that carries this block entity to clients when its block is sent; none by default. */
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return null;
    }

    /** NeoForge: the client side takes in an update tag (by default as a load). */
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        loadWithComponents(tag, registries);
    }

    /** NeoForge: data that other mods keep on this block entity, saved under "NeoForgeData". */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    /** NeoForge: the data its baked model renders with (none by default). */
    public ModelData getModelData() {
        return ModelData.EMPTY;
    }

    /** Marks the block entity changed, so its chunk saves it. */
    public void setChanged() {
        // Minecraft also updates comparator outputs nearby unless the block is air; this stub only
        // marks the chunk.
        if (level != null) level.blockEntityChanged(worldPosition);
    }

    public boolean isRemoved() {
        return remove;
    }

    public void setRemoved() {
        remove = true;
    }

    public void clearRemoved() {
        remove = false;
    }

    /** NeoForge: called once the block entity is in its level. */
    public void onLoad() {
    }
}
