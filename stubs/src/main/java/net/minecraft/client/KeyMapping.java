// Stand-in for Minecraft's KeyMapping (not served here): only what the mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {
    private final String name;
    private final String category;
    private final InputConstants.Key key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.key = InputConstants.Type.KEYSYM.getOrCreate(keyCode);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.key = type.getOrCreate(keyCode);
    }

    public InputConstants.Key getKey() {
        return key;
    }

    /** A press: counts one click and holds the key (on the keyboard too), as the game's input handler does. */
    public void setDown(boolean down) {
        // The game's own setDown only sets the held flag; clicks there are counted by
        // KeyMapping.click.
        if (down && !this.down) clickCount++;
        this.down = down;
        if (key.getType() == InputConstants.Type.KEYSYM) InputConstants.setKeyDown(key.getValue(), down);
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
