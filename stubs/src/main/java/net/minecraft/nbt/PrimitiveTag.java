// Stand-in for Minecraft's numeric and array tags (not served here): only what the mod calls.
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.Objects;

/** One class for the number tags (byte..double) and the three array tags: a type id and a value. */
final class PrimitiveTag implements Tag {
    final byte id;
    final Object value;

    PrimitiveTag(byte id, Object value) {
        this.id = id;
        this.value = value;
    }

    boolean isNumeric() { return value instanceof Number; }

    Number number() { return (Number) value; }

    @Override
    public byte getId() { return id; }

    @Override
    public Tag copy() {
        return switch (value) {
            case byte[] a -> new PrimitiveTag(id, a.clone());
            case int[] a -> new PrimitiveTag(id, a.clone());
            case long[] a -> new PrimitiveTag(id, a.clone());
            default -> this;
        };
    }

    @Override
    public String getAsString() {
        return switch (value) {
            case byte[] a -> Arrays.toString(a);
            case int[] a -> Arrays.toString(a);
            case long[] a -> Arrays.toString(a);
            default -> String.valueOf(value);
        };
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PrimitiveTag t && t.id == id && Objects.deepEquals(t.value, value);
    }

    @Override
    public int hashCode() { return Arrays.deepHashCode(new Object[] {id, value}); }

    @Override
    public String toString() { return getAsString(); }
}
