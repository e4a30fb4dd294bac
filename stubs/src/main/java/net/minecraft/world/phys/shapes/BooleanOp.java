// Stand-in for Minecraft's BooleanOp (not served here): only what the mod calls.
package net.minecraft.world.phys.shapes;

public enum BooleanOp {
    OR, AND
}
