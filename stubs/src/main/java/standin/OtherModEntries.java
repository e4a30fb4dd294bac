// Stand-in for the other mods' own registrations (not served here): only the entries the mod looks up by id.
package standin;

import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** Registers, for each present mod, the blocks and items the mod names by registry id. */
final class OtherModEntries {
    private OtherModEntries() {
    }

    static void register(Set<String> present) {
        if (present.contains("simulated")) {
            // The linked typewriter: the chair's module item and the block it forwards controller clicks to.
            ResourceLocation typewriter = ResourceLocation.fromNamespaceAndPath("simulated", "linked_typewriter");
            Block block = Registry.register(BuiltInRegistries.BLOCK, typewriter, new Block(BlockBehaviour.Properties.of()));
            Registry.register(BuiltInRegistries.ITEM, typewriter, new BlockItem(block, new Item.Properties()));
        }
    }
}
