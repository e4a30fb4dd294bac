// Stand-in for Minecraft's LightLayer (not served here): only what the mod calls.
package net.minecraft.world.level;

public enum LightLayer {
    SKY,
    BLOCK
}
