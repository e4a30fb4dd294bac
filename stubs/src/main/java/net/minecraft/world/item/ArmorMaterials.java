// Stand-in for Minecraft's ArmorMaterials (not served here): only what the mod calls.
package net.minecraft.world.item;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Ingredient;

public final class ArmorMaterials {
    /** Iron's stats; no equip sound is played here, so that holder is null. */
    public static final Holder<ArmorMaterial> IRON = Holder.direct(new ArmorMaterial(
            Map.of(ArmorItem.Type.BOOTS, 2, ArmorItem.Type.LEGGINGS, 5, ArmorItem.Type.CHESTPLATE, 6, ArmorItem.Type.HELMET, 2),
            9, null, () -> Ingredient.EMPTY,
            List.of(new ArmorMaterial.Layer(ResourceLocation.fromNamespaceAndPath("minecraft", "iron"))), 0f, 0f));

    private ArmorMaterials() {
    }
}
