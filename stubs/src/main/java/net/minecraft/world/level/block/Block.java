// Stand-in for Minecraft's Block (not served here): only what the mod calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_INVISIBLE = 4;
    public static final int UPDATE_IMMEDIATE = 8;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_SUPPRESS_DROPS = 32;
    public static final int UPDATE_MOVE_BY_PISTON = 64;
    public static final int UPDATE_ALL = 3;

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;

    public Block(Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        stateDefinition = builder.create(BlockState::new);
        registerDefaultState(stateDefinition.any());
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return simpleCodec(Block::new);
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) {
        defaultBlockState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultBlockState;
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState();
    }

    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
    }

    /** NeoForge's position-aware light emission; by default the state's own emission. */
    public int getLightEmission(BlockState state, BlockGetter level, BlockPos pos) {
        return state.getLightEmission();
    }

    /** Face culling (a mixin target): a face shows unless the neighbour is an occluding full block. */
    public static boolean shouldRenderFace(BlockState state, BlockGetter level, BlockPos pos, Direction face, BlockPos neighborPos) {
        // This stub hides a face only behind an occluding full cube and ignores the face and the
        // state's own shape; Minecraft also asks skipRendering and compares the two blocks' face
        // occlusion shapes, so partial blocks can hide faces there.
        BlockState neighbor = level.getBlockState(neighborPos);
        return !neighbor.canOcclude() || neighbor.getShape(level, neighborPos) != Shapes.block();
    }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    /** Drops the stack as an item entity at the middle of the block (server only). */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        if (level.isClientSide || stack.isEmpty()) return;
        // The item spawns at the exact centre here; Minecraft offsets it randomly inside the block
        // and also skips drops when the block-drop game rule is off.
        ItemEntity entity = new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
        level.addFreshEntity(entity);
    }

    public MutableComponent getName() {
        return Component.translatable(getDescriptionId());
    }

    public String getDescriptionId() {
        ResourceLocation key = key();
        return key == null ? "block.unregistered" : "block." + key.getNamespace() + "." + key.getPath();
    }

    /** The registry name, or null while unregistered (the registry answers air for unknown blocks). */
    private ResourceLocation key() {
        ResourceLocation key = BuiltInRegistries.BLOCK.getKey(this);
        return key != null && (this == Blocks.AIR || !key.equals(BuiltInRegistries.BLOCK.getKey(Blocks.AIR))) ? key : null;
    }

    @Override
    public String toString() {
        ResourceLocation key = key();
        return "Block{" + (key == null ? getClass().getSimpleName() : key) + "}";
    }
}
