/*
 * Lets the player pick one of their 36 main inventory slots, the offhand, or nothing for one side
 * of a cabin panel. init lays out a 9×4 grid of blank buttons plus three bottom buttons, and
 * render draws the player's current items over that grid. Each pick goes through choose, which
 * maps the side to an action id and sends it to the server with the block position and chosen
 * slot. The screen then returns to the parent CabinScreen.
 */
package dev.dratebex.client;

import dev.dratebex.CabinPackets;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/** Client-local frequency selector. The player's inventory is read directly to show the selectable slots. */
public final class FrequencyPickerScreen extends Screen {
	final CabinScreen parent;
	private final BlockPos anchor;
	private final int side;
	private int left;
	private int top;

	FrequencyPickerScreen(CabinScreen parent, BlockPos anchor, int side) {
		// Even sides are labelled A and odd sides B; render uses the same parity to pick the
		// outline color.
		super(Component.literal("FREQUENCY / " + ((side % 2) == 0 ? "A" : "B")));
		this.parent = parent;
		this.anchor = anchor;
		this.side = side;
	}

	@Override
	protected void init() {
		left = (width - 236) / 2;
		top = (height - 154) / 2;
		for (int slot = 0; slot < 36; slot++) {
			final int selected = slot;
			// Slot 0 lands at column 0, row 0 and slot 35 at column 8, row 3, with a 20-pixel
			// pitch for 19-pixel buttons; the last supplier always returns false.
			addRenderableWidget(new CabinScreen.PanelButton(left + 28 + (slot % 9) * 20, top + 34 + (slot / 9) * 20,
					19, 19, "", () -> choose(selected), () -> false));
		}
		// The clear button sends slot -1 and the offhand button sends slot 40, the player
		// inventory index of the offhand.
		addRenderableWidget(new CabinScreen.PanelButton(left + 10, top + 124, 64, 20, "清空",
				() -> choose(-1), () -> false));
		addRenderableWidget(new CabinScreen.PanelButton(left + 86, top + 124, 64, 20, "副手",
				() -> choose(40), () -> false));
		addRenderableWidget(new CabinScreen.PanelButton(left + 162, top + 124, 64, 20, "返回",
				this::onClose, () -> false));
	}

	/**
	 * Worked ids: side 0 gives 4, side 1 gives 5, side 2 gives 25, side 3 gives 26 and side 4
	 * gives 28. The screen closes back to the parent right after sending, without waiting for any
	 * reply.
	 */
	private void choose(int slot) {
		// Action id depends on which side of the panel is being configured.
		int action = side < 2 ? 4 + side : side < 4
				? 23 + side : 24 + side;
		PacketDistributor.sendToServer(new CabinPackets.Action(anchor, action, slot));
		onClose();
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		graphics.fill(0, 0, width, height, 0xA0080E17);
		graphics.fill(left, top, left + 236, top + 154, 0xFF0B1422);
		graphics.renderOutline(left, top, 236, 154,
				(side % 2) == 0 ? 0xFFE76D7F : 0xFF66B7FF);
		graphics.drawString(font, title, left + 10, top + 12, 0xD5F5FF, false);
		// Widgets are drawn first so the item icons land on top of the button faces; each icon is
		// inset one pixel from its button, and the hover test covers its 18-pixel square.
		for (Renderable widget : renderables) widget.render(graphics, mouseX, mouseY, partialTick);
		for (int slot = 0; slot < 36; slot++) {
			int x = left + 29 + (slot % 9) * 20;
			int y = top + 35 + (slot / 9) * 20;
			ItemStack stack = minecraft.player.getInventory().getItem(slot);
			if (stack.isEmpty()) continue;
			graphics.renderItem(stack, x, y);
			if (mouseX >= x && mouseX < x + 18 && mouseY >= y && mouseY < y + 18)
				graphics.renderTooltip(font, stack, mouseX, mouseY);
		}
	}

	/**
	 * Closing goes back to the parent screen rather than out to the game.
	 */
	@Override public void onClose() { minecraft.setScreen(parent); }
	@Override public boolean isPauseScreen() { return false; }
}
