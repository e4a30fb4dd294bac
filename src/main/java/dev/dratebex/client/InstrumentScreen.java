/*
 * Shows a server-supplied status tag for the block at anchor in a fixed 330-pixel panel, and turns
 * each button press into a command packet made of the anchor, an integer action and a small tag.
 * update() swaps in a new tag and rebuilds every widget, so labels such as the selected view and
 * the capture button's state follow the latest data. The source list is paged three rows at a
 * time, and the page survives rebuilds. The nested Naming screen sends a name together with the
 * offer's token once, when it closes.
 */
package dev.dratebex.client;

import dev.dratebex.CabinPackets;
import dev.dratebex.InstrumentPackets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public final class InstrumentScreen extends Screen {
    private final BlockPos anchor;
    /**
     * Replaced whole by update(). init() and render() read every value from it, so a missing key
     * yields the tag's default.
     */
    private CompoundTag data;
    private int left;
    private int top;
    private int page;
    private Button capture;

    InstrumentScreen(CabinPackets.Data data) {
        super(Component.literal("机身状态 / 信息屏"));
        this.anchor = data.pos();
        this.data = data.tag();
    }

    void update(CompoundTag data) {
        this.data = data;
        // Clamps the page to the last one the new list still has. For example, 7 sources give
        // (7-1)/3 = 2, and an empty list gives page 0.
        page = Math.min(page, Math.max(0, (data.getList("sources", Tag.TAG_COMPOUND).size() - 1) / 3));
        rebuildWidgets();
    }

    static void send(BlockPos pos, int action, CompoundTag tag) {
        PacketDistributor.sendToServer(new InstrumentPackets.Command(pos, action, tag));
    }

    @Override
    protected void init() {
        left = (width - 330) / 2;
        // Top stays at least 4 pixels, so a short window does not push the panel off screen.
        top = Math.max(4, (height - 260) / 2);

        capture = addRenderableWidget(button(left + 14, top + 46, 302, "记录当前完整结构", () -> send(anchor, 1, new CompoundTag())));
        // Disabled while the tag reports a capture in progress.
        capture.active = !data.getBoolean("capturing");

        String[] views = {"顶部投影", "侧面投影", "正面投影"};
        for (int i = 0; i < views.length; i++) {
            // Copied into an effectively final local so each button's lambda sends its own view
            // index.
            int view = i;
            addRenderableWidget(button(left + 14 + i * 103, top + 104, 96,
                (data.getInt("view") == i ? "● " : "") + views[i], () -> {
                    CompoundTag tag = new CompoundTag(); tag.putInt("view", view); send(anchor, 2, tag);
                }));
        }

        ListTag sources = data.getList("sources", Tag.TAG_COMPOUND);
        int first = page * 3;
        for (int index = first; index < Math.min(first + 3, sources.size()); index++) {
            // Sends the absolute index into the full list, not the row on the page; for example,
            // the second row of page 1 sends index 4.
            int selected = index;
            addRenderableWidget(button(left + 258, top + 151 + (index - first) * 23, 58, "移除", () -> {
                CompoundTag tag = new CompoundTag(); tag.putInt("index", selected); send(anchor, 3, tag);
            }));
        }
        if (sources.size() > 3) {
            addRenderableWidget(button(left + 14, top + 226, 94, "上一页", () -> { page = Math.max(0, page - 1); rebuildWidgets(); }));
            // The upper bound uses the list captured by this init(); update() replaces it by
            // rebuilding the widgets.
            addRenderableWidget(button(left + 120, top + 226, 94, "下一页", () -> { page = Math.min((sources.size() - 1) / 3, page + 1); rebuildWidgets(); }));
        }
        addRenderableWidget(button(left + 258, top + 226, 58, "完成", this::onClose));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        frame(graphics, left, top, 330, 256, "OMNI / 机身状态");
        graphics.drawString(font, clip(data.getString("message"), 300), left + 14, top + 76, 0xC5BDD9, false);
        graphics.drawString(font, "完整 " + data.getInt("total") + " · 损坏 " + data.getInt("broken") + " · 待确认 " + data.getInt("unknown"),
            left + 14, top + 89, 0x9CB1C3, false);
        graphics.drawString(font, "右屏数据来源", left + 14, top + 136, 0xE1CDD5, false);
        ListTag sources = data.getList("sources", Tag.TAG_COMPOUND);
        // Rows are 23 pixels apart, like the remove buttons, so each name lines up beside its
        // button.
        for (int index = page * 3; index < Math.min(page * 3 + 3, sources.size()); index++) {
            graphics.drawString(font, clip(sources.getCompound(index).getString("name"), 235), left + 14,
                top + 156 + (index - page * 3) * 23, 0xAEBCCC, false);
        }
        if (sources.isEmpty()) graphics.drawString(font, "使用数据读取工具右键设备添加", left + 14, top + 161, 0x8EA4B6, false);
        // Widgets are drawn by hand after the panel and text, so they sit on top of them.
        // super.render is not called.
        for (Renderable renderable : renderables) renderable.render(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Cuts text to a pixel width, not to a character count.
     */
    private String clip(String text, int width) { return font.plainSubstrByWidth(text, width); }

    /**
     * Returning false keeps the game running in single-player while the screen is open.
     */
    @Override public boolean isPauseScreen() { return false; }

    static Button button(int x, int y, int width, String label, Runnable action) {
        // Height is fixed at 20. The narration supplier returns the default narration unchanged.
        return new Button(x, y, width, 20, Component.literal(label), button -> action.run(), component -> component.get()) {
            @Override
            public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
                // The fill colour switches on hover or keyboard focus, with the outline and
                // centred label drawn over it.
                graphics.fill(getX(), getY(), getX() + getWidth(), getY() + 20, isHoveredOrFocused() ? 0xEE293444 : 0xEE152331);
                graphics.renderOutline(getX(), getY(), getWidth(), 20, 0xFF9F91BC);
                graphics.drawCenteredString(Minecraft.getInstance().font, getMessage(), getX() + getWidth() / 2, getY() + 6, 0xFFE0D4E0);
            }
        };
    }

    static void frame(GuiGraphics graphics, int x, int y, int width, int height, String title) {
        graphics.fill(x, y, x + width, y + height, 0xF20A1420);
        graphics.renderOutline(x, y, width, height, 0xFF677A90);
        // Adds a 3-pixel accent bar beside the title area and a 1-pixel divider at y + 35.
        graphics.fill(x, y, x + 3, y + 32, 0xFFB1A6D3);
        graphics.drawString(Minecraft.getInstance().font, title, x + 14, y + 15, 0xE5D8E6, false);
        graphics.fill(x + 14, y + 35, x + width - 14, y + 36, 0xFF526479);
    }

    public static final class Naming extends Screen {
        private final CabinPackets.Data offer;
        private EditBox name;
        /**
         * Guards onClose() so the name is sent only once, even if the screen closes again.
         */
        private boolean submitted;
        private int left;
        private int top;

        public Naming(CabinPackets.Data offer) {
            super(Component.literal("命名数据来源"));
            this.offer = offer;
        }

        @Override
        protected void init() {
            left = (width - 330) / 2; top = Math.max(4, (height - 170) / 2);
            name = addRenderableWidget(new EditBox(font, left + 14, top + 75, 302, 20, Component.literal("名称")));
            name.setMaxLength(80); name.setHint(Component.literal("留空使用方块名与坐标")); setInitialFocus(name);
            addRenderableWidget(button(left + 14, top + 128, 144, "保存", this::onClose));
            // Clears the box first, so skipping sends an empty name, the same as saving with the
            // box left blank.
            addRenderableWidget(button(left + 172, top + 128, 144, "跳过命名", () -> { name.setValue(""); onClose(); }));
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            frame(graphics, left, top, 330, 162, "OMNI / 数据读取工具");
            graphics.drawString(font, font.plainSubstrByWidth(offer.tag().getString("fallback"), 302), left + 14, top + 46, 0xBBC4D4, false);
            graphics.drawString(font, font.plainSubstrByWidth(offer.tag().getString("preview"), 302), left + 14, top + 61, 0xB9A7D8, false);
            graphics.drawString(font, "保存后显示在当前载具座舱右屏", left + 14, top + 105, 0x90A5B8, false);
            for (Renderable renderable : renderables) renderable.render(graphics, mouseX, mouseY, partialTick);
        }

        @Override
        public void onClose() {
            if (!submitted) {
                submitted = true;
                CompoundTag tag = new CompoundTag(); tag.putUUID("token", offer.tag().getUUID("token"));
                // name is null if the screen closes before init() runs, and an empty string is
                // sent then.
                tag.putString("name", name == null ? "" : name.getValue()); send(offer.pos(), 4, tag);
            }
            super.onClose();
        }

        @Override public boolean isPauseScreen() { return false; }
    }
}
