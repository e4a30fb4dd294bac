// Stand-in for NeoForge's ModelData (not served here): only what the mod calls.
package net.neoforged.neoforge.client.model.data;

public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {
    }
}
