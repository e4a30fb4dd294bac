/*
 * Settings screen for the render filter, opened from the mod list's config button that is
 * registered at client setup. Values come from ServerRenderState and change only by sending
 * FilterRequest packets. Each sent value stays in requests until the server's filter matches it or
 * 100 ticks pass, so the widgets show the requested value in the meantime. Four pages (effects,
 * picture, HUD, window layout) are rebuilt through init whenever page or window changes, and each
 * way of leaving a page first commits sliders that hold an unsent drag. Render refreshes labels
 * and active states every frame from current values.
 */
package dev.dratebex.client;

import dev.dratebex.RenderPackets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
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
     * pending holds the experimental value the mode toggle asked for until the server reports it;
     * page 0-3 picks the page, window 0-2 picks the panel edited on page 3, and age counts ticks
     * for request expiry.
     */
    private final Screen parent; private Button toggle, autoBrightness, gazeToggle, windowToggle, warningToggle; private Boolean pending; private int page = 0, window = 1, top, age;
    /**
     * requests maps a filter key to the value last sent and ages maps it to the tick count at
     * sending; both are read through current() and tick.
     */
    private final Map<String,Integer> requests = new HashMap<>(), ages = new HashMap<>();
    /**
     * sliders and controls collect the widgets that render enables only while editable(); page and
     * navigation buttons are not added and stay usable.
     */
    private final List<EffectSlider> sliders = new ArrayList<>();
    private final List<Button> controls = new ArrayList<>();

    public ModSettingsScreen(Screen parent) { super(Component.literal("Omni Display 设置")); this.parent = parent; }

    private boolean editable() {
        // Editing needs a loaded world and a server state that is both ready and marked editable;
        // send and the widgets' active flags both depend on this.
        return minecraft.level != null && ServerRenderState.ready && ServerRenderState.editable;
    }
    /**
     * Converts the server's stored value for k into the integer the widgets show, with a fixed
     * default when the key is absent: panel sizes 100, offsets 0, and booleans as 1 or 0 with 1 as
     * default.
     */
    private int actual(String k) {
        var t = ServerRenderState.filter;
        if (k.matches("panel[0-2](X|Y|Size)")) return t.contains(k) ? t.getInt(k) : k.endsWith("Size") ? 100 : 0;
        return switch (k) {
        case "cabinLight" -> t.contains(k) ? t.getInt(k) : 80;
        // Stored as a float of 0.0004 per step, so 0.02 reads as 50.
        case "blackLift" -> t.contains(k) ? Math.round(t.getFloat(k) / 0.0004F) : 0;
        case "hudSaturation" -> t.contains(k) ? t.getInt(k) : 75;
        case "hudAutoBrightness" -> t.contains(k) ? (t.getBoolean(k) ? 1 : 0) : 1;
        case "hudGaze" -> t.contains(k) ? (t.getBoolean(k) ? 1 : 0) : 1;
        case "hudWindows" -> t.contains(k) ? (t.getBoolean(k) ? 1 : 0) : 1;
        case "hudOpacity" -> t.contains(k) ? t.getInt(k) : 100;
        case "radarWarnings" -> t.contains(k) ? (t.getBoolean(k) ? 1 : 0) : 1;
        case "seamOpacity" -> t.contains(k) ? t.getInt(k) : 0;
        // Other keys are floats shown as percent, so 0.35 reads as 35; an absent brightness reads
        // 100, contrast 110 and anything else 0.
        default -> t.contains(k) ? Math.round(t.getFloat(k) * 100) : k.equals("brightness") ? 100 : k.equals("contrast") ? 110 : 0; };
    }
    /**
     * True only on the window layout page, whose faint background in render leaves the scene
     * visible.
     */
    public boolean previewInstruments() { return page == 3; }
    /**
     * A dragged slider that has not sent yet wins over the requested or server value, so a preview
     * follows the drag live.
     */
    public int windowValue(String key) {
        for (var slider : sliders) if (slider.key.equals(key) && slider.dirty) return slider.percent();
        return current(key);
    }
    /**
     * An outstanding request shadows the server value until tick drops it.
     */
    private int current(String k) { return requests.getOrDefault(k, actual(k)); }
    /**
     * Without edit rights nothing is recorded or sent; otherwise the value shows at once while the
     * packet goes out.
     */
    private void send(String k, int v) {
        if (!editable()) return;
        requests.put(k, v); ages.put(k, age);
        PacketDistributor.sendToServer(new RenderPackets.FilterRequest(k,v));
    }
    private void commit() { sliders.forEach(EffectSlider::commit); }
    /**
     * Lays out one 300-wide row: a 20-wide ◀ button, a 252-wide slider starting 24 in, and a ▶
     * button at 280; the arrows step the slider by 1.
     */
    private void row(String k, String l, int min, int max, int y) {
        int x = width/2-150; var s=new EffectSlider(k,l,x+24,y,252,min,max);
        controls.add(addRenderableWidget(Button.builder(Component.literal("◀"), b->s.adjust(-1)).bounds(x,y,20,20).build()));
        sliders.add(addRenderableWidget(s));
        controls.add(addRenderableWidget(Button.builder(Component.literal("▶"), b->s.adjust(1)).bounds(x+280,y,20,20).build()));
    }
    @Override protected void init() {
        // Centres a layout 262 tall and pins it to the top when the window is shorter.
        top = Math.max(0, (height-262)/2);
        int x = width/2-150;
        // init runs again on every rebuildWidgets, so the lists and HUD toggle fields are reset;
        // render skips toggles left null on other pages.
        sliders.clear(); controls.clear();
        warningToggle = windowToggle = gazeToggle = autoBrightness = null;
        // Asks for the opposite of the current experimental state and disables itself; render
        // keeps it disabled until the server state equals pending.
        toggle = addRenderableWidget(Button.builder(Component.empty(), b->{pending=!ServerRenderState.experimental;PacketDistributor.sendToServer(new RenderPackets.Request(pending));b.active=false;}).bounds(x,top+22,300,20).build());
        // Each page switch commits first, because rebuilding discards the sliders along with any
        // drag they have not sent.
        addRenderableWidget(Button.builder(Component.literal("屏幕效果滤镜"), b->{commit();page=0;rebuildWidgets();}).bounds(x,top+63,96,20).build());
        addRenderableWidget(Button.builder(Component.literal("画面调整"), b->{commit();page=1;rebuildWidgets();}).bounds(x+102,top+63,96,20).build());
        addRenderableWidget(Button.builder(Component.literal("HUD"), b->{commit();page=2;rebuildWidgets();}).bounds(x+204,top+63,96,20).build());
        if (page == 0) {
            row("seamOpacity","六边形缝隙",0,100,top+90); row("tintStrength","冷色调",0,100,top+112); row("pixelStrength","像素纹理",0,100,top+134);
            row("scanlineStrength","扫描线",0,100,top+156); row("edgeStrength","边缘暗化",0,100,top+178);
        } else if (page == 1) { row("brightness","亮度",50,150,top+90); row("contrast","对比度",50,150,top+112); row("blackLift","暗部提亮",0,100,top+134); row("cabinLight","座舱发光亮度",0,100,top+156); }
        else if (page == 2) {
            row("hudOpacity","HUD 不透明度",0,100,top+90);
            row("hudSaturation","HUD 饱和度",0,150,top+112);
            // Boolean keys toggle between 1 and 0 based on current(), so a click before the server
            // confirms flips the requested value, not the server's.
            autoBrightness = addRenderableWidget(Button.builder(Component.empty(), b->send("hudAutoBrightness",current("hudAutoBrightness")==1?0:1)).bounds(x,top+134,300,20).build());
            controls.add(autoBrightness);
            gazeToggle = addRenderableWidget(Button.builder(Component.empty(), b->send("hudGaze",current("hudGaze")==1?0:1)).bounds(x,top+156,300,20).build());
            controls.add(gazeToggle);
            windowToggle = addRenderableWidget(Button.builder(Component.empty(), b->send("hudWindows",current("hudWindows")==1?0:1)).bounds(x,top+178,300,20).build());
            controls.add(windowToggle);
            addRenderableWidget(Button.builder(Component.literal("窗口位置与大小"), b->{commit();page=3;rebuildWidgets();}).bounds(x,top+201,146,20).build());
            warningToggle = addRenderableWidget(Button.builder(Component.empty(), b->send("radarWarnings",current("radarWarnings")==1?0:1)).bounds(x+154,top+201,146,20).build());
            controls.add(warningToggle);
        } else {
            String[] names = {"左屏 · 雷达","中央 · 机身","右屏 · 数据"};
            for (int i = 0; i < 3; i++) { final int n = i; addRenderableWidget(Button.builder(Component.literal((window==i?"● ":"")+names[i]), b->{commit();window=n;rebuildWidgets();}).bounds(x+i*102,top+90,96,20).build()); }
            // Keys are built from the selected window, so window 1 edits panel1Size, panel1X and
            // panel1Y.
            row("panel"+window+"Size","窗口大小",40,200,top+118); row("panel"+window+"X","水平偏移",-75,75,top+144); row("panel"+window+"Y","上下偏移",-60,60,top+170);
            // Sends the same defaults actual() assumes for absent keys, then rebuilds so the new
            // sliders start from the requested values.
            controls.add(addRenderableWidget(Button.builder(Component.literal("重置此窗口"), b->{send("panel"+window+"Size",100);send("panel"+window+"X",0);send("panel"+window+"Y",0);rebuildWidgets();}).bounds(x,top+201,146,20).build()));
            addRenderableWidget(Button.builder(Component.literal("返回 HUD"), b->{commit();page=2;rebuildWidgets();}).bounds(x+154,top+201,146,20).build());
        }
        // Passes this screen as parent so the pack screen can return here.
        addRenderableWidget(Button.builder(Component.literal("HUD 外观包"), b->{commit(); minecraft.setScreen(new HudPackScreen(this));}).bounds(x+154,top+240,146,20).build());
        addRenderableWidget(Button.builder(Component.literal("完成"), b->onClose()).bounds(x,top+240,146,20).build());
    }
    @Override public void tick() {
        // A request is dropped once the server value matches it or after 100 ticks without a
        // match, and the server value then shows again.
        age++; requests.entrySet().removeIf(e->age-ages.getOrDefault(e.getKey(),age)>100 || actual(e.getKey())==e.getValue());
        // Sliders that are focused, being edited or holding an unsent drag keep their position;
        // the others follow current().
        for (var s : sliders) if (!s.dirty && !s.isFocused() && !s.isEditing()) s.sync(current(s.key));
    }
    @Override public boolean keyPressed(int key, int scan, int mod) {
        // A slider in its editing state gets the key before the screen's own handling.
        if (getFocused() instanceof NumericSlider slider && slider.isEditing()) return slider.keyPressed(key, scan, mod);
        return super.keyPressed(key, scan, mod);
    }

    @Override public boolean isPauseScreen() { return false; }
    @Override public void render(GuiGraphics gui, int mx, int my, float pt) {
        // Page 3 uses a mostly transparent fill so window placement can be judged against the
        // scene.
        gui.fill(0,0,width,height, page == 3 ? 0x28080E17 : 0x90080E17);
        // The toggle's request counts as settled once the server reports the asked-for state.
        if (pending != null && ServerRenderState.experimental == pending) pending = null;
        // Low-performance mode reads as on when experimental is false.
        toggle.setMessage(Component.literal("低性能模式："+(ServerRenderState.ready ? (ServerRenderState.experimental?"关闭":"开启") : "未连接服务器")));
        toggle.active = editable() && pending == null;
        if (warningToggle != null) warningToggle.setMessage(Component.literal("雷达警报："+(current("radarWarnings")==1?"开启":"关闭")));
        if (windowToggle != null) windowToggle.setMessage(Component.literal("信息窗口开关："+(current("hudWindows")==1?"开启":"关闭")));
        if (gazeToggle != null) gazeToggle.setMessage(Component.literal("注视点 HUD 圈："+(current("hudGaze")==1?"开启":"关闭")));
        if (autoBrightness != null) autoBrightness.setMessage(Component.literal("自动调整 HUD 亮度："+(current("hudAutoBrightness")==1?"开启":"关闭")));
        // Active flags are reapplied every frame so widgets follow changes of world or edit rights
        // without a rebuild.
        sliders.forEach(slider -> slider.active = editable());
        controls.forEach(control -> control.active = editable());
        for (Renderable renderable : renderables) renderable.render(gui,mx,my,pt);
        gui.drawCenteredString(font,title,width/2,top+3,16777215);
        gui.drawCenteredString(font,"低性能模式：整舱透视、门互锁，不支持开放座舱",width/2,top+48,0xBBBBBB);
        // Hint text and its height depend on the page: 201 on page 0, 184 on page 1 and 226
        // otherwise.
        gui.drawCenteredString(font,page == 0 ? "0% 关闭单项效果；左右箭头微调 1%" : (page == 1 ? "亮度/对比度 100%、暗部提亮 0% 为原画面" : (page == 2 ? "饱和度 0% 灰色、100% 原配色" : "沿 HUD 球面移动，自动朝向座舱中心")),width/2,top+(page == 0 ? 201 : (page == 1 ? 184 : 226)),0x99BBDD);
        if (page == 1) gui.drawCenteredString(font,ServerRenderState.experimental ? "仅影响显示器画面；六边形缝隙两种模式均生效" : "低性能模式不应用滤镜，仅保留六边形缝隙设置",width/2,top+198,0xE5C47B);
        if (!editable()) gui.drawCenteredString(font,minecraft.level == null ? "进入世界后设置" : "仅服务器管理员可修改",width/2,top+264,0x99BBDD);
    }
    /**
     * Slider over the integer range min..max whose position value runs from 0 to 1; dirty marks a
     * position the user moved but that has not been sent yet.
     */
    private final class EffectSlider extends NumericSlider {
        final String key, label; final int min, max; boolean dirty;
        EffectSlider(String key,String label,int x,int y,int w,int min,int max){super(x,y,w,20,Component.empty(),(Math.clamp(current(key),min,max)-min)/(double)(max-min));this.key=key;this.label=label;this.min=min;this.max=max;updateMessage();}
        /**
         * With min 50 and max 150, a position of 0.6 gives 50 + 60 = 110.
         */
        int percent(){return min+(int)Math.round(value*(max-min));}
        /**
         * Moves the slider to the clamped value without marking it dirty.
         */
        void sync(int v){value=(Math.clamp(v,min,max)-min)/(double)(max-min);updateMessage();}
        /**
         * Arrow steps send at once; at a bound the value clamps and the unchanged value is sent
         * again.
         */
        void adjust(int d){if(!active)return;sync(percent()+d);dirty=false;send(key,percent());}
        /**
         * key and label are null if this runs before the constructor assigns them; X and Y offsets
         * are labelled in degrees and all other keys in percent.
         */
        @Override protected void updateMessage(){if(label!=null)setMessage(Component.literal(label+"："+percent()+((key!=null&&(key.endsWith("X")||key.endsWith("Y")))?"°":"%")));}
        /**
         * Dragging only marks the slider dirty; the value goes out on release, page change or
         * close.
         */
        @Override protected void applyValue(){dirty=true;updateMessage();}
        @Override protected double numericMin(){return min;}@Override protected double numericMax(){return max;}
        /**
         * A typed value is sent at once.
         */
        @Override protected void numericCommitted(){applyValue();updateMessage();commit();}
        void commit(){if(dirty){dirty=false;send(key,percent());}}
        /**
         * A release during editing is ignored so the typed entry is not committed early.
         */
        @Override public void onRelease(double mx,double my){if(isEditing())return;super.onRelease(mx,my);commit();}
        @Override public boolean keyPressed(int key,int scan,int mod){
            if(isEditing())return super.keyPressed(key,scan,mod);
            if(!active)return false;
            // GLFW key codes for the left (263) and right (262) arrows step by 1, like the arrow
            // buttons.
            if(key==263||key==262){adjust(key==263?-1:1);return true;}
            return super.keyPressed(key,scan,mod);
        }
    }
    /**
     * Commits any unsent drag before returning to the parent screen.
     */
    @Override public void onClose() { commit(); minecraft.setScreen(parent); }

    @EventBusSubscriber(value=Dist.CLIENT,modid="omni_display",bus=EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        /**
         * Registers a factory so the mod list's config entry opens this screen with the calling
         * screen as parent; orElseThrow throws if the container id is absent.
         */
        @SubscribeEvent public static void setup(FMLClientSetupEvent e) {
            ModList.get().getModContainerById("omni_display").orElseThrow()
                .registerExtensionPoint(IConfigScreenFactory.class, (container, parent) -> new ModSettingsScreen(parent));
        }
    }
}
