// Stand-in for Minecraft's InputConstants (not served here): only what the mod calls.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public static final int PRESS = 1;
    private static final java.util.Set<Integer> held = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** No window exists here: a key is held while a key mapping bound to it is held down (KeyMapping.setDown). */
    public static boolean isKeyDown(long window, int key) {
        return held.contains(key);
    }

    /** The keyboard's state, kept by KeyMapping.setDown. */
    public static void setKeyDown(int key, boolean down) {
        if (down) held.add(key); else held.remove(key);
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        public Key getOrCreate(int value) {
            // New Key each call; Minecraft caches one per type and value.
            return new Key(this, value);
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }
    }
}
