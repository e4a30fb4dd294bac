// Stand-in for Minecraft's EditBox (not served here): only what the mod calls.
package net.minecraft.client.gui.components;

import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A one-line text field: typed characters are inserted at the cursor when the filter accepts the result. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private int highlight;
    private Predicate<String> filter = text -> true;
    private int textColor = 0xE0E0E0;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value.substring(0, maxLength));
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
        highlight = cursor;
    }

    public String getValue() {
        return value;
    }

    public void setHighlightPos(int position) {
        highlight = Math.clamp(position, 0, value.length());
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    /** Replaces the selection (cursor..highlight) with the text, if the result passes the filter and fits. */
    private void insertText(String text) {
        int start = Math.min(cursor, highlight), end = Math.max(cursor, highlight);
        String next = value.substring(0, start) + text + value.substring(end);
        // Text that would go past maxLength is rejected whole here; the game cuts the inserted
        // text to the room left.
        if (next.length() > maxLength || !filter.test(next)) return;
        value = next;
        cursor = start + text.length();
        highlight = cursor;
    }

    private void delete(int direction) {
        if (cursor != highlight) {
            insertText("");
            return;
        }
        int target = Math.clamp(cursor + direction, 0, value.length());
        int start = Math.min(cursor, target), end = Math.max(cursor, target);
        String next = value.substring(0, start) + value.substring(end);
        if (!filter.test(next)) return;
        value = next;
        cursor = start;
        highlight = cursor;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!active || !isFocused() || Character.isISOControl(codePoint)) return false;
        insertText(Character.toString(codePoint));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Only these six keys act here: shift does not extend a selection, and the control
        // shortcuts for select-all, copy, cut and paste are not handled, unlike the game's
        // EditBox.
        if (!active || !isFocused()) return false;
        switch (keyCode) {
            case 259 -> delete(-1);
            case 261 -> delete(1);
            case 263 -> cursor = highlight = Math.max(0, cursor - 1);
            case 262 -> cursor = highlight = Math.min(value.length(), cursor + 1);
            case 268 -> cursor = highlight = 0;
            case 269 -> cursor = highlight = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        cursor = highlight = Math.clamp((int) ((mouseX - getX() - 4) / Font.CHAR_WIDTH), 0, value.length());
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }
}
