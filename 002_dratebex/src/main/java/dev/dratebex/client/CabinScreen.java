/*
 * Client screen that shows and edits the settings of one cockpit, identified by the block position
 * it was opened for. `receive` sorts each incoming `CabinPackets.Data` packet. Status, emergency
 * and tool packets go to other client renderers and screens. Open packets create a new screen, and
 * the rest refresh a screen that is already showing. `init` builds a tab row plus the widgets of
 * the current page, and each widget reports a change to the server through `send` as an action
 * code and value. The shown settings change only when a newer snapshot arrives, either by packet
 * or by the `tick` poll of the local block entity, with the two compared by revision.
 */
package dev.dratebex.client;

import dev.dratebex.CabinEntity;
import dev.dratebex.CabinPackets;
import dev.dratebex.CabinSettings;
import dev.dratebex.PanelStore;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/** Cockpit configuration screen. Pure client code. */
public final class CabinScreen extends Screen {
    /**
     * Serves as the screen's identity when matching refresh packets, and as the target position of
     * every action sent to the server.
     */
    private final BlockPos anchor;
    /**
     * Last snapshot received. It is replaced as a whole and never edited here, and the button
     * selectors and `render` read it every frame.
     */
    private CabinSettings settings;
    /**
     * `left` and `top` are the panel's top-left corner, recomputed by `init` on every rebuild.
     */
    private int members, left, top;
    /**
     * 0 and 1 pick the first two pages and any other value shows the third. `init` never resets
     * it, so a rebuild keeps the chosen tab.
     */
    private int page;
    /**
     * Highest settings revision seen so far. `tick` adopts block-entity settings only when their
     * revision is strictly greater, so an older local copy cannot overwrite a newer packet.
     */
    private long revision;
    /**
     * Kept apart from the other widgets so `tick` can push server values back into the sliders.
     */
    private final List<SettingSlider> sliders = new ArrayList<>();
    /**
     * These widget references exist only for the page that built them, and `render` touches only
     * those of the page being shown.
     */
    private Button power;
    private Button wireless;
    private Button mouseToggle;
    private Button mouseRadio;
    private final List<Button> hudButtons = new ArrayList<>();

    public CabinScreen(CabinPackets.Data data) {
        super(Component.literal("全周天座舱配置"));
        anchor = data.pos();
        update(data);
    }

