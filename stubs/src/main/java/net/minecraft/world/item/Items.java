// Stand-in for Minecraft's Items (not served here): only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;

/**
 * AIR here is a plain Item; Minecraft's AIR is an AirItem for Blocks.AIR.
 */
public final class Items {
    /** Registered as minecraft:air, the item registry's default. */
    public static final Item AIR = Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("minecraft", "air"),
            new Item(new Item.Properties()));
    /** The items that place minecraft:redstone_block and minecraft:glowstone, under the same ids. */
    public static final Item REDSTONE_BLOCK = Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace("redstone_block"),
            new BlockItem(Blocks.REDSTONE_BLOCK, new Item.Properties()));
    public static final Item GLOWSTONE = Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace("glowstone"),
            new BlockItem(Blocks.GLOWSTONE, new Item.Properties()));

    private Items() {
    }
}
