// Stand-in for Minecraft's NbtIo (not served here): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;

/** Binary form of a compound tag, used by the network codecs (and by anyone saving tags). */
public final class NbtIo {
    private NbtIo() {}

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        // Writes only the compound's body; Minecraft's write first puts the type byte 10 and an
        // empty name, so the two formats cannot read each other.
        writeBody(tag, out);
    }

    public static CompoundTag read(DataInput in) throws IOException {
        // Expects no leading type byte or name, matching write above; Minecraft's read consumes
        // both and fails when the root is not a compound.
        return (CompoundTag) readBody(Tag.TAG_COMPOUND, in, 0);
    }

    private static void writeBody(Tag tag, DataOutput out) throws IOException {
        switch (tag) {
            case CompoundTag c -> {
                for (Map.Entry<String, Tag> e : c.entries().entrySet()) {
                    out.writeByte(e.getValue().getId());
                    out.writeUTF(e.getKey());
                    writeBody(e.getValue(), out);
                }
                out.writeByte(Tag.TAG_END);
            }
            case ListTag l -> {
                out.writeByte(l.getElementType());
                out.writeInt(l.size());
                for (Tag t : l) writeBody(t, out);
            }
            case StringTag s -> out.writeUTF(s.getAsString());
            case PrimitiveTag p -> {
                switch (p.value) {
                    case Byte b -> out.writeByte(b);
                    case Short s -> out.writeShort(s);
                    case Integer i -> out.writeInt(i);
                    case Long l -> out.writeLong(l);
                    case Float f -> out.writeFloat(f);
                    case Double d -> out.writeDouble(d);
                    case byte[] a -> { out.writeInt(a.length); out.write(a); }
                    case int[] a -> { out.writeInt(a.length); for (int v : a) out.writeInt(v); }
                    case long[] a -> { out.writeInt(a.length); for (long v : a) out.writeLong(v); }
                    default -> throw new IOException("Unknown tag value " + p.value);
                }
            }
            default -> throw new IOException("Unknown tag " + tag);
        }
    }

    private static Tag readBody(byte type, DataInput in, int depth) throws IOException {
        if (depth > 512) throw new IOException("Tried to read NBT tag with too high complexity");
        switch (type) {
            case Tag.TAG_COMPOUND -> {
                CompoundTag c = new CompoundTag();
                for (byte t = in.readByte(); t != Tag.TAG_END; t = in.readByte()) {
                    String key = in.readUTF();
                    c.put(key, readBody(t, in, depth + 1));
                }
                return c;
            }
            case Tag.TAG_LIST -> {
                byte element = in.readByte();
                int n = in.readInt();
                ListTag l = new ListTag();
                for (int i = 0; i < n; i++) l.add(readBody(element, in, depth + 1));
                return l;
            }
            case Tag.TAG_STRING -> { return StringTag.valueOf(in.readUTF()); }
            case Tag.TAG_BYTE -> { return new PrimitiveTag(type, in.readByte()); }
            case Tag.TAG_SHORT -> { return new PrimitiveTag(type, in.readShort()); }
            case Tag.TAG_INT -> { return new PrimitiveTag(type, in.readInt()); }
            case Tag.TAG_LONG -> { return new PrimitiveTag(type, in.readLong()); }
            case Tag.TAG_FLOAT -> { return new PrimitiveTag(type, in.readFloat()); }
            case Tag.TAG_DOUBLE -> { return new PrimitiveTag(type, in.readDouble()); }
            case Tag.TAG_BYTE_ARRAY -> {
                byte[] a = new byte[in.readInt()];
                in.readFully(a);
                return new PrimitiveTag(type, a);
            }
            case Tag.TAG_INT_ARRAY -> {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return new PrimitiveTag(type, a);
            }
            case Tag.TAG_LONG_ARRAY -> {
                long[] a = new long[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readLong();
                return new PrimitiveTag(type, a);
            }
            default -> throw new IOException("Unknown tag type " + type);
        }
    }
}
