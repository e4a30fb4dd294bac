/*
 * Client settings screen that edits render filter values held by the server, across three pages of
 * sliders plus a low-performance toggle and a link to the HUD pack screen. Shown values come from
 * ServerRenderState.filter unless a locally sent request is still waiting to be confirmed. Edits
 * go to the server as FilterRequest packets. Dragged sliders send only on release, on a page
 * switch, on leaving the screen or when opening the pack screen. A nested class registers the
 * screen as the mod's config screen during client setup.
 */
package dev.dratebex.client;

import dev.dratebex.RenderPackets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ModSettingsScreen extends Screen {
    /**
     * pending holds the low-performance state asked of the server until
     * ServerRenderState.experimental reports it; age counts ticks since the screen started
     * ticking.
     */
    private final Screen parent; private Button toggle, autoBrightness; private Boolean pending; private int page, top, age;
    /**
     * requests maps a key to the last value sent for it, and ages records the tick it was sent so
     * tick can expire it.
     */
    private final Map<String, Integer> requests = new HashMap<>(), ages = new HashMap<>(); private final List<EffectSlider> sliders = new ArrayList<>(); private final List<Button> controls = new ArrayList<>();
    public ModSettingsScreen(Screen parent) { super(Component.literal("Omni Display 设置")); this.parent = parent; }

    /**
     * Edits need a loaded world, received server state and edit permission.
     */
    private boolean editable() { return minecraft.level != null && ServerRenderState.ready && ServerRenderState.editable; }
    /**
     * Converts a stored filter entry to the integer percent scale the sliders use, with a default
     * when the key is absent. For example, a brightness of 1.2F becomes 120 and a blackLift of
     * 0.02F becomes 0.02 / 0.0004 = 50. A missing hudAutoBrightness counts as on (1).
     */
    private int actual(String key) { CompoundTag filter = ServerRenderState.filter; return switch (key) {
        case "seamOpacity" -> filter.contains(key) ? filter.getInt(key) : 0;
        case "brightness", "contrast" -> filter.contains(key) ? Math.round(filter.getFloat(key) * 100) : 100;
        case "blackLift" -> filter.contains(key) ? Math.round(filter.getFloat(key) / 0.0004F) : 0;
        case "hudOpacity" -> filter.contains(key) ? filter.getInt(key) : 100;
        case "hudSaturation" -> filter.contains(key) ? filter.getInt(key) : 75;
        case "hudAutoBrightness" -> !filter.contains(key) || filter.getBoolean(key) ? 1 : 0;
        default -> filter.contains(key) ? Math.round(filter.getFloat(key) * 100) : 0;
    }; }
    /**
     * A pending request wins over the server value so a slider does not snap back before the
     * server replies.
     */
    private int current(String key) { return requests.getOrDefault(key, actual(key)); }
    /**
     * Dropped silently when not editable; the age stamp is what tick uses for expiry.
     */
    private void send(String key, int value) { if (!editable()) return; requests.put(key, value); ages.put(key, age); PacketDistributor.sendToServer(new RenderPackets.FilterRequest(key, value)); }
    private void commit() { sliders.forEach(EffectSlider::commit); }
    /**
     * Lays out a 300 px row: a 20 px left arrow, a 252 px slider at left + 24, and a right arrow
     * at left + 280. The arrows go into controls so render can enable or disable them.
     */
    private void row(String key, String label, int min, int max, int y) { int left = width / 2 - 150; var slider = new EffectSlider(key, label, left + 24, y, 252, min, max); controls.add(addRenderableWidget(Button.builder(Component.literal("◀"), b -> slider.adjust(-1)).bounds(left, y, 20, 20).build())); sliders.add(addRenderableWidget(slider)); controls.add(addRenderableWidget(Button.builder(Component.literal("▶"), b -> slider.adjust(1)).bounds(left + 280, y, 20, 20).build())); }

    @Override protected void init() {
        // init runs again on rebuildWidgets and resize, so the lists are cleared to drop old
        // widgets. autoBrightness is reset because only page 2 creates it. top centres a 234 px
        // tall layout and is never negative.
        top = Math.max(0, (height - 234) / 2); final int left = width / 2 - 150; sliders.clear(); controls.clear(); autoBrightness = null;
        // Asks for the opposite of the current server state and stays disabled until render sees
        // the server match pending.
        toggle = addRenderableWidget(Button.builder(Component.empty(), b -> { pending = !ServerRenderState.experimental; PacketDistributor.sendToServer(new RenderPackets.Request(pending)); b.active = false; }).bounds(left, top + 22, 300, 20).build());
        // Commits first so a dragged but unsent value is not lost when the sliders are rebuilt.
        addRenderableWidget(Button.builder(Component.literal("屏幕效果滤镜"), b -> { commit(); page = 0; rebuildWidgets(); }).bounds(left, top + 63, 96, 20).build());
        addRenderableWidget(Button.builder(Component.literal("画面调整"), b -> { commit(); page = 1; rebuildWidgets(); }).bounds(left + 102, top + 63, 96, 20).build());
        addRenderableWidget(Button.builder(Component.literal("HUD"), b -> { commit(); page = 2; rebuildWidgets(); }).bounds(left + 204, top + 63, 96, 20).build());
        if (page == 0) { row("seamOpacity", "六边形缝隙", 0, 100, top + 90); row("tintStrength", "冷色调", 0, 100, top + 112); row("pixelStrength", "像素纹理", 0, 100, top + 134); row("scanlineStrength", "扫描线", 0, 100, top + 156); row("edgeStrength", "边缘暗化", 0, 100, top + 178); }
        else if (page == 1) { row("brightness", "亮度", 50, 150, top + 90); row("contrast", "对比度", 50, 150, top + 112); row("blackLift", "暗部提亮", 0, 100, top + 134); }
        else { row("hudOpacity", "HUD 不透明度", 0, 100, top + 90); row("hudSaturation", "HUD 饱和度", 0, 150, top + 112); autoBrightness = addRenderableWidget(Button.builder(Component.empty(), b -> send("hudAutoBrightness", current("hudAutoBrightness") == 1 ? 0 : 1)).bounds(left, top + 134, 300, 20).build()); controls.add(autoBrightness); }
        // Commits unsent slider values before switching to the pack screen.
        addRenderableWidget(Button.builder(Component.literal("HUD 外观包"), b -> { commit(); minecraft.setScreen(new HudPackScreen(this)); }).bounds(left + 154, top + 212, 146, 20).build());
        addRenderableWidget(Button.builder(Component.literal("完成"), b -> onClose()).bounds(left, top + 212, 146, 20).build());
    }

    @Override public void tick() {
        // A request is dropped once the server reports the same value or after more than 100
        // ticks. For example, a value sent at age 10 is kept through age 110 and removed at 111 if
        // still unconfirmed.
        age++; requests.entrySet().removeIf(e -> age - ages.getOrDefault(e.getKey(), age) > 100 || actual(e.getKey()) == e.getValue());
        // Sliders with an unsent drag or keyboard focus are left alone so server updates do not
        // fight the user.
        for (var slider : sliders) if (!slider.dirty && !slider.isFocused()) slider.sync(current(slider.key));
    }

    @Override public boolean isPauseScreen() { return false; }

    @Override public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Clears pending once the server state matches it, which lets the toggle enable again.
        if (pending != null && ServerRenderState.experimental == pending) pending = null;
        toggle.setMessage(Component.literal("低性能模式：" + (!ServerRenderState.ready ? "未连接服务器" : ServerRenderState.experimental ? "关闭" : "开启")));
        // Enabled states are recomputed every frame, so a change of permission or connection shows
        // at once.
        toggle.active = editable() && pending == null; if (autoBrightness != null) autoBrightness.setMessage(Component.literal("自动调整 HUD 亮度：" + (current("hudAutoBrightness") == 1 ? "开启" : "关闭"))); sliders.forEach(s -> s.active = editable()); controls.forEach(b -> b.active = editable());
        super.render(g, mouseX, mouseY, partialTick); g.drawCenteredString(font, title, width / 2, top + 3, 0xffffff);
        g.drawCenteredString(font, "低性能模式：整舱透视、门互锁，不支持开放座舱", width / 2, top + 48, 0xbbbbbb);
        g.drawCenteredString(font, page == 0 ? "0% 关闭单项效果；左右箭头微调 1%" : page == 1 ? "亮度/对比度 100%、暗部提亮 0% 为原画面" : "饱和度 0% 灰色、100% 原配色", width / 2, page == 0 ? top + 201 : page == 1 ? top + 160 : top + 193, 0x99bbdd);
        if (page == 1) g.drawCenteredString(font, ServerRenderState.experimental ? "仅影响显示器画面；六边形缝隙两种模式均生效" : "低性能模式不应用滤镜，仅保留六边形缝隙设置", width / 2, top + 178, 0xe5c47b);
        if (page == 2) { g.drawCenteredString(font, "白天亮、夜晚暗；依据外界光照平滑调整", width / 2, top + 159, 0x99bbdd); g.drawCenteredString(font, "座舱 HUD 亮度仍作为基础值", width / 2, top + 178, 0xe5c47b); }
        if (!editable()) g.drawCenteredString(font, minecraft.level == null ? "进入世界后设置" : "仅服务器管理员可修改", width / 2, top + 234, 0x99bbdd);
    }

    private final class EffectSlider extends AbstractSliderButton {
        final String key, label; final int min, max; boolean dirty;
        /**
         * Normalises the current value into 0..1. For example, brightness 120 in the range 50..150
         * gives (120 - 50) / 100 = 0.7.
         */
        EffectSlider(String key, String label, int x, int y, int width, int min, int max) { super(x, y, width, 20, Component.empty(), (double) (Math.clamp(current(key), min, max) - min) / (max - min)); this.key = key; this.label = label; this.min = min; this.max = max; updateMessage(); }
        /**
         * Maps value back to the range with rounding: 0.7 in 50..150 gives 50 + 70 = 120.
         */
        int percent() { return min + (int) Math.round(value * (max - min)); }
        void sync(int target) { value = (double) (Math.clamp(target, min, max) - min) / (max - min); updateMessage(); }
        /**
         * An arrow step sends at once, so any pending drag is marked as sent.
         */
        void adjust(int delta) { if (!active) return; sync(percent() + delta); dirty = false; send(key, percent()); }
        /**
         * label stays null until the constructor body assigns it, so an earlier call leaves the
         * message unchanged.
         */
        @Override protected void updateMessage() { if (label != null) setMessage(Component.literal(label + "：" + percent() + "%")); }
        /**
         * Dragging only marks the slider dirty; sending waits for release or commit.
         */
        @Override protected void applyValue() { dirty = true; updateMessage(); }
        void commit() { if (dirty) { dirty = false; send(key, percent()); } }
        /**
         * Releasing the mouse sends the final dragged value.
         */
        @Override public void onRelease(double mouseX, double mouseY) { super.onRelease(mouseX, mouseY); commit(); }
        // 263/262: left/right arrow keys step the value by one
        @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) { if (!active) return false; if (keyCode == 263 || keyCode == 262) { adjust(keyCode == 263 ? -1 : 1); return true; } return super.keyPressed(keyCode, scanCode, modifiers); }
    }

    /**
     * Sends any unsent slider value before returning to the parent screen.
     */
    @Override public void onClose() { commit(); minecraft.setScreen(parent); }

    @EventBusSubscriber(modid = "omni_display", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        /**
         * Registers a factory under the mod id so the mod list's config button opens this screen,
         * with the calling screen as its parent.
         */
        @SubscribeEvent public static void setup(FMLClientSetupEvent event) { ModList.get().getModContainerById("omni_display").orElseThrow().registerExtensionPoint(IConfigScreenFactory.class, (IConfigScreenFactory) (container, screen) -> new ModSettingsScreen(screen)); }
    }
}
