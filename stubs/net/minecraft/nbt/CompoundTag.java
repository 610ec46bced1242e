// Stand-in for the Minecraft/Forge type net.minecraft.nbt.CompoundTag, written from StageBox's calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

// Named values with the usual tag type ids; values are kept as Byte/Short/Integer/Long/Float/Double,
// byte[]/int[]/long[], String and CompoundTag.
public class CompoundTag {
    public static final int TAG_END = 0;
    public static final int TAG_BYTE = 1;
    public static final int TAG_SHORT = 2;
    public static final int TAG_INT = 3;
    public static final int TAG_LONG = 4;
    public static final int TAG_FLOAT = 5;
    public static final int TAG_DOUBLE = 6;
    public static final int TAG_BYTE_ARRAY = 7;
    public static final int TAG_STRING = 8;
    public static final int TAG_LIST = 9;
    public static final int TAG_COMPOUND = 10;
    public static final int TAG_INT_ARRAY = 11;
    public static final int TAG_LONG_ARRAY = 12;
    public static final int TAG_ANY_NUMERIC = 99;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public CompoundTag() {
    }

    private static byte typeOf(Object value) {
        if (value instanceof Byte) return TAG_BYTE;
        if (value instanceof Short) return TAG_SHORT;
        if (value instanceof Integer) return TAG_INT;
        if (value instanceof Long) return TAG_LONG;
        if (value instanceof Float) return TAG_FLOAT;
        if (value instanceof Double) return TAG_DOUBLE;
        if (value instanceof byte[]) return TAG_BYTE_ARRAY;
        if (value instanceof String) return TAG_STRING;
        if (value instanceof CompoundTag) return TAG_COMPOUND;
        if (value instanceof int[]) return TAG_INT_ARRAY;
        if (value instanceof long[]) return TAG_LONG_ARRAY;
        return TAG_END;
    }

    public byte getId() {
        return TAG_COMPOUND;
    }

    public Set<String> getAllKeys() {
        return values.keySet();
    }

