/*
 * Checks the HUD pack chooser end to end. Opening HudPackScreen seeds the bundled packs into the
 * game folder. The next button cycles the selection, which is loaded and written to selected.txt.
 * A pack with an unsupported format version falls back to the built-in HUD and reports the error
 * in its status. The test deletes its broken pack and chooses a bundled pack again, so neither
 * outlasts it.
 */
package dev.dratebex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dratebex.Play;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

/** HUD packs seeded into the game folder, listed, chosen in HudPackScreen and reloaded. */
class HudPacksTest {
    @Test
    void bundledPacksAreSeededAndTheChooserLoadsThem() throws Exception {
        Play.game();
        Minecraft.getInstance().setScreen(new HudPackScreen(null));
        Path root = Minecraft.getInstance().gameDirectory.toPath().resolve("omni-display-packs/hud");
        assertTrue(Files.isRegularFile(root.resolve("xi-detailed-v4/band.png")));
        assertEquals(List.of("旧版", "柯西高达-XI", "梅萨-Messer", "黄铜航仪-Brass"), HudPacks.names());
        // Presses next at most four times, once per listed pack, so the loop ends even if the
        // brass pack is never reached; the assertion below then fails.
        for (int i = 0; i < 4 && !HudPacks.selected().equals("黄铜航仪-Brass"); i++) SettingsScreenTest.press("下一个");
        assertEquals("已加载 黄铜航仪-Brass", HudPacks.status());
        assertTrue(HudPacks.current().brass);
        assertEquals("黄铜航仪-Brass", Files.readString(root.resolve("selected.txt")));

        Path broken = Files.createDirectories(root.resolve("broken"));
        // A hud.json holding only formatVersion 2 gives a pack that the reload lists but that
        // fails to load.
        Files.writeString(broken.resolve("hud.json"), "{\"formatVersion\":2}");
        SettingsScreenTest.press("重新加载");
        // One press on from the brass pack selects the new broken pack, as the assertion checks.
        SettingsScreenTest.press("下一个");
        assertEquals("broken", HudPacks.selected());
        assertEquals("使用内置 HUD：HUD 格式错误：不支持的 formatVersion", HudPacks.status());
        assertFalse(HudPacks.current().brass || HudPacks.current().xi);
        Files.delete(broken.resolve("hud.json"));
        Files.delete(broken);
        HudPacks.choose("柯西高达-XI");
        Minecraft.getInstance().setScreen(null);
    }
}
