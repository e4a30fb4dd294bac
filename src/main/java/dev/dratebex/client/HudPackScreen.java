/*
 * Local settings screen for HUD packs. init makes sure HudPacks has been initialized (later calls
 * do nothing) and lays out buttons to step through packs, reload the files, open the pack folder
 * and return to the parent screen. render draws the current pack's display name and the
 * word-wrapped status from HudPacks below the buttons. The game keeps running while it is open.
 */
package dev.dratebex.client;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class HudPackScreen extends Screen {
    private final Screen parent;

    public HudPackScreen(Screen parent) {
        super(Component.literal("HUD 外观包（本机设置）"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        HudPacks.initialize(minecraft.gameDirectory.toPath());
        int x = width / 2 - 150;
        // The same formula is used in render, so the text lines up with the buttons at any window
        // height.
        int y = Math.max(30, height / 2 - 75);
        addRenderableWidget(Button.builder(Component.literal("◀ 上一个"), button -> cycle(-1))
                .bounds(x, y + 25, 145, 20).build());
        addRenderableWidget(Button.builder(Component.literal("下一个 ▶"), button -> cycle(1))
                .bounds(x + 155, y + 25, 145, 20).build());
        addRenderableWidget(Button.builder(Component.literal("重新加载 HUD 文件"), button -> HudPacks.reload())
                .bounds(x, y + 50, 300, 20).build());
        addRenderableWidget(Button.builder(Component.literal("打开 HUD 文件夹"),
                button -> Util.getPlatform().openFile(HudPacks.root().toFile()))
                .bounds(x, y + 75, 300, 20).build());
        addRenderableWidget(Button.builder(Component.literal("完成"), button -> onClose())
                .bounds(x + 90, y + 110, 120, 20).build());
    }

    private void cycle(int step) {
        List<String> names = HudPacks.names();
        if (names.isEmpty()) return;
        // Wraps around the scanned list, for example with 3 names, stepping forward from index 2
        // gives index 0; if the selection is not in the list, indexOf returns -1, so "next" gives
        // index 0 and "previous" gives floorMod(-2, 3) = 1.
        HudPacks.choose(names.get(Math.floorMod(names.indexOf(HudPacks.selected()) + step, names.size())));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        int y = Math.max(30, height / 2 - 75);
        guiGraphics.drawCenteredString(font, title, width / 2, y - 20, 0xFFFFFF);
        guiGraphics.drawCenteredString(font, "当前：" + HudPacks.displayName(HudPacks.selected()),
                width / 2, y + 5, 0x78FFFF);
        guiGraphics.drawCenteredString(font, "编辑 hud.json 后重新加载；不影响服务器设置",
                width / 2, y + 140, 0xAAAAAA);
        // Status text is wrapped to the window width minus 30 (at least 100 pixels) and drawn one
        // line every 10 pixels, so long error messages stay readable.
        List<FormattedCharSequence> lines = font.split(Component.literal(HudPacks.status()), Math.max(100, width - 30));
        int line = y + 158;
        for (FormattedCharSequence chars : lines) {
            guiGraphics.drawString(font, chars, 15, line, 0xFFC17E);
            line += 10;
        }
    }
}
