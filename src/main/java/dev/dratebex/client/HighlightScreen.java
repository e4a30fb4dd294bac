/*
 * Lists the highlight regions of one cabin, five per page, and sends mode toggles and deletions to
 * the server as actions on the cabin's block position. The screen never edits its list itself.
 * update reloads settings from each data packet for the same anchor, clamps the selection and
 * page, and rebuilds the widgets, so a button press shows its effect once the server answers.
 */
package dev.dratebex.client;

import dev.dratebex.CabinPackets;
import dev.dratebex.CabinSettings;
import dev.dratebex.HighlightRegion;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/** Editor for the block-highlight regions of a cabin. */
public final class HighlightScreen extends Screen {
	private static final int VISIBLE = 5;
	private final BlockPos anchor;
	private CabinSettings settings;
	private int mode, opacity, selected = -1, page;
	private int left, top;

	/**
	 * update runs before the screen is shown, while minecraft is still null, so it skips the
	 * rebuild here.
	 */
	HighlightScreen(CabinPackets.Data data) {
		super(Component.literal("载具高光显示工具"));
		anchor = data.pos();
		update(data);
	}

	void update(CabinPackets.Data data) {
		// Data for another cabin is ignored.
		if (!anchor.equals(data.pos())) return;
		settings = CabinSettings.load(data.tag(), Minecraft.getInstance().level.registryAccess());
		// A stored mode is clamped to 0 or 1; without one, the older range flag decides.
		mode = data.tag().contains("mode") ? Math.clamp(data.tag().getInt("mode"), 0, 1)
				: (data.tag().getBoolean("range") ? 1 : 0);
		opacity = data.tag().getInt("toolOpacity");
		if (selected >= settings.highlights.size()) selected = -1;
		// Worked clamp: 11 regions give a last page of (11-1)/5 = 2; with none, (0-1)/5 is 0 in
		// integer division, so page becomes 0.
		page = Math.min(page, Math.max(0, (settings.highlights.size() - 1) / VISIBLE));
		if (minecraft != null) rebuildWidgets();
	}

	private void send(int action, int value) {
		PacketDistributor.sendToServer(new CabinPackets.Action(anchor, action, value));
	}

	@Override
	protected void init() {
		left = (width - 320) / 2; top = (height - 238) / 2;
		// The label keeps the old mode until the server sends new data; the button only sends
		// action 9 with the next value, 0 to 1 or 1 to 0.
		addRenderableWidget(Button.builder(Component.literal("模式："
				+ new String[]{"单个方块", "范围选择"}[mode]), b -> send(9,
				(mode + 1) % 2)).bounds(left + 10, top + 30, 145, 20).build());
		for (int i = 0; i < VISIBLE; i++) {
			// Row i on page 2 shows region 10+i; the loop stops early on a short last page.
			int index = page * VISIBLE + i;
			if (index >= settings.highlights.size()) break;
			final HighlightRegion region = settings.highlights.get(index);
			int y = top + 86 + i * 23;
			// Regions with a body are labelled by kind; the others show inclusive block extents,
			// so min (0,0,0) and max (2,1,4) read 3×2×5.
			addRenderableWidget(Button.builder(Component.literal((selected == index ? "> " : "") + "选区 " + (index + 1)
					+ "  正常显示  " + (region.body() != null
					? (region.kind().equals("ship") ? "物理结构" : region.kind().equals("blocks") ? "方块选区" : "装配火炮/机构")
					: (region.max().getX() - region.min().getX() + 1) + "×"
					+ (region.max().getY() - region.min().getY() + 1) + "×"
					+ (region.max().getZ() - region.min().getZ() + 1))),
					b -> { selected = index; rebuildWidgets(); }).bounds(left + 10, y, 244, 20).build());
			// Deleting clears the selection and sends the region index; the row disappears once
			// the server's new data arrives.
			addRenderableWidget(Button.builder(Component.literal("删除"), b -> { selected = -1;
				send(11, index); }).bounds(left + 260, y, 50, 20).build());
		}
		addRenderableWidget(Button.builder(Component.literal("上一页"), b -> { page = Math.max(0, page - 1); rebuildWidgets(); })
				.bounds(left + 10, top + 208, 75, 20).build());
		addRenderableWidget(Button.builder(Component.literal("完成"), b -> onClose())
				.bounds(left + 122, top + 208, 75, 20).build());
		// Next page stops at the same last page that update clamps to.
		addRenderableWidget(Button.builder(Component.literal("下一页"), b -> { page = Math.min(Math.max(0, (settings.highlights.size() - 1) / VISIBLE), page + 1); rebuildWidgets(); })
				.bounds(left + 235, top + 208, 75, 20).build());
	}

	@Override
	public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		g.fill(0, 0, width, height, 0x80202020);
		g.fill(left, top, left + 320, top + 238, 0xFF18222D);
		g.drawString(font, title, left + 10, top + 12, 0xD5F5FF, false);
		// Widgets are drawn after the panel fill so they sit on top of it.
		for (Renderable widget : renderables) widget.render(g, mouseX, mouseY, partialTick);
	}

	@Override public boolean isPauseScreen() { return false; }
}
