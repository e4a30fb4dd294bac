// Stand-in for Minecraft's Player (not served here): only what the mod calls.
package net.minecraft.world.entity.player;

import dev.simulated_team.simulated.mixin_interface.PlayerTypewriterExtension;

import java.util.OptionalInt;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Implements Simulated's PlayerTypewriterExtension over its own field, as Simulated's mixin makes it. */
public class Player extends LivingEntity implements PlayerTypewriterExtension {
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    /** The last message shown through displayClientMessage, and whether it went to the action bar. */
    public Component lastMessage;
    public boolean lastMessageOverlay;
    /** The typewriter this player types on (Simulated's extension). */
    public BlockPos currentTypewriter;

    public Player(Level level) {
        super(level);
        inventoryMenu = new InventoryMenu(inventory);
        containerMenu = inventoryMenu;
    }

    @Override
    public void simulated$setCurrentTypewriter(BlockPos pos) {
        currentTypewriter = pos;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    /**
     * Read from instabuild here; Minecraft's players answer from their game mode.
     */
    public boolean isCreative() {
        return abilities.instabuild;
    }

    public boolean mayBuild() {
        return abilities.mayBuild;
    }

    /**
     * Ignores position, face and stack; Minecraft also allows use in adventure mode when the stack
     * may be placed on that block.
     */
    public boolean mayUseItemAt(BlockPos pos, Direction face, ItemStack stack) {
        return abilities.mayBuild;
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case FEET -> inventory.armor.get(0);
            case LEGS -> inventory.armor.get(1);
            case CHEST -> inventory.armor.get(2);
            case HEAD -> inventory.armor.get(3);
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            case FEET -> inventory.armor.set(0, stack);
            case LEGS -> inventory.armor.set(1, stack);
            case CHEST -> inventory.armor.set(2, stack);
            case HEAD -> inventory.armor.set(3, stack);
        }
    }

    public void displayClientMessage(Component message, boolean overlay) {
        lastMessage = message;
        lastMessageOverlay = overlay;
    }

    /** NeoForge's extension: opens the menu for a block position (the client reads the position). */
    public OptionalInt openMenu(MenuProvider provider, BlockPos pos) {
        return openMenu(provider, data -> data.writeBlockPos(pos));
    }

    /** NeoForge's extension: opens the menu, with extra data for the client's menu; only a server player opens one. */
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        return OptionalInt.empty();
    }

    public void closeContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }
}
