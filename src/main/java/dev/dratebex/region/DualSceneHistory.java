/*
 * Adapts ShaderResourceHistory to plain textures. The constructor wraps the given Backend in a
 * ShaderResourceHistory.Backend that turns each Resource back into a Texture and forwards create,
 * copy (with the resource's width and height) and delete. Every public method after that forwards
 * one-to-one to the wrapped history, so the calls must come in whatever order
 * ShaderResourceHistory needs. beginNormal first converts the texture list into that history's
 * resource layout.
 */
package dev.dratebex.region;

import java.util.ArrayList;
import java.util.List;

/**
 * Copies and restores history textures between the normal and the screen scene, on
 * {@link ShaderResourceHistory}'s snapshots.
 */
public final class DualSceneHistory implements AutoCloseable {
    /** A live texture; id is its slot in both snapshots. */
    public record Texture(int id, int texture, int width, int height, int format) {}

    public interface Backend {
        int create(Texture description);
        void copy(int source, int target, int width, int height);
        void delete(int texture);
    }

    private final ShaderResourceHistory resources;

    public DualSceneHistory(Backend backend) {
        resources = new ShaderResourceHistory(new ShaderResourceHistory.Backend() {
            @Override public int create(ShaderResourceHistory.Resource resource) { return backend.create(texture(resource)); }
            // Only the size travels with a copy; the resource's format and its other fields are
            // dropped here.
            @Override public void copy(ShaderResourceHistory.Resource resource, int source, int destination) {
                backend.copy(source, destination, resource.width(), resource.height());
            }
            @Override public void delete(ShaderResourceHistory.Resource resource, int id) { backend.delete(id); }
        });
    }

    /**
     * Reverses the mapping in beginNormal: the resource's slot becomes the Texture id, and its id
     * becomes the texture name.
     */
    private static Texture texture(ShaderResourceHistory.Resource resource) {
        return new Texture(resource.slot(), resource.id(), resource.width(), resource.height(), resource.format());
    }

    public void beginNormal(List<Texture> textures) {
        List<ShaderResourceHistory.Resource> layout = new ArrayList<>();
        // Each Texture becomes a Resource whose slot is the texture's id and whose id is the
        // texture name. The constant 0, 1 and 0 fields are identical for every texture.
        for (Texture texture : textures)
            layout.add(new ShaderResourceHistory.Resource(texture.id(), texture.texture(), 0, texture.width(),
                    texture.height(), 1, texture.format(), 0));
        resources.beginNormal(layout);
    }
    public void captureNormal() { resources.captureNormal(); }
    public void beginScreen() { resources.beginScreen(); }
    public void finishScreen() { resources.finishScreen(); }
    public void restoreNormal() { resources.restoreNormal(); }
    public void promoteScreen() { resources.promoteScreen(); }
    @Override public void close() { resources.close(); }
}
