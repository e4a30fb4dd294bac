// Stand-in for Minecraft's MutableComponent (not served here): only what the mod calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import net.minecraft.ChatFormatting;

/**
 * Formats pile up in order here, so repeats and order affect equals; the game merges them into one
 * style.
 */
public class MutableComponent implements Component {
    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<ChatFormatting> formats = new ArrayList<>();

    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    public MutableComponent withStyle(ChatFormatting... formatting) {
        formats.addAll(Arrays.asList(formatting));
        return this;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(literal, key, args);
        copy.formats.addAll(formats);
        return copy;
    }

    @Override
    public String getString() {
        return literal != null ? literal : key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent c && Objects.equals(c.literal, literal) && Objects.equals(c.key, key)
                && Arrays.equals(c.args, args) && c.formats.equals(formats);
    }

    @Override
    public int hashCode() { return Objects.hash(literal, key, formats); }

    @Override
    public String toString() { return getString(); }
}
