/*
 * Client-side settings screen for a laser reticle, which may sit in the world as a block or be
 * stored inside an assembled Create contraption. The static receive applies settings pushed from
 * the server to whichever holder the target names, then opens this screen or refreshes an open one
 * for the same target. One screen instance switches between four pages: the main page, the
 * aiming-parameter page (whose widgets depend on the mode), the colour page and a frequency item
 * picker. The fields picker, colorPage and ballistic choose the page, and init rebuilds the
 * widgets from them. Each edit is sent to the server as an action code plus an int value; tick
 * copies later server state back into the sliders that are not focused.
 */
package dev.dratebex.client;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;

import dev.dratebex.LaserPackets;
import dev.dratebex.LaserSettings;
import dev.dratebex.DrateBex;
import dev.dratebex.ReticleBlock;
import dev.dratebex.region.CannonBallistics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Holds a working copy of the settings that receive replaces wholesale; widgets read it through
 * the enclosing instance, so they see each replacement without being rebuilt.
 */
public final class LaserScreen extends Screen {
    private final LaserPackets.Target target;
    private LaserSettings settings;
    private int left;
    private int top;
    /**
     * Index of the frequency slot whose item is being picked (0 to 3), or -1 when no picker is
     * open; it takes priority over colorPage and ballistic in init, render and onClose.
     */
    private int picker = -1;
    private final List<ColorSlider> sliders = new ArrayList<>();
    private Button power;
    private Button line;
    private Button trajectory;
    private Button automatic;
    private boolean ballistic;
    private boolean colorPage;
    /**
     * Picker state in the 0 to 1 range used by Mth.hsvToRgb; it persists between pages, so a grey
     * colour keeps the last hue.
     */
    private float hue, saturation, brightness;
    private final List<BallisticSlider> ballisticSliders = new ArrayList<>();

    public LaserScreen(LaserPackets.Data data) {
        super(Component.literal("激光瞄准器配置"));
        target = data.target();
        // Loads its own copy from the packet tag, separate from the instance that receive stores
        // on the block entity, so edits on this screen never touch that one directly.
        settings = LaserSettings.load(data.tag(), Minecraft.getInstance().level.registryAccess());
    }

