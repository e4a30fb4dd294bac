// Stand-in for Minecraft's DimensionType (not served here): only what the mod calls.
package net.minecraft.world.level.dimension;

/** The kind of a dimension, by what the mod asks of it. */
public record DimensionType(boolean hasSkyLight, boolean hasCeiling) {
}
