// Stand-in for Minecraft's DataComponentType (not served here): only what the mod calls.
package net.minecraft.core.component;

/** The key of one kind of data component on an item stack; compared by identity. */
public final class DataComponentType<T> {
    private final String name;

    public DataComponentType(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
