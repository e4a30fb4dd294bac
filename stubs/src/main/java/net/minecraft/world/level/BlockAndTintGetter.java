// Stand-in for Minecraft's BlockAndTintGetter (not served here): only what the mod calls.
package net.minecraft.world.level;

/** A block view that can also be asked for light and tint (renderers take levels as this). */
public interface BlockAndTintGetter extends BlockGetter {
}
