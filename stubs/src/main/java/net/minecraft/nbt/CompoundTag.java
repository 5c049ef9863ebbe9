// Stand-in for Minecraft's CompoundTag (not served by any registry): named tags, kept sorted by name.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class CompoundTag implements Tag {
    private static final Pattern BARE_KEY = Pattern.compile("[A-Za-z0-9._+-]+");
    /**
     * A TreeMap sorts the names, so write and toString go in name order. Minecraft's CompoundTag
     * keeps a HashMap with no set order.
     */
    final Map<String, Tag> tags = new TreeMap<>();

    public Tag put(String k, Tag t) { return tags.put(k, t); }

    public void putByte(String k, byte v) { put(k, ByteTag.valueOf(v)); }

    public void putBoolean(String k, boolean v) { putByte(k, (byte) (v ? 1 : 0)); }

    public void putInt(String k, int v) { put(k, IntTag.valueOf(v)); }

    public void putLong(String k, long v) { put(k, LongTag.valueOf(v)); }

    public void putFloat(String k, float v) { put(k, FloatTag.valueOf(v)); }

    public void putDouble(String k, double v) { put(k, DoubleTag.valueOf(v)); }

    public void putString(String k, String v) { put(k, StringTag.valueOf(v)); }

    public void putByteArray(String k, byte[] v) { put(k, new ByteArrayTag(v)); }

    public Tag get(String k) { return tags.get(k); }

    // Getters answer 0, "", an empty array or a new empty tag when the key is absent or of another type.
    public byte getByte(String k) { return tags.get(k) instanceof NumericTag n ? n.getAsByte() : 0; }

    public boolean getBoolean(String k) { return getByte(k) != 0; }

    public int getInt(String k) { return tags.get(k) instanceof NumericTag n ? n.getAsInt() : 0; }

    public long getLong(String k) { return tags.get(k) instanceof NumericTag n ? n.getAsLong() : 0; }

    public float getFloat(String k) { return tags.get(k) instanceof NumericTag n ? n.getAsFloat() : 0; }

    public double getDouble(String k) { return tags.get(k) instanceof NumericTag n ? n.getAsDouble() : 0; }

    public String getString(String k) { return tags.get(k) instanceof StringTag s ? s.value() : ""; }

    public long[] getLongArray(String k) { return tags.get(k) instanceof LongArrayTag a ? a.getAsLongArray() : new long[0]; }

    public CompoundTag getCompound(String k) { return tags.get(k) instanceof CompoundTag c ? c : new CompoundTag(); }

    /** The list under k if its elements are of the given type (or it is empty). */
    public ListTag getList(String k, int type) {
        return tags.get(k) instanceof ListTag l && (l.isEmpty() || l.getElementType() == type) ? l : new ListTag();
    }

    public boolean contains(String k) { return tags.containsKey(k); }

    public boolean contains(String k, int type) {
        Tag t = tags.get(k);
        return t != null && (t.getId() == type || type == TAG_ANY_NUMERIC && t instanceof NumericTag);
    }

    public boolean isEmpty() { return tags.isEmpty(); }

    public int size() { return tags.size(); }

    public void remove(String k) { tags.remove(k); }

    @Override public byte getId() { return TAG_COMPOUND; }

    @Override public CompoundTag copy() {
        CompoundTag c = new CompoundTag();
        tags.forEach((k, t) -> c.put(k, t.copy()));
        return c;
    }

    @Override public void write(DataOutput out) throws IOException {
        for (var e : tags.entrySet()) {
            out.writeByte(e.getValue().getId());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }

    @Override public String toString() {
        return tags.entrySet().stream()
                .map(e -> (BARE_KEY.matcher(e.getKey()).matches() ? e.getKey() : StringTag.quote(e.getKey())) + ":" + e.getValue())
                .collect(Collectors.joining(",", "{", "}"));
    }
}
