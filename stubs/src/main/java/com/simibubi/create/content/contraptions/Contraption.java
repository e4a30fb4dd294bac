// Stand-in for Create's Contraption (not served here): only what the mod calls.
package com.simibubi.create.content.contraptions;

import dev.dratebex.mixin.ContraptionScreenAccessor;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;
import net.minecraft.world.phys.AABB;

import org.apache.commons.lang3.tuple.Pair;

/**
 * A moved structure: its blocks by position relative to the anchor, the block entities it carries
 * and the per-block tags sent to clients. Implements the mod's accessor as the applied mixin would.
 */
public class Contraption implements ContraptionScreenAccessor {
    public AbstractContraptionEntity entity;
    public AABB bounds;
    public BlockPos anchor;
    public boolean disassembled;
    public Map<BlockPos, BlockEntity> presentBlockEntities = new HashMap<>();

    protected Map<BlockPos, StructureBlockInfo> blocks = new HashMap<>();
    private final Map<BlockPos, CompoundTag> updateTags = new HashMap<>();
    private ContraptionWorld world;

    public Map<BlockPos, StructureBlockInfo> getBlocks() {
        return blocks;
    }

    /** The block and block entity at a world position, with the entity's saved tag. */
    protected Pair<StructureBlockInfo, BlockEntity> capture(Level world, BlockPos pos) {
        CompoundTag nbt = getBlockEntityNBT(world, pos);
        return Pair.of(new StructureBlockInfo(pos, world.getBlockState(pos), nbt), world.getBlockEntity(pos));
    }

    /** The saved tag of the block entity at a world position, without its coordinates; null without one. */
    protected CompoundTag getBlockEntityNBT(Level world, BlockPos pos) {
        BlockEntity blockEntity = world.getBlockEntity(pos);
        if (blockEntity == null) return null;
        CompoundTag nbt = blockEntity.saveWithFullMetadata(world.registryAccess());
        nbt.remove("x");
        nbt.remove("y");
        nbt.remove("z");
        return nbt;
    }

    /** Adds a captured world block, keyed by its position relative to the anchor. */
    protected void addBlock(Level level, BlockPos pos, Pair<StructureBlockInfo, BlockEntity> pair) {
        BlockPos localPos = pos.subtract(anchor);
        StructureBlockInfo captured = pair.getKey();
        blocks.put(localPos, new StructureBlockInfo(localPos, captured.state(), captured.nbt()));
        AABB box = new AABB(localPos);
        bounds = bounds == null ? box : bounds.minmax(box);
        if (pair.getValue() != null) presentBlockEntities.put(localPos, pair.getValue());
    }

    /** Clears the world blocks the contraption took; local positions are shifted by the offset. */
    public void removeBlocksFromWorld(Level world, BlockPos offset) {
        for (StructureBlockInfo info : blocks.values())
            world.setBlock(info.pos().offset(offset), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    /** Places the blocks back at their transformed world positions and restores their block-entity data. */
    public void addBlocksToWorld(Level world, StructureTransform transform) {
        for (StructureBlockInfo info : blocks.values()) {
            BlockPos target = transform.apply(info.pos());
            // Overwrites whatever is at the target, while Create drops the carried block when the
            // target cannot be replaced.
            world.setBlock(target, info.state(), Block.UPDATE_ALL);
            BlockEntity blockEntity = world.getBlockEntity(target);
            if (blockEntity != null && info.nbt() != null) {
                CompoundTag tag = info.nbt().copy();
                tag.putInt("x", target.getX());
                tag.putInt("y", target.getY());
                tag.putInt("z", target.getZ());
                blockEntity.loadWithComponents(tag, world.registryAccess());
            }
        }
        disassembled = true;
    }

    public BlockEntity getBlockEntityClientSide(BlockPos localPos) {
        return presentBlockEntities.get(localPos);
    }

    /** The carried blocks at their local positions, in a view beside the carrying entity's level. */
    public ContraptionWorld getContraptionWorld() {
        if (world == null && entity != null) world = new ContraptionWorld(entity.level(), this);
        return world;
    }

    @Override
    public Map<BlockPos, CompoundTag> omni$updateTags() {
        return updateTags;
    }
}
