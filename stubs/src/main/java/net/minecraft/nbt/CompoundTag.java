// Stand-in for Minecraft's CompoundTag (not served here): only what the mod calls.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** A typed map from names to tags. Getters give the type's default when the key is missing or of another type. */
public class CompoundTag implements Tag {
    private final Map<String, Tag> tags;

    /**
     * Keys keep insertion order here, so getAllKeys, toString and NbtIo's output follow it;
     * Minecraft's CompoundTag keeps its entries in a HashMap with no set order.
     */
    public CompoundTag() { this.tags = new LinkedHashMap<>(); }

    private CompoundTag(Map<String, Tag> tags) { this.tags = tags; }

    Map<String, Tag> entries() { return tags; }

    public Set<String> getAllKeys() { return tags.keySet(); }

    public int size() { return tags.size(); }

    public boolean isEmpty() { return tags.isEmpty(); }

    public Tag put(String key, Tag value) {
        if (value == null) throw new NullPointerException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }

    public Tag get(String key) { return tags.get(key); }

    public void remove(String key) { tags.remove(key); }

    public boolean contains(String key) { return tags.containsKey(key); }

    public boolean contains(String key, int type) {
        Tag tag = tags.get(key);
        if (tag == null) return false;
        int id = tag.getId();
        if (id == type) return true;
        return type == TAG_ANY_NUMERIC && tag instanceof PrimitiveTag p && p.isNumeric();
    }

    private Number number(String key) {
        return tags.get(key) instanceof PrimitiveTag p && p.isNumeric() ? p.number() : 0;
    }

    private Object array(String key, byte type) {
        return tags.get(key) instanceof PrimitiveTag p && p.id == type ? p.value : null;
    }

    public void putByte(String key, byte value) { tags.put(key, new PrimitiveTag(TAG_BYTE, value)); }
    public void putShort(String key, short value) { tags.put(key, new PrimitiveTag(TAG_SHORT, value)); }
    public void putInt(String key, int value) { tags.put(key, new PrimitiveTag(TAG_INT, value)); }
    public void putLong(String key, long value) { tags.put(key, new PrimitiveTag(TAG_LONG, value)); }
    public void putFloat(String key, float value) { tags.put(key, new PrimitiveTag(TAG_FLOAT, value)); }
    public void putDouble(String key, double value) { tags.put(key, new PrimitiveTag(TAG_DOUBLE, value)); }
    public void putBoolean(String key, boolean value) { putByte(key, (byte) (value ? 1 : 0)); }
    public void putString(String key, String value) { tags.put(key, StringTag.valueOf(value)); }
    public void putByteArray(String key, byte[] value) { tags.put(key, new PrimitiveTag(TAG_BYTE_ARRAY, value)); }
    public void putIntArray(String key, int[] value) { tags.put(key, new PrimitiveTag(TAG_INT_ARRAY, value)); }
    public void putLongArray(String key, long[] value) { tags.put(key, new PrimitiveTag(TAG_LONG_ARRAY, value)); }

    public void putUUID(String key, UUID value) {
        long most = value.getMostSignificantBits(), least = value.getLeastSignificantBits();
        putIntArray(key, new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    public byte getByte(String key) { return number(key).byteValue(); }
    public short getShort(String key) { return number(key).shortValue(); }
    public int getInt(String key) { return number(key).intValue(); }
    public long getLong(String key) { return number(key).longValue(); }
    public float getFloat(String key) { return number(key).floatValue(); }
    public double getDouble(String key) { return number(key).doubleValue(); }
    public boolean getBoolean(String key) { return getByte(key) != 0; }

    public String getString(String key) {
        return tags.get(key) instanceof StringTag s ? s.getAsString() : "";
    }

    public byte[] getByteArray(String key) {
        return array(key, TAG_BYTE_ARRAY) instanceof byte[] a ? a : new byte[0];
    }

    public int[] getIntArray(String key) {
        return array(key, TAG_INT_ARRAY) instanceof int[] a ? a : new int[0];
    }

    public long[] getLongArray(String key) {
        return array(key, TAG_LONG_ARRAY) instanceof long[] a ? a : new long[0];
    }

    public boolean hasUUID(String key) {
        return array(key, TAG_INT_ARRAY) instanceof int[] a && a.length == 4;
    }

    public UUID getUUID(String key) {
        int[] a = getIntArray(key);
        if (a.length != 4) throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + a.length);
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public ListTag getList(String key, int elementType) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.getElementType() == elementType)) return list;
        return new ListTag();
    }

    /** Copies every entry of other into this tag; nested compounds are merged, not replaced. */
    public CompoundTag merge(CompoundTag other) {
        for (Map.Entry<String, Tag> e : other.tags.entrySet()) {
            Tag value = e.getValue();
            if (value instanceof CompoundTag c && tags.get(e.getKey()) instanceof CompoundTag mine) mine.merge(c);
            else tags.put(e.getKey(), value.copy());
        }
        return this;
    }

    @Override
    public byte getId() { return TAG_COMPOUND; }

    @Override
    public CompoundTag copy() {
        Map<String, Tag> copy = new LinkedHashMap<>();
        tags.forEach((k, v) -> copy.put(k, v.copy()));
        return new CompoundTag(copy);
    }

    @Override
    public String getAsString() { return toString(); }

    @Override
    public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }

    @Override
    public int hashCode() { return tags.hashCode(); }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            // Keys go out unquoted here, while Minecraft's text form quotes any key with
            // characters other than letters, digits and ._+-.
            sb.append(e.getKey()).append(':').append(e.getValue());
        }
        return sb.append('}').toString();
    }
}
