/*
 * Gates chair behaviour on the optional "simulated" mod. available() checks the mod list, and the
 * item predicates decide which stacks the chair's module slot accepts. create() picks the block
 * entity class, building the typewriter adapter by reflection only when that mod is loaded.
 */
package dev.dratebex.chair;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModList;

public final class ChairCompat {
  public static boolean available() {
    var list = ModList.get();
    // ModList.get() can return null before the mod list exists, and then the mod counts as absent.
    return list != null && list.isLoaded("simulated");
  }

  public static boolean accepts(ItemStack stack) {
    // Either predicate is enough, so a remote is accepted even when the typewriter's mod is
    // absent.
    return typewriter(stack) || remote(stack);
  }

  public static boolean typewriter(ItemStack stack) {
    return available() && BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals("simulated:linked_typewriter");
  }

  public static boolean remote(ItemStack stack) {
    // This matches by class name rather than by registry id, so it needs no compile-time link to
    // that item's mod, and it does not consult available().
    return !stack.isEmpty() && stack.getItem().getClass().getName().equals("com.getitemfromblock.create_tweaked_controllers.item.TweakedLinkedControllerItem");
  }

  public static BlockEntity create(BlockPos position, BlockState state) {
    if (!available()) return new ChairEntity(position, state);
    try {
      // Loaded reflectively so the adapter class is only touched when Simulated is present
      return (BlockEntity) Class.forName("dev.dratebex.chair.compat.TypewriterChair")
          .getConstructor(BlockPos.class, BlockState.class)
          .newInstance(position, state);
    } catch (ReflectiveOperationException exception) {
      // When the mod is present but the adapter cannot be built, this fails loudly instead of
      // falling back to a plain ChairEntity.
      throw new IllegalStateException("Cannot initialize optional Simulated chair adapter", exception);
    }
  }
}
