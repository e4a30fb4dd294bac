// Stand-in for Minecraft's LevelChunk (not served here): only what the mod calls.
package net.minecraft.world.level.chunk;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * One 16-wide column of a level: its block states in sections and its block entities by position.
 * setBlockState does what the game does on a block change: the old state's onRemove and the new
 * one's onPlace (server side), then the block entity is made, kept or dropped.
 */
public class LevelChunk {
    private final Level level;
    private final ChunkPos chunkPos;
    private final LevelChunkSection[] sections;
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.chunkPos = pos;
        this.sections = new LevelChunkSection[level.getSectionsCount()];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
    }

    public Level getLevel() {
        return level;
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    public int getMinBuildHeight() {
        return level.getMinBuildHeight();
    }

    public BlockState getBlockState(BlockPos pos) {
        // A y outside the build height throws ArrayIndexOutOfBoundsException in this stub, unlike
        // Minecraft, which returns air there.
        return sections[level.getSectionIndex(pos.getY())].getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    /** Sets the state; returns the previous one, or null when nothing changed. */
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean moving) {
        LevelChunkSection section = sections[level.getSectionIndex(pos.getY())];
        int x = pos.getX() & 15, y = pos.getY() & 15, z = pos.getZ() & 15;
        BlockState old = section.setBlockState(x, y, z, state);
        if (old == state) return null;
        boolean hadEntity = old.hasBlockEntity();
        if (!level.isClientSide) old.onRemove(level, pos, state, moving);
        else if ((!old.is(state.getBlock()) || !state.hasBlockEntity()) && hadEntity) removeBlockEntity(pos);
        if (!section.getBlockState(x, y, z).is(state.getBlock())) return null;
        if (!level.isClientSide) state.onPlace(level, pos, old, moving);
        if (state.hasBlockEntity()) {
            BlockEntity entity = blockEntities.get(pos);
            if (entity != null && !entity.getType().isValid(state)) {
                removeBlockEntity(pos);
                entity = null;
            }
            if (entity == null) {
                entity = ((EntityBlock) state.getBlock()).newBlockEntity(pos, state);
                if (entity != null) setBlockEntity(entity);
            } else {
                entity.setBlockState(state);
            }
        }
        return old;
    }

    /** The block entity here; as in the game, one is made at once if the block should have one. */
    public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity entity = blockEntities.get(pos);
        if (entity == null) {
            BlockState state = getBlockState(pos);
            if (state.hasBlockEntity()) {
                entity = ((EntityBlock) state.getBlock()).newBlockEntity(pos.immutable(), state);
                if (entity != null) setBlockEntity(entity);
            }
        }
        return entity != null && entity.isRemoved() ? null : entity;
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return Collections.unmodifiableMap(blockEntities);
    }

    /** Puts the block entity at its position: it gets the level, and any other one there is removed. */
    public void setBlockEntity(BlockEntity entity) {
        BlockPos pos = entity.getBlockPos();
        if (!getBlockState(pos).hasBlockEntity()) return;
        entity.setLevel(level);
        entity.clearRemoved();
        BlockEntity old = blockEntities.put(pos, entity);
        if (old != null && old != entity) old.setRemoved();
        level.addFreshBlockEntity(entity);
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity entity = blockEntities.remove(pos);
        if (entity != null) entity.setRemoved();
    }
}