    public static void receive(LaserPackets.Data data) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return;
        LaserSettings parsed = LaserSettings.load(data.tag(), minecraft.level.registryAccess());
        // A negative entity id means the target is a placed block addressed by position; otherwise
        // the position is a key into the contraption's stored blocks.
        if (data.target().entity() < 0) {
            if (minecraft.level.getBlockEntity(data.target().pos()) instanceof ReticleBlock.Entity reticle) {
                reticle.laser = parsed;
            }
        } else if (minecraft.level.getEntity(data.target().entity()) instanceof AbstractContraptionEntity carrier
                && carrier.getContraption() != null) {
            // Reticles on an assembled contraption keep their settings in the stored block NBT
            Contraption contraption = carrier.getContraption();
            StructureTemplate.StructureBlockInfo current =
                contraption.getBlocks().get(data.target().pos());
            if (current != null && current.state().is(DrateBex.RETICLE.get())) {
                // The stored NBT is copied before the laser tag is added, so the previous block
                // info's tag is not changed in place; when there is no NBT, a new tag holds only
                // the laser entry.
                CompoundTag tag = current.nbt() == null ? new CompoundTag() : current.nbt().copy();
                tag.put("laser", data.tag().copy());
                // The block info is rebuilt and put back under the same position, because only a
                // new StructureBlockInfo can carry the new tag.
                contraption.getBlocks().put(current.pos(), new StructureTemplate.StructureBlockInfo(
                    current.pos(), current.state(), tag));
            }
        }
        if (data.open()) {
            minecraft.setScreen(new LaserScreen(data));
        } else if (minecraft.screen instanceof LaserScreen open && open.target.equals(data.target())) {
            boolean layoutChanged = open.settings.mode != parsed.mode;
            open.settings = parsed;
            // A mode change alters only the layout of the aiming-parameter page (mode 0 shows two
            // sliders, the others show four plus the CBC toggle), so only that page is rebuilt;
            // the main page reads the mode each frame.
            if (layoutChanged && open.ballistic) open.rebuildWidgets();
        }
    }

    /**
     * The server is told what to change with an action code and an int value, and each sender
     * scales fractional values to an int first (for example tenths or percent).
     */
    private void send(int action, int value) {
        PacketDistributor.sendToServer(new LaserPackets.Action(target, action, value));
    }

    @Override
    protected void init() {
        // Centres the 310 by 260 panel horizontally; top is clamped at 0 so that in a short window
        // the header stays on screen and the bottom is cut off instead.
        left = (width - 310) / 2;
        top = Math.max(0, (height - 260) / 2);
        sliders.clear();
        // line and power exist only on the main page, and render touches them only when that page
        // is showing, so they are cleared here before the page is chosen.
        line = null;
        power = null;
        ballisticSliders.clear();
        if (colorPage && picker < 0) {
            initColorPicker();
            return;
        }
        if (picker >= 0) {
            // A 9 by 4 grid covering inventory indices 0 to 35 with a 27 px pitch; for example, i
            // = 10 gives column 1 and row 1, so x = left + 61 and y = top + 72. render draws the
            // item icons over these blank buttons.
            for (int i = 0; i < 36; i++) {
                int slot = i;
                addRenderableWidget(new CabinScreen.PanelButton(left + 34 + i % 9 * 27, top + 45 + i / 9 * 27,
                    25, 25, "", () -> choose(slot), () -> false));
            }
            addRenderableWidget(new CabinScreen.PanelButton(left + 15, top + 180, 85, 22, "清空",
                () -> choose(-1), () -> false));
            // Slot index 40 is sent for the offhand item and -1 for clearing, both through the
            // same choose call as the grid slots.
            addRenderableWidget(new CabinScreen.PanelButton(left + 113, top + 180, 85, 22, "副手物品",
                () -> choose(40), () -> false));
            addRenderableWidget(new CabinScreen.PanelButton(left + 211, top + 180, 85, 22, "返回",
                () -> { picker = -1; rebuildWidgets(); }, () -> false));
            return;
        }
        addRenderableWidget(new CabinScreen.PanelButton(left + 218, top + 7, 80, 20,
            ballistic ? "返回主页" : "瞄准参数", () -> { ballistic = !ballistic; rebuildWidgets(); }, () -> false));
        // In mode 0 the aiming page offers only the simple reticle distance and the marker size,
        // because the ballistic parameters are not used there.
        if (ballistic && settings.mode == 0) {
            addRenderableWidget(new SimpleDistanceSlider(left + 15, top + 60));
            addRenderableWidget(new MarkerSizeSlider(left + 15, top + 93));
            return;
        }
        if (ballistic) {
            automatic = addRenderableWidget(new CabinScreen.PanelButton(left + 15, top + 43, 280, 22, "自动读取CBC",
                () -> {
                    settings.automatic = !settings.automatic;
                    // The flag flips locally right away and the page is rebuilt, so sliders 0 and
                    // 1 turn inactive while automatic reading is on; the server is told the new
                    // state as 1 or 0.
                    send(12, settings.automatic ? 1 : 0);
                    rebuildWidgets();
                }, () -> settings.automatic));
            for (int i = 0; i < 4; i++) {
                BallisticSlider slider = new BallisticSlider(i, left + 15 + i % 2 * 145, top + 74 + i / 2 * 29);
                // Muzzle speed and gravity (indices 0 and 1) are locked while automatic reading is
                // on, because their values then come from the CBC data; duration and offset stay
                // editable.
                slider.active = !settings.automatic || i >= 2;
                ballisticSliders.add(slider);
                addRenderableWidget(slider);
            }
            addRenderableWidget(new MarkerSizeSlider(left + 15, top + 134));
            return;
        }
        power = addRenderableWidget(new CabinScreen.PanelButton(left + 15, top + 43, 136, 22, "瞄准器总开关",
            () -> send(1, 0), () -> settings.power));
        line = addRenderableWidget(new CabinScreen.PanelButton(left + 160, top + 43, 136, 22, "显示激光直线",
            () -> send(settings.trajectory ? 13 : 2, (settings.trajectory ? settings.trajectoryLine : settings.line) ? 0 : 1),
            () -> settings.trajectory ? settings.trajectoryLine : settings.line));
        trajectory = addRenderableWidget(new CabinScreen.PanelButton(left + 15, top + 70, 280, 22,
            "瞄准模式", () -> { settings.setMode((settings.mode + 1) % 3); send(16, settings.mode); },
            () -> settings.trajectory));
        addRenderableWidget(new CabinScreen.PanelButton(left + 15, top + 119, 280, 36,
            "选择瞄准颜色", () -> { colorPage = true; readHsv(); rebuildWidgets(); }, () -> false));
        // Two columns by two rows: sides 0 and 1 sit on the row labelled as the wireless redstone
        // switch, and sides 2 and 3 on the row labelled as mode switching; even sides are A and
        // odd sides are B.
        for (int i = 0; i < 4; i++) {
            addRenderableWidget(new FrequencySlot(left + 241 + i % 2 * 29, top + 183 + i / 2 * 30, i));
        }
    }

    private void choose(int slot) {
        // Maps the slot being edited to its action: picker 0 or 1 sends 5 or 6, and picker 2 or 3
        // sends 14 or 15, which avoids codes 12 and 13 used by the other toggles.
        send(picker < 2 ? 5 + picker : 12 + picker, slot);
        picker = -1;
        rebuildWidgets();
    }

    /**
     * Each slot shows the item bound to it, or an A/B letter in its colour when the slot is empty;
     * clicking it opens the inventory picker for that side.
     */
    private final class FrequencySlot extends Button {
        final int side;
        FrequencySlot(int x, int y, int side) {
            super(x, y, 23, 23, Component.literal(side % 2 == 0 ? "A" : "B"),
                button -> { picker = side; rebuildWidgets(); }, DEFAULT_NARRATION);
            this.side = side;
        }

        @Override
        public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            int color = side % 2 == 0 ? 0xFFE76D7F : 0xFF66B7FF;
            guiGraphics.fill(getX(), getY(), getX() + 23, getY() + 23, 0xFF101D2C);
            guiGraphics.renderOutline(getX(), getY(), 23, 23, color);
            ItemStack stack = switch (side) {
                case 0 -> settings.first;
                case 1 -> settings.second;
                case 2 -> settings.modeFirst;
                default -> settings.modeSecond;
            };
            if (stack.isEmpty()) {
                guiGraphics.drawCenteredString(font, getMessage(), getX() + 11, getY() + 7, color);
            } else {
                guiGraphics.renderItem(stack, getX() + 3, getY() + 3);
            }
        }
    }

    // Converts the current RGB colour into the picker's hue, saturation and brightness
    private void readHsv() {
        // Each channel is scaled to 0 to 1. For example, 0xFF8000 gives red 1, green 0.502 and
        // blue 0, so brightness is 1, saturation is 1 and hue is 0.502 / 6 ≈ 0.084.
        float red = (settings.color >> 16 & 255) / 255F;
        float green = (settings.color >> 8 & 255) / 255F;
        float blue = (settings.color & 255) / 255F;
        float max = Math.max(red, Math.max(green, blue));
        float delta = max - Math.min(red, Math.min(green, blue));
        brightness = max;
        saturation = max == 0 ? 0 : delta / max;
        if (delta > 0) {
            // Standard sector formula: the channel that is the maximum picks a sixth of the wheel,
            // and the +6 wraps a negative red-sector result into the range. When delta is 0 (a
            // pure grey) the hue is left unchanged.
            hue = (max == red ? (green - blue) / delta + (green < blue ? 6 : 0)
                : max == green ? (blue - red) / delta + 2
                : (red - green) / delta + 4) / 6F;
        }
    }

    private int hsv(float hue, float saturation, float value) {
        // The alpha byte is masked off so the value matches the 24-bit RGB format of
        // settings.color; callers add 0xFF000000 again when they fill.
        return Mth.hsvToRgb(hue, saturation, value) & 0xFFFFFF;
    }

    private void setPickerColor() {
        // Every edit from the HSV picker ends here, so the stored colour and the server stay in
        // line with the picker state.
        settings.color = hsv(hue, saturation, brightness);
        send(3, settings.color);
    }

    private void initColorPicker() {
        addRenderableWidget(new ColorArea(left + 15, top + 48, 190, 130, false));
        addRenderableWidget(new HueSlider(left + 216, top + 48));
        final int[] presets = { 0xFF922E, 0xFF5034, 0xFFD15B, 0x55DDE0, 0xA4CCFF, 0xDDDDE5 };
        for (int i = 0; i < presets.length; i++) {
            int color = presets[i];
            // Clicking a preset also calls readHsv, so the saturation and brightness marker and
            // the hue marker jump to match the preset.
            addRenderableWidget(new Button(left + 15 + i * 37, top + 192, 30, 20, Component.empty(), button -> {
                settings.color = color;
                readHsv();
                send(3, color);
            }, supplier -> supplier.get()) {
                @Override
                public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
                    graphics.fill(getX(), getY(), getX() + 30, getY() + 20, 0xFF000000 | color);
                    graphics.renderOutline(getX(), getY(), 30, 20, isHovered ? 0xFFFFFFFF : 0xFF718195);
                }
            });
        }
        addRenderableWidget(new CabinScreen.PanelButton(left + 218, top + 7, 80, 20,
            "返回主页", () -> { colorPage = false; rebuildWidgets(); }, () -> false));
    }

    private void renderColorPicker(GuiGraphics graphics) {
        graphics.drawString(font, "色彩 / 拖动选色", left + 15, top + 36, 0xC5D3E2, false);
        graphics.drawString(font, String.format("#%06X", settings.color),
            left + 243, top + 50, 0xD8EEF6, false);
        graphics.fill(left + 242, top + 68, left + 295, top + 121, 0xFF000000 | settings.color);
        graphics.drawString(font, "预览", left + 254, top + 131, 0x94A7BD, false);
        int beam = 0xFF000000 | settings.color;
        graphics.fill(left + 252, top + 146, left + 285, top + 149, beam);
        graphics.renderOutline(left + 262, top + 139, 15, 17, beam);
        graphics.drawString(font, "预设颜色", left + 15, top + 181, 0x94A7BD, false);
        graphics.drawString(font, "横向：饱和度    纵向：明暗", left + 15, top + 230, 0x94A7BD, false);
    }

    private final class ColorArea extends Button {
        final boolean hueBar;
        ColorArea(int x, int y, int width, int height, boolean hueBar) {
            super(x, y, width, height, Component.literal(hueBar ? "色相" : "饱和度与明暗"),
                button -> {}, DEFAULT_NARRATION);
            this.hueBar = hueBar;
        }

        private void pick(double mouseX, double mouseY) {
            // Dividing by size - 1 maps the last pixel to exactly 1, and clamping keeps drags
            // outside the box at the edge values; for example, on the 190 px area a click 189 px
            // in gives saturation 1.
            float x = (float) Math.clamp((mouseX - getX()) / (getWidth() - 1.0), 0, 1);
            float y = (float) Math.clamp((mouseY - getY()) / (getHeight() - 1.0), 0, 1);
            // The hue is capped just below 1, the same cap used everywhere this class turns a
            // position into a hue.
            if (hueBar) hue = Math.min(0.99999F, y);
            else {
                saturation = x;
                // The vertical axis is inverted, so the top row is full brightness and the bottom
                // row is black.
                brightness = 1 - y;
            }
            setPickerColor();
        }

        @Override
        public void onClick(double mouseX, double mouseY) {
            pick(mouseX, mouseY);
        }

        @Override
        protected void onDrag(double mouseX, double mouseY, double deltaX, double deltaY) {
            pick(mouseX, mouseY);
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // The gradient is filled in 2 by 2 px cells to keep the number of fills down, which
            // gives 95 by 65 cells on the 190 by 130 area; Math.min clips the last cell at odd
            // sizes.
            for (int y = 0; y < getHeight(); y += 2) {
                for (int x = 0; x < getWidth(); x += 2) {
                    int color = hueBar
                        ? hsv(Math.min(0.99999F, y / (float) (getHeight() - 1)), 1, 1)
                        : hsv(hue, x / (float) (getWidth() - 1), 1 - y / (float) (getHeight() - 1));
                    graphics.fill(getX() + x, getY() + y,
                        getX() + Math.min(x + 2, getWidth()), getY() + Math.min(y + 2, getHeight()),
                        0xFF000000 | color);
                }
            }
            graphics.renderOutline(getX() - 1, getY() - 1, getWidth() + 2, getHeight() + 2, 0xFF718195);
            // The marker uses the same size - 1 scaling as pick, so a clicked pixel and the drawn
            // marker line up.
            int markerY = getY() + Math.round((hueBar ? hue : 1 - brightness) * (getHeight() - 1));
            if (hueBar) {
                graphics.renderOutline(getX() - 2, markerY - 2, getWidth() + 4, 5, 0xFFFFFFFF);
            } else {
                int markerX = getX() + Math.round(saturation * (getWidth() - 1));
                // A black ring drawn outside a white one keeps the marker visible on both light
                // and dark parts of the gradient.
                graphics.renderOutline(markerX - 3, markerY - 3, 7, 7, 0xFF000000);
                graphics.renderOutline(markerX - 2, markerY - 2, 5, 5, 0xFFFFFFFF);
            }
        }
    }

    private final class HueSlider extends NumericSlider {
        HueSlider(int x, int y) {
            super(x, y, 18, 130, Component.literal("色相"), hue);
        }

        @Override
        protected double numericMin() {
            return 0;
        }

        @Override
        protected double numericMax() {
            return 360;
        }

        @Override
        protected int inputWidth() {
            return 80;
        }

        @Override
        protected int inputHeight() {
            return 20;
        }

        @Override
        protected boolean numericEntryAt(double mouseX, double mouseY) {
            // Only the bottom 18 px strip, drawn by renderNumberButton, counts as the numeric
            // entry area; clicks above it pick a hue.
            return mouseY >= getY() + height - 18;
        }

        @Override
        protected void updateMessage() {
        }

        @Override
        protected void applyValue() {
            // The hue and the slider value share the 0 to 1 scale, so the value is used directly.
            hue = Math.min(0.99999F, (float) value);
            setPickerColor();
        }

        private void pick(double mouseY) {
            // Same size - 1 scaling as ColorArea, so this bar and a hue bar drawn in the area
            // would agree on each pixel's hue.
            value = Math.clamp((mouseY - getY()) / (height - 1.0), 0, 1);
            applyValue();
        }

        @Override
        public void onClick(double mouseX, double mouseY) {
            pick(mouseY);
        }

        @Override
        protected void onDrag(double mouseX, double mouseY, double deltaX, double deltaY) {
            pick(mouseY);
        }

        @Override
        protected void renderNumberButton(GuiGraphics graphics) {
            graphics.fill(getX(), getY() + height - 18, getX() + width, getY() + height, 0xE0193044);
            graphics.drawCenteredString(font, "#", getX() + width / 2, getY() + height - 13, 0xC6EFE9);
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // When renderInput reports that it has drawn, the gradient is skipped for that frame.
            if (renderInput(graphics, mouseX, mouseY, partialTick)) return;
            // Re-read from hue each frame, so the slider follows changes made by presets or by the
            // saturation and brightness area.
            value = hue;
            for (int y = 0; y < height; y += 2) {
                graphics.fill(getX(), getY() + y, getX() + width, getY() + Math.min(height, y + 2),
                    0xFF000000 | hsv(Math.min(0.99999F, y / (float) (height - 1)), 1, 1));
            }
            graphics.renderOutline(getX() - 1, getY() - 1, width + 2, height + 2, 0xFF718195);
            int markerY = getY() + Math.round(hue * (height - 1));
            graphics.renderOutline(getX() - 2, markerY - 2, width + 4, 5, 0xFFFFFFFF);
            renderNumberButton(graphics);
        }
    }

    private final class ColorSlider extends NumericSlider {
        final int channel;
        @Override protected double numericMin() { return 0; }
        @Override protected double numericMax() { return 255; }

        ColorSlider(int channel, int x, int y, int width) {
            // Channel 0, 1 or 2 reads bits 16, 8 or 0 of the colour, that is red, green or blue;
            // the shift binds after the subtraction and before the mask.
            super(x, y, width, 21, Component.empty(),
                (settings.color >> 16 - channel * 8 & 255) / 255.0);
            this.channel = channel;
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal(new String[] { "红色", "绿色", "蓝色" }[channel] + " / "
                + Math.round(value * 255)));
        }

        @Override
        protected void applyValue() {
            int shift = 16 - channel * 8;
            // Clears the channel's byte and ORs in the new one. For example, channel 1 at value
            // 0.5 rounds 127.5 to 128 and writes 0x80 into bits 8 to 15.
            settings.color = settings.color & ~(0xFF << shift) | (int) Math.round(value * 255) << shift;
            send(3, settings.color);
        }

        void sync() {
            if (!isFocused()) {
                // Skipped while focused, so a value the user is dragging or typing is not
                // overwritten by the server state.
                value = (settings.color >> 16 - channel * 8 & 255) / 255.0;
                updateMessage();
            }
        }
    }

    private final class MarkerSizeSlider extends NumericSlider {
        @Override protected double numericMin() { return 25; }
        @Override protected double numericMax() { return 500; }

        MarkerSizeSlider(int x, int y) {
            // The value maps linearly to scale 0.25 to 5.0, so a scale of 1.0 starts the slider at
            // 0.75 / 4.75 ≈ 0.158.
            super(x, y, 280, 22, Component.empty(), (settings.markerScale - 0.25) / 4.75);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal("准心大小（全部模式）："
                + Math.round((0.25 + value * 4.75) * 100) + "%"));
        }

        @Override
        protected void applyValue() {
            // Rounded to whole percent both locally and on the wire. For example, value 0.5 gives
            // 2.625, which becomes 263 %, so the scale is 2.63 and 263 is sent.
            settings.markerScale = Math.round((0.25 + value * 4.75) * 100) / 100.0;
            send(18, (int) Math.round(settings.markerScale * 100));
        }
    }

    private final class SimpleDistanceSlider extends NumericSlider {
        @Override protected double numericMin() { return 1; }
        @Override protected double numericMax() { return 100; }
        @Override protected double numericStep() { return 0.1; }

        SimpleDistanceSlider(int x, int y) {
            // The value maps to 1 to 100 blocks; the stored distance is converted back to that
            // fraction.
            super(x, y, 280, 22, Component.empty(), (settings.simpleDistance - 1) / 99.0);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal(String.format(Locale.ROOT, "简易准心距离：%.1f 格",
                1 + value * 99)));
        }

        @Override
        protected void applyValue() {
            // Kept to tenths of a block and sent in tenths. For example, value 0.25 gives 25.75,
            // which becomes 25.8, so 258 is sent.
            settings.simpleDistance = Math.round((1 + value * 99) * 10) / 10.0;
            send(17, (int) Math.round(settings.simpleDistance * 10));
        }
    }

    private final class BallisticSlider extends NumericSlider {
        final int parameter;
        /**
         * Ranges by index: 0 is muzzle speed, 1 gravity, 2 prediction duration and 3 muzzle
         * offset, and the label and unit arrays use the same order.
         */
        static final double[] MIN = { 1, 0, 1, 0 };
        static final double[] MAX = { 400, 80, 120, 32 };

        @Override protected double numericMin() { return MIN[parameter]; }
        @Override protected double numericMax() { return MAX[parameter]; }
        @Override protected double numericStep() { return 0.1; }

        BallisticSlider(int parameter, int x, int y) {
            // Starts at 0 and is then set by sync, because the value depends on parameter, which
            // is assigned only after the super call.
            super(x, y, 135, 22, Component.empty(), 0);
            this.parameter = parameter;
            sync();
        }

        double current() {
            CannonBallistics automatic = CannonBallistics.load(settings.automaticData);
            // While automatic reading is on and the CBC data is ready, speed and gravity show the
            // values that were read; otherwise, and always for indices 2 and 3, the manual
            // settings are used.
            if (settings.automatic && automatic.ready() && parameter < 2) {
                return parameter == 0 ? automatic.speed() : automatic.gravity();
            }
            return switch (parameter) {
                case 0 -> settings.muzzleSpeed;
                case 1 -> settings.gravity;
                case 2 -> settings.duration;
                default -> settings.muzzleOffset;
            };
        }

        @Override
        protected void updateMessage() {
            double actual = MIN[parameter] + value * (MAX[parameter] - MIN[parameter]);
            setMessage(Component.literal(String.format(Locale.ROOT, "%s：%.1f %s",
                new String[] { "初速", "重力", "预测时长", "炮口前移" }[parameter], actual,
                new String[] { "格/秒", "格/秒²", "秒", "格" }[parameter])));
        }

        @Override
        protected void applyValue() {
            double actual = Math.round((MIN[parameter]
                + value * (MAX[parameter] - MIN[parameter])) * 10) / 10.0;
            switch (parameter) {
                case 0 -> settings.muzzleSpeed = actual;
                case 1 -> settings.gravity = actual;
                case 2 -> settings.duration = actual;
                default -> settings.muzzleOffset = actual;
            }
            send(8 + parameter, (int) Math.round(actual * 10));
        }

        void sync() {
            if (!isFocused()) {
                // Clamped, because values that were read or stored can fall outside the slider's
                // range; the slider then sits at the nearest end.
                value = Math.clamp((current() - MIN[parameter]) / (MAX[parameter] - MIN[parameter]), 0, 1);
                updateMessage();
            }
        }
    }

    @Override
    public void tick() {
        // The screen closes once there is no level or player, since render and the picker need the
        // player's inventory.
        if (minecraft.level == null || minecraft.player == null) { onClose(); return; }
        // No resync while the picker is open, since it shows no sliders.
        if (picker >= 0) return;
        sliders.forEach(ColorSlider::sync);
        ballisticSliders.forEach(BallisticSlider::sync);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xA0080E17);
        // Draws the dim backdrop and panel first, so the page text drawn next and the widgets
        // drawn later sit on top.
        graphics.fill(left, top, left + 310, top + 260, 0xFA0B1422);
        graphics.renderOutline(left, top, 310, 260, 0xFF354760);
        graphics.fill(left, top, left + 3, top + 25, 0xFF79E9DE);
        graphics.drawString(font, "OMNI / 激光瞄准器", left + 12, top + 11, 0xD8EEF6, false);
        graphics.drawString(font, picker >= 0 ? "频率 " + (picker % 2 == 0 ? "A" : "B") : "",
            left + 257, top + 12, 0x8997BB, false);
        graphics.fill(left + 10, top + 31, left + 300, top + 32, 0xFF293A50);
        // The automatic button exists only on the aiming page outside mode 0, which is exactly
        // what this condition checks before its label is set.
        if (picker < 0 && !colorPage && ballistic && settings.mode != 0) {
            automatic.setMessage(Component.literal(settings.automatic ? "自动读取CBC：开启" : "自动读取CBC：关闭（手动参数）"));
            CannonBallistics automatic = CannonBallistics.load(settings.automaticData);
            // An empty status while automatic reading is on is shown as waiting for the CBC
            // loading data.
            String status = settings.automatic
                ? (automatic.status().isEmpty() ? "等待CBC装填信息" : automatic.status())
                : "使用手动初速和重力";
            graphics.drawString(font, status, left + 15, top + 168, 0xE3AC70, false);
            if (settings.automatic && automatic.ready()) {
                graphics.drawString(font, String.format(Locale.ROOT, "初速 %.1f格/秒  重力 %.1f格/秒²",
                    automatic.speed(), automatic.gravity()), left + 15, top + 184, 0xC5D3E2, false);
            }
            graphics.drawString(font, "十字表示地形命中点 · 不计算阻力和载具速度",
                left + 15, top + 244, 0x8BA4BC, false);
        }
        if (picker < 0 && !colorPage && !ballistic) {
            power.setMessage(Component.literal(settings.power ? "瞄准器总开关：开" : "瞄准器总开关：关"));
            trajectory.setMessage(Component.literal(new String[] {
                "模式：简易准心", "模式：激光直瞄", "模式：预测弹道" }[settings.mode]));
            // In mode 0 there is no beam or curve to show, so the line toggle is disabled.
            line.active = settings.mode != 0;
            line.setMessage(Component.literal((settings.trajectory ? settings.trajectoryLine : settings.line)
                ? (settings.trajectory ? "预测曲线：显示" : "激光直线：显示") : "仅显示末端准心"));
            graphics.drawString(font, "无线红石开关", left + 15, top + 190, 0x94A7BD, false);
            graphics.drawString(font, "切换瞄准模式", left + 15, top + 220, 0x94A7BD, false);
            graphics.fill(left + 16, top + 97, left + 30, top + 107, 0xFF000000 | settings.color);
            graphics.drawString(font, String.format("激光颜色  #%06X", settings.color),
                left + 37, top + 98, 0xC5D3E2, false);
        }
        if (picker < 0 && !colorPage && ballistic && settings.mode == 0) {
            graphics.drawString(font, "准心跟随朝向；火炮组装时从炮口投影",
                left + 15, top + 130, 0x8BA4BC, false);
        }
        if (colorPage && picker < 0) renderColorPicker(graphics);
        // Widgets are drawn directly instead of through super.render, so the panel background
        // above is not covered by Screen's own background.
        for (var renderable : renderables) renderable.render(graphics, mouseX, mouseY, partialTick);
        // Item icons are drawn after the widgets, 4 px inside each 25 px button, so they appear on
        // top of the blank picker buttons; the tooltip hit box is the 20 px icon area.
        if (picker >= 0) for (int i = 0; i < 36; i++) {
            int x = left + 38 + i % 9 * 27;
            int y = top + 49 + i / 9 * 27;
            ItemStack stack = minecraft.player.getInventory().getItem(i);
            if (!stack.isEmpty()) {
                graphics.renderItem(stack, x, y);
                if (mouseX >= x && mouseX < x + 20 && mouseY >= y && mouseY < y + 20) {
                    graphics.renderTooltip(font, stack, mouseX, mouseY);
                }
            }
        }
    }

    @Override
    public void onClose() {
        // Closing backs out one level at a time: first the picker, then the colour page; only the
        // other pages close the screen.
        if (picker >= 0) { picker = -1; rebuildWidgets(); }
        else if (colorPage) { colorPage = false; rebuildWidgets(); }
        else super.onClose();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While a numeric slider is taking typed input, every key goes to it, so keys such as
        // Escape do not reach the screen's own handling and close it.
        if (getFocused() instanceof NumericSlider slider && slider.isEditing()) {
            return slider.keyPressed(keyCode, scanCode, modifiers);
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running behind the screen in single player.
        return false;
    }
}
