/*
 * Client screen for editing the settings of a cabin or a worn helmet, on up to three tabbed pages.
 * The static receive method is the entry point for every incoming CabinPackets.Data: it hands
 * special packets to other client handlers, and it opens or refreshes this screen. Buttons and
 * sliders report changes through send as an (op, value) pair. tick pulls newer settings from the
 * local block entity by revision and re-syncs sliders the user is not touching. init builds only
 * the current page's widgets, and render rewrites their labels from settings on every frame.
 */
package dev.dratebex.client;

import dev.dratebex.CabinEntity;
import dev.dratebex.CabinPackets;
import dev.dratebex.CabinSettings;
import dev.dratebex.DisplayHelmet;
import dev.dratebex.PanelStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/** 座舱 / 头盔配置界面：座舱、雷达、无线三页，头盔只显示第一页。 */
public final class CabinScreen extends Screen {
    /**
     * Block position that identifies the cabin. It goes into every outgoing action, decides which
     * open screen an incoming packet may refresh, and is where tick looks up the block entity.
     */
    private final BlockPos anchor;
    /**
     * When true, only the first tab exists, sends go through HelmetView instead of a server
     * packet, and tick closes the screen once no helmet is worn.
     */
    private final boolean helmet;
    /**
     * Replaced as a whole by update and tick. Button suppliers and render read it lazily, so they
     * always show the latest object without rebuilding widgets.
     */
    private CabinSettings settings;
    private int members;

    private int left;
    private int top;
    /**
     * Index of the visible tab, 0 to 2. It survives rebuildWidgets, so init knows which page to
     * build.
     */
    private int page;
    /**
     * Revision of the settings last applied. tick only takes block entity settings whose revision
     * is strictly greater, so a packet and a local copy at the same revision never fight.
     */
    private long revision;
    /**
     * Kept apart from the renderables so tick can re-sync them. It is cleared in init because
     * every rebuild creates new sliders.
     */
    private final List<SettingSlider> sliders = new ArrayList<>();
    /**
     * Each of these buttons exists only on one page and is null elsewhere. render only
     * dereferences the ones belonging to the current page.
     */
    private Button power;
    private Button wireless;
    private Button mouseToggle;
    private Button mouseRadio;
    private Button hudToggle;
    private Button arrowToggle;

    /**
     * update needs the client level for registry access, which receive has already checked before
     * any screen is built.
     */
    public CabinScreen(CabinPackets.Data data) {
        super(Component.literal(data.tag().getBoolean("helmet") ? "\u5168\u5468\u5929\u5934\u76d4\u914d\u7f6e" : "\u5168\u5468\u5929\u5ea7\u8231\u914d\u7f6e"));
        this.anchor = data.pos();
        this.helmet = data.tag().getBoolean("helmet");
        update(data);
    }