    public int size() {
        return values.size();
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public byte getTagType(String key) {
        Object value = values.get(key);
        return value == null ? TAG_END : typeOf(value);
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public boolean contains(String key, int type) {
        int actual = getTagType(key);
        if (actual == type) {
            return true;
        }
        return type == TAG_ANY_NUMERIC && actual >= TAG_BYTE && actual <= TAG_DOUBLE;
    }

    public void remove(String key) {
        values.remove(key);
    }

    public void putByte(String key, byte value) {
        values.put(key, value);
    }

    public void putShort(String key, short value) {
        values.put(key, value);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public void putFloat(String key, float value) {
        values.put(key, value);
    }

    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, (byte) (value ? 1 : 0));
    }

    public void putString(String key, String value) {
        values.put(key, java.util.Objects.requireNonNull(value, "Null string not allowed"));
    }

    public void putByteArray(String key, byte[] value) {
        values.put(key, value.clone());
    }

    public void putIntArray(String key, int[] value) {
        values.put(key, value.clone());
    }

    public void putLongArray(String key, long[] value) {
        values.put(key, value.clone());
    }

    public void putUUID(String key, UUID uuid) {
        long most = uuid.getMostSignificantBits();
        long least = uuid.getLeastSignificantBits();
        putIntArray(key, new int[]{(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    public void put(String key, CompoundTag tag) {
        values.put(key, java.util.Objects.requireNonNull(tag, "Null value not allowed"));
    }

    private Number number(String key) {
        Object value = values.get(key);
        return value instanceof Number n ? n : null;
    }

    public byte getByte(String key) {
        Number n = number(key);
        return n == null ? 0 : n.byteValue();
    }

    public short getShort(String key) {
        Number n = number(key);
        return n == null ? 0 : n.shortValue();
    }

    public int getInt(String key) {
        Number n = number(key);
        return n == null ? 0 : n.intValue();
    }

    public long getLong(String key) {
        Number n = number(key);
        return n == null ? 0L : n.longValue();
    }

    public float getFloat(String key) {
        Number n = number(key);
        return n == null ? 0.0F : n.floatValue();
    }

    public double getDouble(String key) {
        Number n = number(key);
        return n == null ? 0.0D : n.doubleValue();
    }

    public boolean getBoolean(String key) {
        return getByte(key) != 0;
    }

    public String getString(String key) {
        return values.get(key) instanceof String s ? s : "";
    }

    public byte[] getByteArray(String key) {
        return values.get(key) instanceof byte[] a ? a : new byte[0];
    }

    public int[] getIntArray(String key) {
        return values.get(key) instanceof int[] a ? a : new int[0];
    }

    public long[] getLongArray(String key) {
        return values.get(key) instanceof long[] a ? a : new long[0];
    }

    public boolean hasUUID(String key) {
        return values.get(key) instanceof int[] a && a.length == 4;
    }

    public UUID getUUID(String key) {
        int[] a = getIntArray(key);
        if (a.length != 4) {
            throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + a.length + ".");
        }
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    public CompoundTag getCompound(String key) {
        return values.get(key) instanceof CompoundTag t ? t : new CompoundTag();
    }

    public CompoundTag merge(CompoundTag other) {
        for (Map.Entry<String, Object> e : other.values.entrySet()) {
            Object value = e.getValue();
            if (value instanceof CompoundTag t && values.get(e.getKey()) instanceof CompoundTag mine) {
                mine.merge(t);
            } else {
                values.put(e.getKey(), copyValue(value));
            }
        }
        return this;
    }

    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            copy.values.put(e.getKey(), copyValue(e.getValue()));
        }
        return copy;
    }

    private static Object copyValue(Object value) {
        if (value instanceof CompoundTag t) return t.copy();
        if (value instanceof byte[] a) return a.clone();
        if (value instanceof int[] a) return a.clone();
        if (value instanceof long[] a) return a.clone();
        return value;
    }

    // host: binary form (type id, UTF name, payload per entry; 0 ends the compound), as FriendlyByteBuf writes it.
    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object value = e.getValue();
            out.writeByte(typeOf(value));
            out.writeUTF(e.getKey());
            writePayload(out, value);
        }
        out.writeByte(TAG_END);
    }

    private static void writePayload(DataOutput out, Object value) throws IOException {
        switch (typeOf(value)) {
            case TAG_BYTE -> out.writeByte((Byte) value);
            case TAG_SHORT -> out.writeShort((Short) value);
            case TAG_INT -> out.writeInt((Integer) value);
            case TAG_LONG -> out.writeLong((Long) value);
            case TAG_FLOAT -> out.writeFloat((Float) value);
            case TAG_DOUBLE -> out.writeDouble((Double) value);
            case TAG_BYTE_ARRAY -> {
                byte[] a = (byte[]) value;
                out.writeInt(a.length);
                out.write(a);
            }
            case TAG_STRING -> out.writeUTF((String) value);
            case TAG_COMPOUND -> ((CompoundTag) value).write(out);
            case TAG_INT_ARRAY -> {
                int[] a = (int[]) value;
                out.writeInt(a.length);
                for (int v : a) out.writeInt(v);
            }
            case TAG_LONG_ARRAY -> {
                long[] a = (long[]) value;
                out.writeInt(a.length);
                for (long v : a) out.writeLong(v);
            }
            default -> throw new IOException("Unknown tag value " + value);
        }
    }

    // host: reads what write produced.
    public static CompoundTag read(DataInput in) throws IOException {
        CompoundTag tag = new CompoundTag();
        byte type;
        while ((type = in.readByte()) != TAG_END) {
            String key = in.readUTF();
            tag.values.put(key, readPayload(in, type));
        }
        return tag;
    }

    private static Object readPayload(DataInput in, byte type) throws IOException {
        switch (type) {
            case TAG_BYTE: return in.readByte();
            case TAG_SHORT: return in.readShort();
            case TAG_INT: return in.readInt();
            case TAG_LONG: return in.readLong();
            case TAG_FLOAT: return in.readFloat();
            case TAG_DOUBLE: return in.readDouble();
            case TAG_BYTE_ARRAY: {
                byte[] a = new byte[checkedLength(in.readInt())];
                in.readFully(a);
                return a;
            }
            case TAG_STRING: return in.readUTF();
            case TAG_COMPOUND: return read(in);
            case TAG_INT_ARRAY: {
                int[] a = new int[checkedLength(in.readInt())];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return a;
            }
            case TAG_LONG_ARRAY: {
                long[] a = new long[checkedLength(in.readInt())];
                for (int i = 0; i < a.length; i++) a[i] = in.readLong();
                return a;
            }
            default: throw new IOException("Unknown tag type " + type);
        }
    }

    private static int checkedLength(int length) throws IOException {
        if (length < 0 || length > 1 << 24) {
            throw new IOException("Bad array length " + length);
        }
        return length;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CompoundTag other) || other.values.size() != values.size()) {
            return false;
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (!other.values.containsKey(e.getKey()) || !valueEquals(e.getValue(), other.values.get(e.getKey()))) {
                return false;
            }
        }
        return true;
    }

    private static boolean valueEquals(Object a, Object b) {
        if (a instanceof byte[] x && b instanceof byte[] y) return Arrays.equals(x, y);
        if (a instanceof int[] x && b instanceof int[] y) return Arrays.equals(x, y);
        if (a instanceof long[] x && b instanceof long[] y) return Arrays.equals(x, y);
        return a.equals(b);
    }

    @Override
    public int hashCode() {
        int h = 0;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            int vh = v instanceof byte[] x ? Arrays.hashCode(x) : v instanceof int[] x ? Arrays.hashCode(x)
                    : v instanceof long[] x ? Arrays.hashCode(x) : v.hashCode();
            h += e.getKey().hashCode() ^ vh;
        }
        return h;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            Object v = e.getValue();
            sb.append(e.getKey()).append(':');
            switch (typeOf(v)) {
                case TAG_BYTE -> sb.append(v).append('b');
                case TAG_SHORT -> sb.append(v).append('s');
                case TAG_LONG -> sb.append(v).append('L');
                case TAG_FLOAT -> sb.append(v).append('f');
                case TAG_DOUBLE -> sb.append(v).append('d');
                case TAG_STRING -> sb.append('"').append(((String) v).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
                case TAG_BYTE_ARRAY -> sb.append("[B;").append(Arrays.toString((byte[]) v), 1, Arrays.toString((byte[]) v).length());
                case TAG_INT_ARRAY -> sb.append("[I;").append(Arrays.toString((int[]) v), 1, Arrays.toString((int[]) v).length());
                case TAG_LONG_ARRAY -> sb.append("[L;").append(Arrays.toString((long[]) v), 1, Arrays.toString((long[]) v).length());
                default -> sb.append(v);
            }
        }
        return sb.append('}').toString();
    }
}
