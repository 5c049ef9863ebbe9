// Stand-in for Minecraft's ByteTag (not served by any registry): a byte tag (also booleans).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ByteTag(byte value) implements NumericTag {
    public static ByteTag valueOf(byte v) { return new ByteTag(v); }

    @Override public byte getId() { return TAG_BYTE; }

    @Override public Number getAsNumber() { return value; }

    @Override public void write(DataOutput out) throws IOException { out.writeByte(value); }

    @Override public String toString() { return value + "b"; }
}