    /**
     * Checks run in a fixed order and most matching branches return. The helmet branch does not
     * return, so a helmet packet can still go on to the radar, emergency, tool or cabin handling
     * below. When open() is false nothing new is opened; only an already open matching screen is
     * refreshed.
     */
    public static void receive(CabinPackets.Data data) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        if (data.tag().getBoolean("readerNaming")) {
            mc.setScreen(new InstrumentScreen.Naming(data));
            return;
        }
        if (data.tag().getBoolean("instruments")) {
            InstrumentPanels.receive(data);
            return;
        }
        if (data.tag().getBoolean("helmet")) HelmetView.receive(data);
        if (data.tag().getBoolean("radarStatus")) {
            RadarWarningAudio.receive(data);
            RadarOverlay.receive(data);
            return;
        }
        if (data.tag().getBoolean("emergency")) { DisplayRenderer.fault(data); return; }
        if (data.tag().getBoolean("tool")) {
            if (data.open()) mc.setScreen(new HighlightScreen(data));
            else if (mc.screen instanceof HighlightScreen s) s.update(data);
            return;
        }
        // While a frequency picker is on top, its parent cabin screen is updated without checking
        // the position. Otherwise only a cabin screen with the same anchor accepts the packet.
        if (data.open()) mc.setScreen(new CabinScreen(data));
        else if (mc.screen instanceof FrequencyPickerScreen picker) picker.parent.update(data);
        else if (mc.screen instanceof CabinScreen s && s.anchor.equals(data.pos())) s.update(data);
    }

    /**
     * The revision is taken from the decoded settings, so block entity data no newer than this
     * packet is ignored by tick.
     */
    private void update(CabinPackets.Data data) {
        settings = CabinSettings.load(data.tag(), Minecraft.getInstance().level.registryAccess());
        members = data.tag().getInt("members");
        revision = settings.revision;
    }

    /**
     * Every widget action funnels through here. Ops are numeric codes shared with the receiving
     * side.
     */
    private void send(int op, int value) {
        if (helmet) HelmetView.send(op, value);
        else PacketDistributor.sendToServer(new CabinPackets.Action(anchor, op, value));
    }

    @Override
    protected void init() {
        // init runs again on every tab switch or resize. Clearing here stops old sliders and
        // buttons from a previous page from being synced or relabelled.
        sliders.clear();
        arrowToggle = hudToggle = mouseRadio = mouseToggle = wireless = power = null;
        // Centres the 310×254 panel. top is clamped to 0 so the header stays on screen in short
        // windows. For example, a width of 854 gives left = 272.
        left = (width - 310) / 2;
        top = Math.max(0, (height - 254) / 2);
        String[] names = { "\u5ea7\u8231", "\u96f7\u8fbe", "\u65e0\u7ebf" };
        // Tabs are 94 wide and spaced 98 apart. A helmet screen gets only the first tab.
        for (int i = 0; i < (helmet ? 1 : 3); i++) {
            // Per-iteration copy so each lambda captures its own index. Clicking stores it and
            // rebuilds, which reruns init with the new page.
            int page = i;
            addRenderableWidget(new PanelButton(left + 10 + i * 98, top + 32, 94, 18, names[i], () -> {
                this.page = page;
                rebuildWidgets();
            }, () -> this.page == page));
        }

        if (page == 0) {
            // The power and HUD buttons send a value of 0 and leave the flip to the receiver. The
            // wireless and pulse buttons instead send the explicit opposite of the current flag.
            power = addRenderableWidget(new PanelButton(left + 205, top + 63, 90, 20, "", () -> send(1, 0), () -> settings.power));
            hudToggle = addRenderableWidget(new PanelButton(left + 15, top + 91, 280, 20, "", () -> send(31, 0),
                    () -> settings.hudEnabled));
            // HUD scale slider, op 13, integer range 50 to 2000.
            addSlider(13, "HUD \u7403\u5927\u5c0f", 50, 2000, left + 15, top + 119, 280);
        } else if (page == 2) {
            // Slot indices select which settings stack is shown: 4/5 are the door pair here, 0/1
            // the power pair below, and 2/3 the mouse pair on the radar page.
            frequency(4, left + 243, top + 91);
            frequency(5, left + 272, top + 91);
            // Op 33 stores whole units from 0 to 60 but is displayed divided by 20, so 60 reads as
            // 3.00 with a seconds unit.
            addSlider(33, "\u5f00\u5173\u95e8\u5ef6\u8fdf", 0, 60, left + 15, top + 123, 280);
            wireless = addRenderableWidget(new PanelButton(left + 151, top + 159, 86, 20, "",
                    () -> send(6, settings.wireless ? 0 : 1), () -> settings.wireless));
            frequency(0, left + 243, top + 158);
            frequency(1, left + 272, top + 158);
        } else {
            // Reached for page 1, the radar page.
            mouseToggle = addRenderableWidget(new PanelButton(left + 15, top + 91, 280, 22, "",
                    () -> send(23, 0), () -> settings.mouseLock));
            arrowToggle = addRenderableWidget(new PanelButton(left + 15, top + 155, 280, 22, "",
                    () -> send(32, 0), () -> settings.radarArrows));
            mouseRadio = addRenderableWidget(new PanelButton(left + 151, top + 124, 86, 20, "",
                    () -> send(24, settings.mouseWireless ? 0 : 1), () -> settings.mouseWireless));
            frequency(2, left + 243, top + 123);
            frequency(3, left + 272, top + 123);
        }
    }

    private void frequency(int side, int x, int y) {
        addRenderableWidget(new FrequencySlot(x, y, side));
    }

    /** 频率槽位：点击打开频率物品选择界面。 */
    private final class FrequencySlot extends Button {
        final int side;

        FrequencySlot(int x, int y, int side) {
            super(x, y, 23, 23, Component.literal(side % 2 == 0 ? "A" : "B"),
                    b -> minecraft.setScreen(new FrequencyPickerScreen(CabinScreen.this, anchor, side)),
                    DEFAULT_NARRATION);
            this.side = side;
        }

        @Override
        public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            // Even indices use the red accent and label A, odd ones the blue accent and label B.
            int accent = side % 2 == 0 ? 0xFFE76D7F : 0xFF66B7FF;
            int x = getX(), y = getY();
            g.fill(x, y, x + 23, y + 23, isHoveredOrFocused() ? 0xFF273E50 : 0xFF101D2C);
            g.renderOutline(x, y, 23, 23, accent);
            // Index 5, and any other unmatched value, falls to the default case and shows
            // doorSecond.
            ItemStack stack = switch (side) {
                case 0 -> settings.first;
                case 1 -> settings.second;
                case 2 -> settings.mouseFirst;
                case 3 -> settings.mouseSecond;
                case 4 -> settings.doorFirst;
                default -> settings.doorSecond;
            };
            // An empty stack shows the letter label; otherwise the item is drawn 3 pixels inside
            // the 23-pixel box.
            if (stack.isEmpty()) g.drawCenteredString(font, side % 2 == 0 ? "A" : "B", x + 11, y + 7, accent);
            else g.renderItem(stack, x + 3, y + 3);
        }
    }

    /** 按钮左侧色条与底色随开关状态变化。 */
    static class PanelButton extends Button {
        final BooleanSupplier selected;

        PanelButton(int x, int y, int w, int h, String message, Runnable action, BooleanSupplier selected) {
            super(x, y, w, h, Component.literal(message), b -> action.run(), DEFAULT_NARRATION);
            this.selected = selected;
        }

        @Override
        public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            int x = getX(), y = getY();
            boolean on = selected.getAsBoolean();
            g.fill(x, y, x + width, y + height, isHoveredOrFocused() ? 0xFF263B50 : (on ? 0xFF15353C : 0xFF121F30));
            g.fill(x, y, x + 2, y + height, on ? 0xFF7FE7DB : 0xFF45546C);
            g.fill(x + 2, y + height - 1, x + width, y + height, 0xFF34465A);
            // Centres 8-pixel-high text; a height of 20 gives an offset of 6.
            g.drawCenteredString(Minecraft.getInstance().font, getMessage(), x + width / 2,
                    y + (height - 8) / 2, on ? 0xD3FFF5 : 0xAFBDCF);
        }
    }

    /**
     * Current stored value for a slider op, used for a slider's starting position and for
     * re-syncing in tick. Ops it doesn't list read as 0.
     */
    private int current(int op) {
        return switch (op) {
            case 3 -> settings.opacity;
            case 12 -> settings.highlightOpacity;
            case 13 -> settings.hudScale;
            case 18 -> settings.seamOpacity;
            case 27 -> settings.hudBrightness;
            case 33 -> settings.doorDelay;
            default -> 0;
        };
    }

    /** 拖动只改变本地预览，松开后才发送给服务端。 */
    private void addSlider(int op, String name, int min, int max, int x, int y, int width) {
        SettingSlider slider = new SettingSlider(op, name, min, max, x, y, width);
        this.sliders.add(slider);
        addRenderableWidget(slider);
    }

    /**
     * value is the fraction of [min, max] and number() maps it back with rounding. For HUD scale,
     * 1025 gives value (1025-50)/1950 = 0.5, and number() gives 50 + round(0.5×1950) = 1025.
     */
    private final class SettingSlider extends NumericSlider {
        final int op;
        final int min, max;
        final String name;
        boolean dragging;

        /**
         * For op 33 the numeric bounds and step given to NumericSlider are in seconds: 0 to 3.0 in
         * steps of 0.05, which is one unit of 1/20.
         */
        @Override
        protected double numericMin() { return op == 33 ? min / 20.0 : min; }

        @Override
        protected double numericMax() { return op == 33 ? max / 20.0 : max; }

        @Override
        protected double numericStep() { return op == 33 ? 0.05 : 1.0; }

        SettingSlider(int op, String name, int min, int max, int x, int y, int width) {
            // The starting fraction is computed from the constructor arguments, because the fields
            // are not set yet when super runs.
            super(x, y, width, 20, Component.empty(), (current(op) - min) / (double) (max - min));
            this.op = op;
            this.name = name;
            this.min = min;
            this.max = max;
            updateMessage();
        }

        /**
         * Rounding snaps any drag position to the nearest whole unit inside [min, max].
         */
        int number() { return min + (int) Math.round(value * (max - min)); }

        void sync(int next) {
            value = (next - min) / (double) (max - min);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            // Op 33 shows seconds with two decimals. Other ops get a percent sign when op is 13 or
            // below, or 18 or 27, so HUD scale 1025 reads as 1025%.
            setMessage(Component.literal(name + "\uFF1A" + (op == 33
                    ? String.format(Locale.ROOT, "%.2f \u79D2", number() / 20.0)
                    : number() + (op > 13 && op != 18 && op != 27 ? "" : "%"))));
        }

        @Override
        public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            // When renderInput reports that it drew the input view, the normal track drawing is
            // skipped.
            if (renderInput(g, mouseX, mouseY, partialTick)) return;
            int x = getX(), y = getY();
            g.fill(x, y, x + width, y + height, 0xFF101F30);
            g.drawString(font, getMessage(), x + 6, y + 3, 0xC6DCE8, false);
            g.fill(x + 6, y + 16, x + width - 6, y + 18, 0xFF293C52);
            // The track is inset 6 pixels on each side. With a width of 280 and a value of 0.5,
            // the knob sits at x + 6 + 134.
            int fill = x + 6 + (int) ((width - 12) * value);
            g.fill(x + 6, y + 16, fill, y + 18, 0xFF76DDD4);
            g.fill(fill - 1, y + 14, fill + 2, y + 20, 0xFFD5FFF4);
            renderNumberButton(g);
        }

        /**
         * Value changes made while not dragging are sent immediately.
         */
        @Override
        protected void applyValue() {
            // 拖动时不发送；松开时由 onRelease 发送最终值。
            if (!dragging) send(op, number());
        }

        @Override
        public void onClick(double mouseX, double mouseY) {
            // dragging is set before super runs, so any value change caused by the click itself is
            // kept local until release.
            dragging = true;
            super.onClick(mouseX, mouseY);
        }

        @Override
        public void onRelease(double mouseX, double mouseY) {
            // A release while the numeric input is being edited does nothing.
            if (isEditing()) return;
            super.onRelease(mouseX, mouseY);
            dragging = false;
            // Exactly one send per completed drag, carrying the final rounded value.
            send(op, number());
        }
    }

    @Override
    public void tick() {
        // Closes once the world or player is gone, or, for a helmet, once it is no longer worn.
        if (minecraft.level == null || minecraft.player == null) { onClose(); return; }
        if (helmet && DisplayHelmet.worn(minecraft.player).isEmpty()) { onClose(); return; }
        // Helmet screens skip the local lookup. Cabin screens use the block entity at anchor if it
        // is a CabinEntity, else PanelStore.hostAt.
        CabinEntity cabin = helmet ? null : minecraft.level.getBlockEntity(anchor) instanceof CabinEntity c
                ? c : PanelStore.hostAt(minecraft.level, anchor);
        if (cabin != null && cabin.settings.revision > revision) {
            settings = cabin.settings.copy();
            revision = settings.revision;
        }
        // Sliders being dragged or typed into are skipped, so server echoes don't yank them away
        // from the user.
        for (SettingSlider slider : sliders) {
            if (!slider.dragging && !slider.isEditing()) slider.sync(current(slider.op));
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The backdrop and panel are drawn by hand and the widgets last, so widgets appear on top;
        // super.render is not called.
        g.fill(0, 0, width, height, 0xA0080E17);
        g.fill(left, top, left + 310, top + 254, 0xFA0B1422);
        g.renderOutline(left, top, 310, 254, 0xFF354760);
        g.fill(left, top, left + 3, top + 25, 0xFF79E9DE);
        g.drawString(font, helmet ? "OMNI / \u5168\u5468\u5929\u5934\u76d4" : "OMNI / \u5168\u5468\u5929\u5ea7\u8231",
                left + 12, top + 11, 0xD8EEF6, false);
        g.drawString(font, "SYS.25", left + 260, top + 12, 0x8997BB, false);
        g.fill(left + 10, top + 55, left + 300, top + 56, 0xFF293A50);

        if (page == 0) {
            g.drawString(font, "\u663E\u793A\u7CFB\u7EDF", left + 15, top + 69, 0xC5D3E2, false);
            // Button captions are rebuilt from settings on every frame, which is why they were
            // created with empty text.
            power.setMessage(Component.literal(settings.power ? "\u8FD0\u884C\u4E2D" : "\u5F85\u673A"));
            hudToggle.setMessage(Component.literal("HUD\uFF1A" + (settings.hudEnabled
                    ? "\u5F00\u542F" : "\u5173\u95ED")));
            if (helmet) {
                g.drawString(font, "N 开关 · 空手 Shift＋右键打开配置", left + 15, top + 213, 0x94A7BD, false);
            }
        } else if (page == 1) {
            // A null radarLink counts as unlinked and switches the indicator colour.
            boolean linked = settings.radarLink != null;
            g.fill(left + 15, top + 69, left + 20, top + 74, linked ? 0xFF7FE7DB : 0xFFFFBC70);
            g.drawString(font, linked ? "\u6570\u636E\u94FE\u63A5\u5668\u5DF2\u7ED1\u5B9A"
                    : "\u672A\u7ED1\u5B9A\u6570\u636E\u94FE\u63A5\u5668", left + 28, top + 68, 0xC5D3E2, false);
            mouseToggle.setMessage(Component.literal("\u9F20\u6807\u9501\u5B9A\u76EE\u6807    "
                    + (settings.mouseLock ? "\u5F00\u542F" : "\u5173\u95ED")));
            mouseRadio.setMessage(Component.literal(settings.mouseWireless ? "\u8109\u51B2 · 开" : "\u8109\u51B2 · 关"));
            g.drawString(font, "\u65E0\u7EBF\u5207\u6362", left + 15, top + 130, 0x94A7BD, false);
            arrowToggle.setMessage(Component.literal("目标提示环：" + (settings.radarArrows ? "开启" : "关闭")));
            g.drawString(font, "空手右键显示器或舱门，选择已探测目标", left + 15, top + 191, 0x9CACBE, false);
            g.drawString(font, "拆除数据链接器即可解除绑定", left + 15, top + 210, 0x9CACBE, false);
        } else if (page == 2) {
            g.drawString(font, "\u65E0\u7EBF\u5F00\u5173\u95E8", left + 15, top + 98, 0x94A7BD, false);
            wireless.setMessage(Component.literal(settings.wireless ? "\u8109\u51B2 · 开" : "\u8109\u51B2 · 关"));
            g.drawString(font, "\u65E0\u7EBF\u7535\u6E90", left + 15, top + 165, 0x94A7BD, false);
        }

        g.fill(left + 10, top + 235, left + 300, top + 236, 0xFF293A50);
        g.drawString(font, "ESC  \u8FD4\u56DE", left + 243, top + 243, 0x8CA3B5, false);

        for (Renderable renderable : renderables) renderable.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // While a slider's numeric input is being edited, keys go only to it, so keys such as
        // Escape do not reach the screen.
        if (getFocused() instanceof NumericSlider slider && slider.isEditing()) {
            return slider.keyPressed(key, scan, modifiers);
        }
        return super.keyPressed(key, scan, modifiers);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
