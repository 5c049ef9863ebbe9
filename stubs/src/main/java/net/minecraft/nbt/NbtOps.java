// Stand-in for Minecraft's NbtOps (not served by any registry): DynamicOps over NBT tags, for codecs.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {}

    @Override public Tag createString(String value) { return StringTag.valueOf(value); }

    @Override public Tag createInt(int value) { return IntTag.valueOf(value); }

    @Override public Tag createLongArray(long[] values) { return new LongArrayTag(values); }

    @Override public Tag createList(List<Tag> values) {
        ListTag l = new ListTag();
        l.addAll(values);
        return l;
    }

    @Override public Tag createMap(Map<String, Tag> values) {
        CompoundTag c = new CompoundTag();
        values.forEach(c::put);
        return c;
    }

    @Override public DataResult<String> getStringValue(Tag t) {
        return t instanceof StringTag s ? DataResult.success(s.value()) : DataResult.error(() -> "Not a string: " + t);
    }

    @Override public DataResult<Number> getNumberValue(Tag t) {
        return t instanceof NumericTag n ? DataResult.success(n.getAsNumber()) : DataResult.error(() -> "Not a number: " + t);
    }

    @Override public DataResult<long[]> getLongArray(Tag t) {
        return t instanceof LongArrayTag a ? DataResult.success(a.getAsLongArray()) : DataResult.error(() -> "Not a long array: " + t);
    }

    @Override public DataResult<List<Tag>> getList(Tag t) {
        return t instanceof ListTag l ? DataResult.success(l) : DataResult.error(() -> "Not a list: " + t);
    }

    @Override public DataResult<Tag> get(Tag map, String key) {
        Tag t = map instanceof CompoundTag c ? c.get(key) : null;
        return t != null ? DataResult.success(t) : DataResult.error(() -> "No key " + key + " in " + map);
    }

    @Override public DataResult<Map<String, Tag>> getMap(Tag t) {
        return t instanceof CompoundTag c ? DataResult.success(Collections.unmodifiableMap(c.tags))
                : DataResult.error(() -> "Not a map: " + t);
    }
}
