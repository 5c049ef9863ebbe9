// Stand-in for Minecraft's ByteArrayTag (not served by any registry): a byte array tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Holds only the array; the game's ByteArrayTag is also a list of ByteTag, which this stub leaves
 * out.
 */
public final class ByteArrayTag implements Tag {
    private final byte[] data;

    public ByteArrayTag(byte[] data) { this.data = data; }

    public byte[] getAsByteArray() { return data; }

    @Override public byte getId() { return TAG_BYTE_ARRAY; }

    @Override public Tag copy() { return new ByteArrayTag(data.clone()); }

    @Override public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        out.write(data);
    }

    @Override public String toString() {
        return IntStream.range(0, data.length).mapToObj(i -> data[i] + "B").collect(Collectors.joining(",", "[B;", "]"));
    }
}
