package dev.dratebex;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Holds the settings of the cabin a screen block belongs to. The settings are saved under "cabin",
 * with the origin also kept as "originOffset" from this block so it follows the block when a
 * contraption moves it, and are sent to clients with every change. A loaded server-side entity is
 * listed with CabinManager until it is removed.
 */
public class CabinEntity extends BlockEntity {
	public CabinSettings settings = new CabinSettings();

	public CabinEntity(BlockPos pos, BlockState state) {
		super(DrateBex.ENTITY.get(), pos, state);
	}

	/**
	 * Takes a copy of the cabin's settings. Settings with the same id and revision are already
	 * held, so a steady rebuild neither saves nor resends anything.
	 */
	public void apply(CabinSettings next) {
		// An incoming null id never counts as already held, so such settings are always copied,
		// saved and resent.
		if (next.id != null && next.id.equals(settings.id) && next.revision == settings.revision) return;
		// Manual faces take part in the open-cabin shape, so a change drops the cached topology.
		boolean topologyChanged = settings.manualFaces != next.manualFaces;
		// The entity keeps its own copy. publish() raises the revision on the cabin's object, so a
		// shared object would make the check above match every time.
		settings = next.copy();
		setChanged();
		// With no level yet, only the copy and the dirty mark happen; onLoad applies the lighting
		// later.
		if (level == null) return;
		if (topologyChanged) ScreenTopologyCache.invalidate(level);
		CabinLighting.power(level, worldPosition, settings.power);
		level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
	}

	@Override
	public void onLoad() {
		super.onLoad();
		// Only server-side entities join the registry. Client copies still apply the lighting
		// below.
		if (!level.isClientSide) CabinManager.add(this);
		CabinLighting.power(level, worldPosition, settings.power);
	}

	@Override
	public void setRemoved() {
		super.setRemoved();
		CabinManager.remove(this);
	}

	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.saveAdditional(tag, registries);
		tag.put("cabin", settings.save(registries));
		if (settings.origin != null) tag.putLong("originOffset", settings.origin.subtract(worldPosition).asLong());
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);
		// The old face value is read before settings is replaced, so a change can be detected
		// against the loaded one.
		int faces = settings.manualFaces;
		settings = CabinSettings.load(tag.getCompound("cabin"), registries);
		// The offset is read back against this block's position, which differs from the saved
		// one after a contraption placed the block elsewhere.
		if (tag.contains("originOffset")) settings.origin = worldPosition.offset(BlockPos.of(tag.getLong("originOffset")));
		// The level is only set here for updates of an entity that is already loaded, as on the
		// client.
		if (level == null) return;
		if (faces != settings.manualFaces) ScreenTopologyCache.invalidate(level);
		CabinLighting.power(level, worldPosition, settings.power);
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		// The update tag is the full saved form, so clients receive "cabin" and "originOffset"
		// just as a save would hold them.
		return saveWithoutMetadata(registries);
	}

	@Override
	public Packet<ClientGamePacketListener> getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}
}
