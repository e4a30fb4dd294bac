// Stand-in for Minecraft's InputConstants (not served here): only what the mod calls.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public static final int PRESS = 1;

    /** No window exists here, so no key is ever held down. */
    public static boolean isKeyDown(long window, int key) {
        return false;
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        public Key getOrCreate(int value) {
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
