// Stand-in for Minecraft's SoundBufferLibrary (not served here): only what the mod calls.
package net.minecraft.client.sounds;

public class SoundBufferLibrary {
}
