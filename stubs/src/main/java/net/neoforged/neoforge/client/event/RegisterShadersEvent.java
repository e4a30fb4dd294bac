// Stand-in for NeoForge's RegisterShadersEvent (not served here): only what the mod calls.
package net.neoforged.neoforge.client.event;

import java.util.List;
import java.util.function.Consumer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.neoforged.bus.api.Event;

/** Each registered shader is handed to its callback at once, as loaded; it is added to the poster's list. */
public class RegisterShadersEvent extends Event {
    private final ResourceProvider resourceProvider;
    private final List<ShaderInstance> shaders;

    public RegisterShadersEvent(ResourceProvider resourceProvider, List<ShaderInstance> shaders) {
        this.resourceProvider = resourceProvider;
        this.shaders = shaders;
    }

    public ResourceProvider getResourceProvider() {
        return resourceProvider;
    }

    public void registerShader(ShaderInstance shader, Consumer<ShaderInstance> onLoaded) {
        shaders.add(shader);
        onLoaded.accept(shader);
    }
}
