// Stand-in for Minecraft's TextureManager (not served here): only what the mod calls.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Textures by id; an unknown id gets an empty texture, as a missing file would. */
public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();
    private final Map<String, Integer> prefixes = new HashMap<>();

    public void register(ResourceLocation path, AbstractTexture texture) {
        AbstractTexture previous = byPath.put(path, texture);
        if (previous != null && previous != texture) previous.close();
    }

    public ResourceLocation register(String name, DynamicTexture texture) {
        int index = prefixes.merge(name, 1, Integer::sum);
        ResourceLocation path = ResourceLocation.fromNamespaceAndPath("minecraft", "dynamic/" + name + "_" + index);
        register(path, texture);
        return path;
    }

    public AbstractTexture getTexture(ResourceLocation path) {
        return byPath.computeIfAbsent(path, ignored -> new DynamicTexture(1, 1, false));
    }

    public void release(ResourceLocation path) {
        AbstractTexture texture = byPath.remove(path);
        if (texture != null) texture.close();
    }
}
