// Stand-in for Veil's AdvancedFbo (not served here): only what the mod calls.
package foundry.veil.api.client.render.framebuffer;

public interface AdvancedFbo {
}
