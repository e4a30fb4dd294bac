// Stand-in for Minecraft's BuiltInRegistries (not served here): only what the mod calls.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * The game's registries, each a name-to-value map. REGISTRY names them all, so a register can find a
 * registry by its key: {@code REGISTRY.get(key.location())}.
 */
public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    private static final ResourceLocation AIR = ResourceLocation.withDefaultNamespace("air");

    public static final Registry<Registry<?>> REGISTRY =
            new Registry<>(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("root")), null);

    public static final Registry<Block> BLOCK = add(Registries.BLOCK, AIR);
    public static final Registry<Item> ITEM = add(Registries.ITEM, AIR);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = add(Registries.BLOCK_ENTITY_TYPE, null);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = add(Registries.CREATIVE_MODE_TAB, null);
    public static final Registry<MenuType<?>> MENU = add(Registries.MENU, null);
    public static final Registry<ArmorMaterial> ARMOR_MATERIAL = add(Registries.ARMOR_MATERIAL, null);

    private static <T> Registry<T> add(ResourceKey<Registry<T>> key, ResourceLocation defaultName) {
        return Registry.register(REGISTRY, key.location(), new Registry<>(key, defaultName));
    }
}
