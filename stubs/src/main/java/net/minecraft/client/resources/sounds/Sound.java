// Stand-in for Minecraft's Sound (not served here): only what the mod calls.
package net.minecraft.client.resources.sounds;

public class Sound {
}
