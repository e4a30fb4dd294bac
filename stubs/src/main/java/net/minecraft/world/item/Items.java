// Stand-in for Minecraft's Items (not served here): only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    /** Registered as minecraft:air, the item registry's default. */
    public static final Item AIR = Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("minecraft", "air"),
            new Item(new Item.Properties()));

    private Items() {
    }
}
