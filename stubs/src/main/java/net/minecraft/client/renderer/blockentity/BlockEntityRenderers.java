// Stand-in for Minecraft's BlockEntityRenderers (not served here): only what the mod calls.
package net.minecraft.client.renderer.blockentity;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** The renderer providers by block-entity type (NeoForge's RegisterRenderers event fills it). */
public class BlockEntityRenderers {
    private static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> PROVIDERS = new LinkedHashMap<>();

    public static <T extends BlockEntity> void register(BlockEntityType<? extends T> type,
            BlockEntityRendererProvider<T> provider) {
        PROVIDERS.put(type, provider);
    }

    static BlockEntityRendererProvider<?> provider(BlockEntityType<?> type) {
        return PROVIDERS.get(type);
    }
}
