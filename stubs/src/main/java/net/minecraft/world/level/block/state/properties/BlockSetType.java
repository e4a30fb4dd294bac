// Stand-in for Minecraft's BlockSetType (not served here): only what the mod calls.
package net.minecraft.world.level.block.state.properties;

/** A door/trapdoor material: its name and whether a bare hand opens it. */
public record BlockSetType(String name, boolean canOpenByHand) {
    public static final BlockSetType IRON = new BlockSetType("iron", false);
    public static final BlockSetType COPPER = new BlockSetType("copper", true);
    public static final BlockSetType OAK = new BlockSetType("oak", true);
}
