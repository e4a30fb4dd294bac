// Stand-in for NeoForge's EntityRenderersEvent (not served here): only what the mod calls.
package net.neoforged.neoforge.client.event;

import java.util.function.Supplier;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;

public abstract class EntityRenderersEvent extends Event {
    /** Fills the client's model set with layer definitions. */
    public static class RegisterLayerDefinitions extends EntityRenderersEvent {
        private final EntityModelSet models;

        public RegisterLayerDefinitions(EntityModelSet models) {
            this.models = models;
        }

        public void registerLayerDefinition(ModelLayerLocation layer, Supplier<LayerDefinition> supplier) {
            models.register(layer, supplier.get());
        }
    }

    /** Fills the client's block-entity renderer table. */
    public static class RegisterRenderers extends EntityRenderersEvent {
        public <T extends BlockEntity> void registerBlockEntityRenderer(BlockEntityType<? extends T> type,
                BlockEntityRendererProvider<T> provider) {
            BlockEntityRenderers.register(type, provider);
        }
    }

    /** Posted after the entity renderers were (re)built. */
    public static class AddLayers extends EntityRenderersEvent {
    }
}
