// Stand-in for Minecraft's ModelManager (not served here): only what the mod calls.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;

/** Models by id; nothing is baked, so every id gets an empty model of its own. */
public class ModelManager {
    private final Map<ModelResourceLocation, BakedModel> models = new HashMap<>();

    public BakedModel getModel(ModelResourceLocation id) {
        return models.computeIfAbsent(id, ignored -> new BakedModel() {
        });
    }
}
