/*
 * Slider whose 0..1 value maps linearly onto numericMin..numericMax, with an EditBox overlay for
 * typing an exact number. Entry opens on a right click, a left click in the 18-pixel strip at the
 * right edge, or key 257 or 335. Committing parses the text with SliderNumbers.parse, converts it
 * back to the slider fraction and calls numericCommitted. Invalid text stays open in a different
 * color. While editing, the box replaces the slider's rendering and receives its mouse and key
 * input.
 */
package dev.dratebex.client;

import java.math.BigDecimal;
import java.math.RoundingMode;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/** Keeps continuous controls draggable while exposing exact numeric entry. */
abstract class NumericSlider extends AbstractSliderButton {
    /**
     * Non-null exactly while the user is editing.
     */
    private EditBox input;

    protected NumericSlider(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message, value);
    }

    protected abstract double numericMin();
    protected abstract double numericMax();
    protected double numericStep() { return 1.0D; }
    protected void numericCommitted() { applyValue(); updateMessage(); }
    /**
     * The strip matches the button drawn by renderNumberButton.
     */
    protected boolean numericEntryAt(double mouseX, double mouseY) { return mouseX >= getX() + width - 18; }
    protected int inputWidth() { return width; }
    protected int inputHeight() { return height; }
    final boolean isEditing() { return input != null; }

    private void beginInput() {
        input = new EditBox(Minecraft.getInstance().font,
                getX(), getY(), inputWidth(), inputHeight(), getMessage());
        input.setMaxLength(24);
        // Allows an optional sign, digits and an optional decimal part; an empty string also
        // passes, so partial typing works.
        input.setFilter(value -> value.matches("[-+]?[0-9]*(\\.[0-9]*)?"));
        // Example: min 0, max 10 and value 0.37 give 3.7. A step of 1 shows "4", and a step of
        // 0.25 gives 14.8, rounded to 15, shown as "3.75".
        double exact = numericMin() + this.value * (numericMax() - numericMin());
        String stepped = BigDecimal.valueOf(
                        Math.round(exact / numericStep()) * numericStep())
                .setScale(4, RoundingMode.HALF_UP).stripTrailingZeros()
                .toPlainString();
        input.setValue(stepped);
        input.setFocused(true);
        input.setHighlightPos(0);
        setFocused(true);
    }

    private boolean finishInput() {
        if (input == null) return true;
        try {
            double exact = SliderNumbers.parse(input.getValue(), numericMin(), numericMax(), numericStep());
            // Inverse of the mapping in beginInput: 3.75 in 0..10 gives 0.375.
            value = (exact - numericMin()) / (numericMax() - numericMin());
            // Cleared before numericCommitted, so isEditing is false during the callback.
            input = null;
            numericCommitted();
            return true;
        } catch (IllegalArgumentException ignored) {
            // On failure the box stays open with the text recolored.
            input.setTextColor(0xFF7777);
            return false;
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!active || !visible) return false;
        if (input != null) {
            if (input.isMouseOver(mouseX, mouseY)) return input.mouseClicked(mouseX, mouseY, button);
            // A click outside tries to commit and returns false, so the click is not consumed;
            // invalid text keeps the box open.
            finishInput();
            return false;
        }
        // Button 1 opens entry anywhere on the widget, and button 0 opens it only in the numeric
        // strip.
        if (isMouseOver(mouseX, mouseY) && (button == 1 || (button == 0 && numericEntryAt(mouseX, mouseY)))) {
            beginInput();
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return input != null ? input.mouseDragged(mouseX, mouseY, button, dragX, dragY) :
                super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        if (input != null) {
            // Key 256 drops the text without committing.
            if (key == 256) { input = null; return true; }
            // Keys 257 and 335 try to commit and consume the key even when parsing fails.
            if (key == 257 || key == 335) { finishInput(); return true; }
            return input.keyPressed(key, scan, modifiers);
        }
        if (active && (key == 257 || key == 335)) { beginInput(); return true; }
        return super.keyPressed(key, scan, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Characters reach only the edit box; without one they are not consumed.
        return input != null && input.charTyped(codePoint, modifiers);
    }

    @Override
    public void setFocused(boolean focused) {
        // Losing focus tries to commit and discards the text if it is invalid, so the box never
        // stays open without focus.
        if (!focused && input != null && !finishInput()) input = null;
        super.setFocused(focused);
    }

    protected final boolean renderInput(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (input == null) return false;
        // Repositioned every frame so it follows the widget; its height stays as set at creation.
        input.setX(getX());
        input.setY(getY());
        input.setWidth(inputWidth());
        input.render(graphics, mouseX, mouseY, partialTick);
        return true;
    }

    protected void renderNumberButton(GuiGraphics graphics) {
        graphics.fill(getX() + width - 18, getY() + 2, getX() + width - 2,
                getY() + height - 2, active ? 0xE0193044 : 0xE0202530);
        graphics.drawCenteredString(Minecraft.getInstance().font,
                "#", getX() + width - 10, getY() + (height - 8) / 2,
                active ? 0xC6EFE9 : 0x777777);
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (renderInput(graphics, mouseX, mouseY, partialTick)) return;
        super.renderWidget(graphics, mouseX, mouseY, partialTick);
        renderNumberButton(graphics);
    }
}
