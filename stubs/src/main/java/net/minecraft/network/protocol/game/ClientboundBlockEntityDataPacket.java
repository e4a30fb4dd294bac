// Stand-in for Minecraft's ClientboundBlockEntityDataPacket (not served here): only what the mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;

/** A block entity's update tag on its way to the client, taken when the packet is made. */
public class ClientboundBlockEntityDataPacket implements Packet<ClientGamePacketListener> {
    private final BlockPos pos;
    private final CompoundTag tag;

    private ClientboundBlockEntityDataPacket(BlockPos pos, CompoundTag tag) {
        this.pos = pos;
        this.tag = tag;
    }

    public static ClientboundBlockEntityDataPacket create(BlockEntity blockEntity) {
        // With no level this uses RegistryAccess.EMPTY; the game needs the level's registries.
        RegistryAccess registries = blockEntity.hasLevel() ? blockEntity.getLevel().registryAccess() : RegistryAccess.EMPTY;
        return new ClientboundBlockEntityDataPacket(blockEntity.getBlockPos(), blockEntity.getUpdateTag(registries));
    }

    public BlockPos getPos() { return pos; }

    public CompoundTag getTag() { return tag; }
}
