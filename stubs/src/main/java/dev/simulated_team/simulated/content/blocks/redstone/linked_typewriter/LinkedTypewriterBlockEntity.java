// Stand-in for Simulated's LinkedTypewriterBlockEntity (not served here): only what the mod calls.
package dev.simulated_team.simulated.content.blocks.redstone.linked_typewriter;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A typewriter whose keys send link signals; one player at a time uses it ("CurrentUser"). */
public class LinkedTypewriterBlockEntity extends SmartBlockEntity implements MenuProvider {
    private final TypewriterEntries entries = new TypewriterEntries();
    private UUID currentUser;

    public LinkedTypewriterBlockEntity(final BlockEntityType<?> type, final BlockPos pos, final BlockState state) {
        super(type, pos, state);
    }

    public TypewriterEntries getTypewriterEntries() {
        return this.entries;
    }

    public boolean isInUse() {
        return this.currentUser != null;
    }

    public boolean checkUser(final UUID user) {
        return user.equals(this.currentUser);
    }

    /** Makes the player the user unless someone else is. */
    public void checkAndStartUsing(final UUID user) {
        if (this.currentUser == null) {
            this.currentUser = user;
            this.sendData();
        }
    }

    /** Releases the user and lets go of every key. */
    public void disconnectUser() {
        this.currentUser = null;
        this.entries.deactivateAll();
        if (this.level != null) this.entries.updateNetworks(this.level);
        this.sendData();
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.simulated.linked_typewriter");
    }

    /** The typewriter's key-binding menu. */
    @Override
    public AbstractContainerMenu createMenu(final int containerId, final Inventory inventory, final Player player) {
        return new LinkedTypewriterMenu(containerId, inventory, this);
    }

    @Override
    protected void write(final CompoundTag tag, final HolderLookup.Provider registries, final boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.put("Keys", this.entries.saveKeys(registries));
        if (this.currentUser != null) tag.putUUID("CurrentUser", this.currentUser);
    }

    @Override
    protected void read(final CompoundTag tag, final HolderLookup.Provider registries, final boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        this.entries.loadKeys(tag.getList("Keys", 10), registries);
        this.currentUser = tag.hasUUID("CurrentUser") ? tag.getUUID("CurrentUser") : null;
    }
}
