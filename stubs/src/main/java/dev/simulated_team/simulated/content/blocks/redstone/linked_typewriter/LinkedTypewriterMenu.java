// Stand-in for Simulated's LinkedTypewriterMenu (not served here): only what the mod calls.
package dev.simulated_team.simulated.content.blocks.redstone.linked_typewriter;

import com.simibubi.create.foundation.gui.menu.MenuBase;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;

/** The typewriter's key-binding menu, held on its block entity; it has no slots. */
public class LinkedTypewriterMenu extends MenuBase<LinkedTypewriterBlockEntity> {
    public static final MenuType<LinkedTypewriterMenu> TYPE = IMenuTypeExtension.create(LinkedTypewriterMenu::new);

    public LinkedTypewriterMenu(final int id, final Inventory inventory, final LinkedTypewriterBlockEntity typewriter) {
        super(TYPE, id, inventory, typewriter);
    }

    /** The client's menu: the typewriter at the position the server wrote, brought up to date by the tag sent along. */
    private LinkedTypewriterMenu(final int id, final Inventory inventory, final RegistryFriendlyByteBuf data) {
        this(id, inventory, (LinkedTypewriterBlockEntity) inventory.player.level().getBlockEntity(data.readBlockPos()));
        this.contentHolder.handleUpdateTag(data.readNbt(), data.registryAccess());
    }

    @Override
    public ItemStack quickMoveStack(final Player player, final int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(final Player player) {
        return !this.contentHolder.isRemoved();
    }
}
