// Stand-in for Minecraft's DoubleTag (not served by any registry): a double tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record DoubleTag(double value) implements NumericTag {
    public static DoubleTag valueOf(double v) { return new DoubleTag(v); }

    @Override public byte getId() { return TAG_DOUBLE; }

    @Override public Number getAsNumber() { return value; }

    @Override public void write(DataOutput out) throws IOException { out.writeDouble(value); }

    @Override public String toString() { return value + "d"; }
}
