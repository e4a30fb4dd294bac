// Stand-in for Minecraft's Level (not served here): only what the mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.capabilities.BlockCapability;

/**
 * A world: block states and block entities by position (kept in per-chunk maps, absent = air),
 * entities by id, and the game time. setBlock does what the game does on a block change (see
 * LevelChunk.setBlockState, then client update, neighbour updates and shape updates by the flags).
 * Heights: y from -64 to 319. Every chunk counts as loaded.
 */
public abstract class Level implements LevelAccessor, BlockAndTintGetter {
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("dimension")),
                    ResourceLocation.withDefaultNamespace("overworld"));

    /**
     * Every dimension gets these heights, the nether too; Minecraft takes the range from the
     * dimension type.
     */
    private static final int MIN_Y = -64;
    private static final int HEIGHT = 384;

    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();
    private final Map<Integer, Entity> entities = new ConcurrentHashMap<>();
    private final List<BlockEntity> freshBlockEntities = new ArrayList<>();
    private ChunkSource chunkSource;
    protected long gameTime;
    protected long dayTime;

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean isClientSide) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    /** The nether has no sky light and a ceiling; other dimensions have sky light. */
    public DimensionType dimensionType() {
        boolean nether = dimension.location().getPath().equals("the_nether");
        return new DimensionType(!nether, nether);
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    @Override
    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    /** Sets the time of day (on the server the time command does; a client takes it from the server's time packet). */
    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    /** The server running this level; null on the client. */
    public MinecraftServer getServer() {
        return null;
    }

    public abstract List<? extends Player> players();

    // ---- heights and chunks

    public int getMinBuildHeight() {
        return MIN_Y;
    }

    public int getMaxBuildHeight() {
        return MIN_Y + HEIGHT;
    }

    public int getHeight() {
        return HEIGHT;
    }

    public int getSectionsCount() {
        return HEIGHT >> 4;
    }

    public int getSectionIndex(int y) {
        return (y >> 4) - (MIN_Y >> 4);
    }

    public boolean isOutsideBuildHeight(BlockPos pos) {
        return pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight();
    }

    public ChunkSource getChunkSource() {
        if (chunkSource == null) chunkSource = new ChunkSource(this);
        return chunkSource;
    }

    public LevelChunk getChunk(int x, int z) {
        return chunks.computeIfAbsent(ChunkPos.asLong(x, z), key -> new LevelChunk(this, new ChunkPos(x, z)));
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public boolean hasChunk(int x, int z) {
        return true;
    }

    public boolean hasChunkAt(BlockPos pos) {
        return true;
    }

    public boolean isLoaded(BlockPos pos) {
        return !isOutsideBuildHeight(pos);
    }

    // ---- blocks

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        return getChunkAt(pos).getBlockState(pos);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        pos = pos.immutable();
        BlockState old = getChunkAt(pos).setBlockState(pos, state, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
        if (old == null) return false;
        if (getBlockState(pos) == state) {
            if ((flags & Block.UPDATE_CLIENTS) != 0 && (!isClientSide || (flags & Block.UPDATE_INVISIBLE) == 0))
                sendBlockUpdated(pos, old, state, flags);
            if ((flags & Block.UPDATE_NEIGHBORS) != 0) updateNeighborsAt(pos, old.getBlock());
            // No indirect (diagonal) shape updates are made here, unlike Minecraft, which redstone
            // wire relies on.
            if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0)
                updateNeighbourShapes(pos, state, flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS), recursionLeft - 1);
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    public boolean removeBlock(BlockPos pos, boolean moving) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | (moving ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    /** Each neighbour re-checks its state against the changed block (doors keep their halves together this way). */
    private void updateNeighbourShapes(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        for (Direction direction : Direction.values()) {
            BlockPos neighborPos = pos.relative(direction);
            BlockState neighbor = getBlockState(neighborPos);
            BlockState updated = neighbor.updateShape(direction.getOpposite(), state, this, neighborPos, pos);
            if (updated == neighbor) continue;
            if (updated.isAir()) {
                // A neighbour that turns to air is only set to air here; Minecraft destroys it,
                // with drops unless suppressed.
                if (!isClientSide) setBlock(neighborPos, updated, Block.UPDATE_ALL, recursionLeft);
            } else {
                setBlock(neighborPos, updated, flags & ~Block.UPDATE_SUPPRESS_DROPS, recursionLeft);
            }
        }
    }

    public void updateNeighborsAt(BlockPos pos, Block source) {
        for (Direction direction : Direction.values()) neighborChanged(pos.relative(direction), source, pos);
    }

    public void neighborChanged(BlockPos pos, Block source, BlockPos sourcePos) {
        if (isClientSide) return;
        getBlockState(pos).handleNeighborChanged(this, pos, source, sourcePos, false);
    }

    /** The redstone power the block at pos sends out towards {@code direction}. */
    public int getSignal(BlockPos pos, Direction direction) {
        // Power led through a solid block is ignored here; Minecraft also counts the direct signal
        // a conductor receives.
        return getBlockState(pos).getSignal(this, pos, direction);
    }

    public boolean hasNeighborSignal(BlockPos pos) {
        return getBestNeighborSignal(pos) > 0;
    }

    /** The strongest redstone power that reaches pos from its neighbours. */
    public int getBestNeighborSignal(BlockPos pos) {
        int signal = 0;
        for (Direction direction : Direction.values())
            signal = Math.max(signal, getSignal(pos.relative(direction), direction));
        return signal;
    }

    /** Tells the clients about a block change (the server level passes it on; see ServerLevel). */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public boolean mayInteract(Player player, BlockPos pos) {
        return true;
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return null;
        return getChunkAt(pos).getBlockEntity(pos);
    }

    public void setBlockEntity(BlockEntity entity) {
        if (!isOutsideBuildHeight(entity.getBlockPos())) getChunkAt(entity.getBlockPos()).setBlockEntity(entity);
    }

    public void removeBlockEntity(BlockPos pos) {
        if (!isOutsideBuildHeight(pos)) getChunkAt(pos).removeBlockEntity(pos);
    }

    /** A block entity's data changed (its chunk would be saved). */
    public void blockEntityChanged(BlockPos pos) {
    }

    /** A block entity just joined this level; its onLoad runs at the start of the next block-entity tick. */
    public void addFreshBlockEntity(BlockEntity entity) {
        synchronized (freshBlockEntities) {
            freshBlockEntities.add(entity);
        }
    }

    /** Runs onLoad of new block entities, then every block entity's ticker (EntityBlock.getTicker). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void tickBlockEntities() {
        List<BlockEntity> fresh;
        synchronized (freshBlockEntities) {
            fresh = new ArrayList<>(freshBlockEntities);
            freshBlockEntities.clear();
        }
        for (BlockEntity entity : fresh) if (!entity.isRemoved()) entity.onLoad();
        List<BlockEntity> all = new ArrayList<>();
        for (LevelChunk chunk : chunks.values()) all.addAll(chunk.getBlockEntities().values());
        for (BlockEntity entity : all) {
            if (entity.isRemoved()) continue;
            BlockState state = getBlockState(entity.getBlockPos());
            if (!(state.getBlock() instanceof EntityBlock block) || !entity.getType().isValid(state)) continue;
            BlockEntityTicker ticker = block.getTicker(this, state, (BlockEntityType) entity.getType());
            if (ticker != null) ticker.tick(this, entity.getBlockPos(), state, entity);
        }
    }

    // ---- light, rays, sounds, capabilities

    /**
     * Sky light is full under open sky and none below a block that occludes (it does not spread sideways);
     * block light is the brightest emission here or next door, less one.
     */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) {
            for (BlockPos above = pos.above(); above.getY() < getMaxBuildHeight(); above = above.above())
                if (getBlockState(above).canOcclude()) return 0;
            return 15;
        }
        // Minecraft's light engine spreads both layers block by block, so light reaches far beyond
        // the six neighbours.
        int light = getBlockState(pos).getLightEmission(this, pos);
        for (Direction direction : Direction.values()) {
            BlockPos next = pos.relative(direction);
            light = Math.max(light, getBlockState(next).getLightEmission(this, next) - 1);
        }
        return light;
    }

    /**
     * How many levels sky light drops by at this time of day: none while the sun stands high, 11
     * while it is well below the horizon, in between around dawn (day time 0) and dusk (12000).
     */
    public int getSkyDarken() {
        // Rain and thunder are ignored here; Minecraft darkens the sky further in bad weather.
        double sun = Math.sin(Math.floorMod(getDayTime(), 24000L) / 24000.0 * Math.PI * 2);
        return (int) Math.round(11 * (1 - Math.clamp(sun * 2 + 0.5, 0, 1)));
    }

    /** Walks the blocks along the ray and returns the first block shape it hits. */
    public BlockHitResult clip(ClipContext context) {
        // Fluids are never hit here, whatever the context's Fluid setting; Minecraft also clips
        // fluid shapes unless it is NONE.
        Vec3 from = context.getFrom(), to = context.getTo();
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = floor(from.x), y = floor(from.y), z = floor(from.z);
        int endX = floor(to.x), endY = floor(to.y), endZ = floor(to.z);
        int stepX = (int) Math.signum(dx), stepY = (int) Math.signum(dy), stepZ = (int) Math.signum(dz);
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : stepX / dx;
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : stepY / dy;
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : stepZ / dz;
        double tX = stepX == 0 ? Double.MAX_VALUE : tDeltaX * (stepX > 0 ? 1 - (from.x - x) : from.x - x);
        double tY = stepY == 0 ? Double.MAX_VALUE : tDeltaY * (stepY > 0 ? 1 - (from.y - y) : from.y - y);
        double tZ = stepZ == 0 ? Double.MAX_VALUE : tDeltaZ * (stepZ > 0 ? 1 - (from.z - z) : from.z - z);
        // After 4096 blocks the walk stops and reports a miss; Minecraft walks the whole ray.
        for (int steps = 0; steps < 4096; steps++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = getBlockState(pos);
            if (!state.isAir()) {
                BlockHitResult hit = clipShape(context.getBlockShape(state, this, pos), from, to, pos);
                if (hit != null) return hit;
            }
            if (x == endX && y == endY && z == endZ) break;
            if (Math.min(tX, Math.min(tY, tZ)) > 1) break;
            if (tX < tY && tX < tZ) {
                x += stepX;
                tX += tDeltaX;
            } else if (tY < tZ) {
                y += stepY;
                tY += tDeltaY;
            } else {
                z += stepZ;
                tZ += tDeltaZ;
            }
        }
        Direction facing = Math.abs(dx) >= Math.abs(dy) && Math.abs(dx) >= Math.abs(dz)
                ? (dx > 0 ? Direction.WEST : Direction.EAST)
                : Math.abs(dy) >= Math.abs(dz) ? (dy > 0 ? Direction.DOWN : Direction.UP) : (dz > 0 ? Direction.NORTH : Direction.SOUTH);
        return BlockHitResult.miss(to, facing, BlockPos.containing(to.x, to.y, to.z));
    }

    /** The nearest point where the ray enters one of the shape's boxes (placed at pos), or null. */
    private static BlockHitResult clipShape(VoxelShape shape, Vec3 from, Vec3 to, BlockPos pos) {
        BlockHitResult best = null;
        double bestDistance = Double.MAX_VALUE;
        for (AABB local : shape.toAabbs()) {
            AABB box = local.move(pos.getX(), pos.getY(), pos.getZ());
            Vec3 hit = box.clip(from, to).orElse(null);
            if (hit == null) continue;
            double distance = hit.distanceToSqr(from);
            if (distance >= bestDistance) continue;
            bestDistance = distance;
            best = new BlockHitResult(hit, face(box, hit), pos, box.contains(from));
        }
        return best;
    }

    private static Direction face(AABB box, Vec3 hit) {
        double eps = 1.0E-7;
        if (Math.abs(hit.x - box.minX) < eps) return Direction.WEST;
        if (Math.abs(hit.x - box.maxX) < eps) return Direction.EAST;
        if (Math.abs(hit.y - box.minY) < eps) return Direction.DOWN;
        if (Math.abs(hit.y - box.maxY) < eps) return Direction.UP;
        if (Math.abs(hit.z - box.minZ) < eps) return Direction.NORTH;
        return Direction.SOUTH;
    }

    private static int floor(double value) {
        return (int) Math.floor(value);
    }

    /** Sounds are accepted and not played. */
    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /** NeoForge: asks the capability's providers for the block at pos (null when none answers). */
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, C context) {
        return capability.getCapability(this, pos, context);
    }

    // ---- entities

    public boolean addFreshEntity(Entity entity) {
        // Always true; a second entity with the same id replaces the first, where Minecraft's
        // server refuses a duplicate UUID.
        entities.put(entity.getId(), entity);
        return true;
    }

    public Entity getEntity(int id) {
        Entity entity = entities.get(id);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    /** Every entity in the level that has not been removed. */
    public Iterable<Entity> getAllEntities() {
        entities.values().removeIf(Entity::isRemoved);
        return new ArrayList<>(entities.values());
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, entity -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> result = new ArrayList<>();
        for (Entity entity : getAllEntities())
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(box) && filter.test(type.cast(entity)))
                result.add(type.cast(entity));
        return result;
    }
}
