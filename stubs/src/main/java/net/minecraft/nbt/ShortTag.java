// Stand-in for Minecraft's ShortTag (not served by any registry): a 16-bit integer tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ShortTag(short value) implements NumericTag {
    public static ShortTag valueOf(short v) { return new ShortTag(v); }

    @Override public byte getId() { return TAG_SHORT; }

    @Override public Number getAsNumber() { return value; }

    @Override public void write(DataOutput out) throws IOException { out.writeShort(value); }

    @Override public String toString() { return value + "s"; }
}
