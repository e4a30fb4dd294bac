// Stand-in for Minecraft's BlockLightSectionStorage (not served here): only what the mod calls.
package net.minecraft.world.level.lighting;

public class BlockLightSectionStorage {
    public static final class BlockDataLayerStorageMap {
    }
}
