// Stand-in for Minecraft's StringRepresentable (not served here): only what the mod calls.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
