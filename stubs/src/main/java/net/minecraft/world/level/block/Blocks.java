// Stand-in for Minecraft's Blocks (not served here): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class Blocks {
    /** Every empty position of a level holds this block's default state; registered as minecraft:air. */
    public static final Block AIR = Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace("air"),
            new AirBlock(BlockBehaviour.Properties.of().noCollission()));
    /** A full block that powers every neighbour at 15; registered as minecraft:redstone_block. */
    public static final Block REDSTONE_BLOCK = Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace("redstone_block"),
            new Block(BlockBehaviour.Properties.of()) {
                @Override
                protected boolean isSignalSource(BlockState state) {
                    return true;
                }

                @Override
                protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
                    return 15;
                }
            });
    /** A full block that gives light 15; registered as minecraft:glowstone. */
    public static final Block GLOWSTONE = Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace("glowstone"),
            new Block(BlockBehaviour.Properties.of().lightLevel(state -> 15)));

    private Blocks() {
    }
}
