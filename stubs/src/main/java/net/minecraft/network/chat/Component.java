// Stand-in for Minecraft's Component (not served here): only what the mod calls.
package net.minecraft.network.chat;

/** A piece of chat text; getString gives its plain text (translation keys stand for themselves). */
public interface Component {
    String getString();

    MutableComponent copy();

    static MutableComponent literal(String text) { return new MutableComponent(text, null, new Object[0]); }

    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(null, key, args); }

    static MutableComponent empty() { return literal(""); }
}
