// Stand-in for Minecraft's ClientGamePacketListener (not served here): only what the mod calls.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
