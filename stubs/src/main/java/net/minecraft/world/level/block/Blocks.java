// Stand-in for Minecraft's Blocks (not served here): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    /** Every empty position of a level holds this block's default state; registered as minecraft:air. */
    public static final Block AIR = Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace("air"),
            new AirBlock(BlockBehaviour.Properties.of().noCollission()));

    private Blocks() {
    }
}