    /**
     * The flag checks run before the open check, so a radar, emergency or tool packet never opens
     * or updates this screen, even with `open` set.
     */
    public static void receive(CabinPackets.Data data) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        if (data.tag().getBoolean("radarStatus")) {
            RadarOverlay.receive(data);
            return;
        }
        if (data.tag().getBoolean("emergency")) {
            DisplayRenderer.fault(data);
            return;
        }
        if (data.tag().getBoolean("tool")) {
            // A tool packet that is not an open request is applied only if a `HighlightScreen` is
            // showing. Otherwise it is dropped.
            if (data.open()) {
                minecraft.setScreen(new HighlightScreen(data));
            } else if (minecraft.screen instanceof HighlightScreen screen) {
                screen.update(data);
            }
            return;
        }
        if (data.open()) {
            minecraft.setScreen(new CabinScreen(data));
            return;
        }
        // While the frequency picker is in front, the refresh goes to the `CabinScreen` behind it,
        // so that screen is current when the picker returns to it.
        if (minecraft.screen instanceof FrequencyPickerScreen frequency) {
            frequency.parent.update(data);
            return;
        }
        // Refreshes for any other position are ignored, so a late packet from a different cockpit
        // cannot replace this screen's settings.
        if (minecraft.screen instanceof CabinScreen open && open.anchor.equals(data.pos())) {
            open.update(data);
        }
    }

    /**
     * Decoding needs the level's registry access. Callers reach this only after `receive` has
     * checked that a level exists.
     */
    private void update(CabinPackets.Data data) {
        settings = CabinSettings.load(data.tag(),
                Minecraft.getInstance().level.registryAccess());
        members = data.tag().getInt("members");
        revision = settings.revision;
    }

    /**
     * Each action code is the number used by the widgets below: 1 power, 6 wireless power, 19 a
     * HUD bit, 23 mouse lock, 24 mouse wireless, and the slider codes 3, 12, 13 and 27.
     */
    private void send(int action, int value) {
        PacketDistributor.sendToServer(new CabinPackets.Action(anchor, action, value));
    }

    @Override
    protected void init() {
        // `init` runs again on every `rebuildWidgets` and resize, so the lists and references are
        // emptied first, or stale widgets from the previous page would remain.
        sliders.clear();
        hudButtons.clear();
        mouseRadio = null;
        mouseToggle = null;
        wireless = null;
        power = null;
        // Centres the 310×226 panel. `top` is clamped so that a short window, for example a height
        // of 200 giving (200-226)/2 = -13, puts the header at 0 instead of above the screen.
        left = (width - 310) / 2;
        top = Math.max(0, (height - 226) / 2);

        String[] pages = {"座舱", "仪表", "雷达"};
        // Three tabs, each 94 wide, at a spacing of 98, so tab 2 starts at left+206. `target`
        // captures the loop index for the lambdas.
        for (int index = 0; index < 3; index++) {
            int target = index;
            addRenderableWidget(new PanelButton(left + 10 + index * 98, top + 32, 94, 18,
                    pages[index], () -> {
                        // Switching tabs rebuilds the widgets, so `init` creates the new page's
                        // set and clears the old one.
                        page = target;
                        rebuildWidgets();
                    }, () -> page == target));
        }

        if (page == 0) {
            // Power sends a bare toggle with value 0, while the wireless button sends the state it
            // wants, 1 when currently off and 0 when on.
            power = addRenderableWidget(new PanelButton(left + 205, top + 63, 90, 20, "",
                    () -> send(1, 0), () -> settings.power));
            addSlider(3, "载具不透明度", 0, 100, left + 15, top + 96, 280);
            addSlider(12, "高光不透明度",
                    0, 100, left + 15, top + 124, 280);
            wireless = addRenderableWidget(new PanelButton(left + 151, top + 181, 86, 20, "",
                    () -> send(6, settings.wireless ? 0 : 1),
                    () -> settings.wireless));
            frequency(0, 243, 180);
            frequency(1, 272, 180);
        } else if (page == 1) {
            // Scale spans 50–2000 and brightness spans 0–300, both mapped linearly onto the slider
            // track.
            addSlider(13, "HUD 球大小", 50, 2000, left + 15, top + 65, 280);
            addSlider(27, "HUD 亮度", 0, 300, left + 15, top + 92, 280);
            // Six toggles in two columns: `index % 2` picks the column and `index / 2` the row.
            // Index 3, for example, sits at left+158, top+147. Each sends its bit number, and the
            // button lights when that bit is set in `hudMask`, so bit 2 tests mask & 4.
            for (int index = 0; index < 6; index++) {
                int bit = index;
                PanelButton button = new PanelButton(left + 15 + (index % 2) * 143,
                        top + 122 + (index / 2) * 25, 137, 22, HUD_NAMES[index],
                        () -> send(19, bit),
                        () -> (settings.hudMask & 1 << bit) != 0);
                hudButtons.add(button);
                addRenderableWidget(button);
            }
        } else {
            mouseToggle = addRenderableWidget(new PanelButton(left + 15, top + 91, 280, 22, "",
                    () -> send(23, 0), () -> settings.mouseLock));
            mouseRadio = addRenderableWidget(new PanelButton(left + 151, top + 124, 86, 20, "",
                    () -> send(24,
                            settings.mouseWireless ? 0 : 1),
                    () -> settings.mouseWireless));
            // Slots 2 and 3 are the mouse pair, against slots 0 and 1 on the first page. Offsets
            // are relative to the panel corner.
            frequency(2, 243, 123);
            frequency(3, 272, 123);
        }
    }

    private void frequency(int side, int dx, int dy) {
        addRenderableWidget(new FrequencySlot(left + dx, top + dy, side));
    }

    /**
     * Clicking a slot opens the picker with this screen as its parent, which is how `receive`
     * finds this screen while the picker is open. Even sides are labelled A and drawn in red, odd
     * sides B in blue.
     */
    private final class FrequencySlot extends Button {
        final int side;

        FrequencySlot(int x, int y, int side) {
            super(x, y, 23, 23, Component.literal(side % 2 == 0 ? "A" : "B"),
                    ignored -> minecraft.setScreen(new FrequencyPickerScreen(
                            CabinScreen.this, anchor, side)), DEFAULT_NARRATION);
            this.side = side;
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
            int color = side % 2 == 0 ? 0xFFE76D7F : 0xFF66B7FF;
            int x = getX();
            int y = getY();
            graphics.fill(x, y, x + 23, y + 23,
                    isHoveredOrFocused() ? 0xFF273E50 : 0xFF101D2C);
            graphics.renderOutline(x, y, 23, 23, color);
            // Sides 0 and 1 map to the first and second stacks, 2 to `mouseFirst`, and anything
            // else to `mouseSecond`.
            ItemStack stack = switch (side) {
                case 0 -> settings.first;
                case 1 -> settings.second;
                case 2 -> settings.mouseFirst;
                default -> settings.mouseSecond;
            };
            // An empty stack shows the slot letter instead of an item icon.
            if (stack.isEmpty()) {
                graphics.drawCenteredString(font, side % 2 == 0 ? "A" : "B", x + 11, y + 7, color);
            } else {
                graphics.renderItem(stack, x + 3, y + 3);
            }
        }
    }

    private static final String[] HUD_NAMES = {
            "航向刻度", "俯仰刻度", "地平线", "速度 / m/s", "高度 / 世界 Y", "固定十字线"
    };

    /**
     * Button whose highlight comes from a supplier checked on every draw, so it follows new
     * settings without a rebuild. Hover colour takes priority over the selected colour.
     */
    static class PanelButton extends Button {
        final BooleanSupplier selected;

        PanelButton(int x, int y, int width, int height, String label,
                Runnable action, BooleanSupplier selected) {
            super(x, y, width, height, Component.literal(label),
                    ignored -> action.run(), DEFAULT_NARRATION);
            this.selected = selected;
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
            int x = getX();
            int y = getY();
            boolean active = selected.getAsBoolean();
            graphics.fill(x, y, x + width, y + height,
                    isHoveredOrFocused() ? 0xFF263B50 : active ? 0xFF15353C : 0xFF121F30);
            graphics.fill(x, y, x + 2, y + height, active ? 0xFF7FE7DB : 0xFF45546C);
            graphics.fill(x + 2, y + height - 1, x + width, y + height, 0xFF34465A);
            // Text is centred vertically by `(height - 8) / 2`, with 8 as the font line height. A
            // 20-high button puts the text 6 below its top.
            graphics.drawCenteredString(Minecraft.getInstance().font, getMessage(),
                    x + width / 2, y + (height - 8) / 2, active ? 0xD3FFF5 : 0xAFBDCF);
        }
    }

    /**
     * Gives the live setting behind a slider code. An unknown code yields 0.
     */
    private int current(int op) {
        return switch (op) {
            case 3 -> settings.opacity;
            case 12 -> settings.highlightOpacity;
            case 13 -> settings.hudScale;
            case 27 -> settings.hudBrightness;
            case 18 -> settings.seamOpacity;
            default -> 0;
        };
    }

    /**
     * Registers the slider in `sliders` as well as the widget list, so `tick` can resync it.
     */
    private void addSlider(int op, String label, int min, int max, int sx, int sy, int width) {
        SettingSlider slider = new SettingSlider(op, label, min, max, sx, sy, width);
        sliders.add(slider);
        addRenderableWidget(slider);
    }

    @Override
    public void tick() {
        // The screen closes itself once the world or player is gone.
        if (minecraft.level == null || minecraft.player == null) {
            onClose();
            return;
        }
        // Polls the block entity at `anchor`, falling back to `PanelStore.hostAt`, so local
        // changes show up between packets.
        CabinEntity entity = minecraft.level.getBlockEntity(anchor) instanceof CabinEntity found
                ? found : PanelStore.hostAt(minecraft.level, anchor);
        if (entity != null && entity.settings.revision > revision) {
            settings = entity.settings.copy();
            revision = settings.revision;
        }
        // A slider being dragged is left alone so server updates don't yank the knob out from
        // under the mouse. All other sliders snap to the current value.
        for (SettingSlider slider : sliders) {
            if (!slider.dragging) {
                slider.sync(current(slider.op));
            }
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        // Draws the dim backdrop, panel, header and page text first and the widgets last, so the
        // widgets sit on top of the panel fill.
        graphics.fill(0, 0, width, height, 0xA0080E17);
        graphics.fill(left, top, left + 310, top + 226, 0xFA0B1422);
        graphics.renderOutline(left, top, 310, 226, 0xFF354760);

        graphics.fill(left, top, left + 3, top + 25, 0xFF79E9DE);
        graphics.drawString(font, "OMNI / 全周天座舱", left + 12, top + 11, 0xD8EEF6, false);
        graphics.drawString(font, "SYS.25", left + 260, top + 12, 0x8997BB, false);
        graphics.fill(left + 10, top + 55, left + 300, top + 56, 0xFF293A50);

        if (page == 0) {
            graphics.drawString(font, "显示系统", left + 15, top + 69, 0xC5D3E2, false);
            // The button labels are set every frame from `settings` before the widgets draw, so
            // they match the latest snapshot. These references are non-null here because `init`
            // built this same page.
            power.setMessage(Component.literal(settings.power ? "运行中" : "待机"));
            wireless.setMessage(Component.literal(settings.wireless ? "脉冲 · 开" : "脉冲 · 关"));
            graphics.drawString(font, "无线电源", left + 15, top + 187, 0x94A7BD, false);
        } else if (page == 2) {
            // A null `radarLink` means no data link is bound, shown by the amber marker instead of
            // the teal one.
            boolean linked = settings.radarLink != null;
            graphics.fill(left + 15, top + 69, left + 20,
                          top + 74, linked ? 0xFF7FE7DB : 0xFFFFBC70);
            graphics.drawString(font, linked
                                ? "数据链接器已绑定" : "未绑定数据链接器",
                                left + 28, top + 68, 0xC5D3E2, false);
            mouseToggle.setMessage(Component.literal("鼠标锁定目标    "
                    + (settings.mouseLock ? "开启" : "关闭")));
            mouseRadio.setMessage(Component.literal(settings.mouseWireless
                    ? "脉冲 · 开" : "脉冲 · 关"));
            graphics.drawString(font, "无线切换", left + 15, top + 130, 0x94A7BD, false);
            graphics.drawString(font, "空手右键显示器或舱门，选择已探测目标",
                    left + 15, top + 166, 0x9CACBE, false);
            graphics.drawString(font, "拆除数据链接器即可解除绑定",
                    left + 15, top + 185, 0x9CACBE, false);
        }

        graphics.fill(left + 10, top + 207, left + 300, top + 208, 0xFF293A50);
        graphics.drawString(font, "ESC  返回", left + 243, top + 215, 0x8CA3B5, false);
        for (Renderable widget : renderables) {
            widget.render(graphics, mouseX, mouseY, delta);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Slider whose `value` is a 0–1 fraction mapped linearly onto `min`..`max`. It reports a value
     * to the server only when a drag ends or when it changes without a drag.
     */
    private final class SettingSlider extends AbstractSliderButton {
        final int op;
        final int min;
        final int max;
        final String label;
        boolean dragging;

        SettingSlider(int op, String label, int min, int max, int x, int y, int width) {
            // The start position comes from the current setting. A HUD scale of 1025 with a range
            // of 50–2000 gives (1025-50)/1950 = 0.5.
            super(x, y, width, 20, Component.empty(),
                    (double) (current(op) - min) / (max - min));
            this.op = op;
            this.label = label;
            this.min = min;
            this.max = max;
            updateMessage();
        }

        /**
         * Rounds to the nearest integer, so a value of 0.5 on the 50–2000 range gives 50 + 975 =
         * 1025.
         */
        int number() {
            return min + (int) Math.round(value * (max - min));
        }

        void sync(int value) {
            this.value = (double) (value - min) / (max - min);
            updateMessage();
        }

        /**
         * Codes up to 13, plus 18 and 27, get a "%" suffix, which covers all four codes that
         * `init` creates.
         */
        @Override
        protected void updateMessage() {
            setMessage(Component.literal(label + "：" + number()
                    + (op <= 13 || op == 18
                    || op == 27 ? "%" : "")));
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
            int x = getX();
            int y = getY();
            graphics.fill(x, y, x + width, y + height, 0xFF101F30);
            graphics.drawString(font, getMessage(), x + 6, y + 3, 0xC6DCE8, false);
            graphics.fill(x + 6, y + 16, x + width - 6, y + 18, 0xFF293C52);
            // The track is inset by 6 on each side. A width of 280 with a value of 0.5 puts the
            // knob at x+6+134.
            int knob = x + 6 + (int) ((width - 12) * value);
            graphics.fill(x + 6, y + 16, knob, y + 18, 0xFF76DDD4);
            graphics.fill(knob - 1, y + 14, knob + 2, y + 20, 0xFFD5FFF4);
        }

        /**
         * The base slider calls this whenever the value changes. Sending is held back during a
         * drag, so a drag produces one packet on release, while changes made without a drag, such
         * as by keys, go out at once.
         */
        @Override
        protected void applyValue() {
            if (!dragging) {
                send(op, number());
            }
        }

        @Override
        public void onClick(double mouseX, double mouseY) {
            // `dragging` must be true before `super.onClick`, because that call moves the value
            // and triggers `applyValue`.
            dragging = true;
            super.onClick(mouseX, mouseY);
        }

        @Override
        public void onRelease(double mouseX, double mouseY) {
            // `dragging` is cleared only after the base handler has run, then the final value is
            // sent once.
            super.onRelease(mouseX, mouseY);
            dragging = false;
            send(op, number());
        }
    }
}
