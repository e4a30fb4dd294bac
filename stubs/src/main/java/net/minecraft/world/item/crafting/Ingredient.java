// Stand-in for Minecraft's Ingredient (not served here): only what the mod calls.
package net.minecraft.world.item.crafting;

public final class Ingredient {
    public static final Ingredient EMPTY = new Ingredient();

    private Ingredient() {
    }
}
