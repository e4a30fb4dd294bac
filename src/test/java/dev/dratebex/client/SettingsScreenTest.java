/*
 * Opens the mod settings screen with F8 (GLFW key code 297). It toggles the radar warnings option
 * and checks that both the client config and the server's filter follow. It then visits the HUD
 * pack chooser and comes back. The config screen factory registered for omni_display must build
 * the same kind of screen. The press helper is also used by other tests to click widgets by label.
 */
package dev.dratebex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import dev.dratebex.Play;
import dev.dratebex.RenderConfig;
import java.lang.reflect.Field;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import org.junit.jupiter.api.Test;

/** The mod settings screen (F8 and the config screen factory) and the way to the HUD pack chooser. */
class SettingsScreenTest {
    /** A left click on the first widget of the current screen whose label (after one frame) starts with text. */
    @SuppressWarnings("unchecked")
    static void press(String text) throws ReflectiveOperationException {
        // Renders one frame first so the screen's widgets carry their current labels, then reads
        // Screen's private renderables list by reflection.
        Screen screen = Minecraft.getInstance().screen;
        screen.render(new GuiGraphics(Minecraft.getInstance(), null), 0, 0, 0);
        Field field = Screen.class.getDeclaredField("renderables");
        field.setAccessible(true);
        AbstractWidget widget = ((List<Renderable>) field.get(screen)).stream().filter(AbstractWidget.class::isInstance)
                .map(AbstractWidget.class::cast).filter(w -> w.getMessage().getString().startsWith(text)).findFirst().orElseThrow();
        // Clicks the widget's centre with button 0, the left button, as a press and a release. The
        // orElseThrow above throws NoSuchElementException when no label matches.
        double x = widget.getX() + widget.getWidth() / 2.0, y = widget.getY() + widget.getHeight() / 2.0;
        screen.mouseClicked(x, y, 0);
        screen.mouseReleased(x, y, 0);
    }

    @Test
    void f8OpensSettingsWhoseToggleReachesTheServer() throws Exception {
        var game = Play.game();
        Minecraft client = Minecraft.getInstance();
        client.setScreen(null);
        game.tick(10);
        Play.key(297);
        game.tick(1);
        assertInstanceOf(ModSettingsScreen.class, client.screen);
        // Switches to the HUD section, where the radar warning toggle is found.
        press("HUD");
        boolean before = RenderConfig.RADAR_WARNINGS.get();
        press("雷达警报：");
        // Ten ticks let the change reach the server and its filter state come back into
        // ServerRenderState.
        game.tick(10);
        assertEquals(!before, RenderConfig.RADAR_WARNINGS.get());
        assertEquals(!before, ServerRenderState.filter.getBoolean("radarWarnings"));
        // Pressed again to restore the option's first value.
        press("雷达警报：");
        press("HUD 外观包");
        assertInstanceOf(HudPackScreen.class, client.screen);
        // The chooser's done button returns to the settings screen it was opened from.
        press("完成");
        assertInstanceOf(ModSettingsScreen.class, client.screen);
        client.setScreen(null);
        // The factory is called with a null container and a null parent.
        assertInstanceOf(ModSettingsScreen.class, ModList.get().getModContainerById("omni_display").orElseThrow()
                .getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(null, null));
    }
}
