// Stand-in for Simulated's LinkedTypewriterScreen (not served here): only what the mod calls.
package dev.simulated_team.simulated.content.blocks.redstone.linked_typewriter;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** The screen of the typewriter menu; nothing is drawn here. */
public class LinkedTypewriterScreen extends AbstractContainerScreen<LinkedTypewriterMenu> {
    public LinkedTypewriterScreen(final LinkedTypewriterMenu menu, final Inventory inventory, final Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void renderBg(final GuiGraphics graphics, final float partialTick, final int mouseX, final int mouseY) {
    }
}
