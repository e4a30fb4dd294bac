// Stand-in for Minecraft's Font (not served here): only what the mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Measures text at 6 px per character. */
public class Font {
    public static final int CHAR_WIDTH = 6;

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        // Other sequences measure 0 here; the game measures any sequence by its glyphs.
        return text instanceof Line line ? width(line.text) : 0;
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int count = Math.max(0, maxWidth / CHAR_WIDTH);
        if (text.codePointCount(0, text.length()) <= count) return text;
        return text.substring(0, text.offsetByCodePoints(0, count));
    }

    /** Wraps at spaces (or mid-word when a word alone is too wide), at most maxWidth per line. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String rest = paragraph;
            while (width(rest) > maxWidth) {
                String head = plainSubstrByWidth(rest, maxWidth);
                int space = head.lastIndexOf(' ');
                if (space > 0) head = head.substring(0, space);
                if (head.isEmpty()) head = rest.substring(0, rest.offsetByCodePoints(0, 1));
                lines.add(new Line(head));
                rest = rest.substring(head.length()).stripLeading();
            }
            lines.add(new Line(rest));
        }
        return lines;
    }

    /** One wrapped line of plain text. */
    record Line(String text) implements FormattedCharSequence {
    }
}
