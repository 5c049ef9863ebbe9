// Stand-in for Minecraft's FloatTag (not served by any registry): a float tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record FloatTag(float value) implements NumericTag {
    public static FloatTag valueOf(float v) { return new FloatTag(v); }

    @Override public byte getId() { return TAG_FLOAT; }

    @Override public Number getAsNumber() { return value; }

    @Override public void write(DataOutput out) throws IOException { out.writeFloat(value); }

    @Override public String toString() { return value + "f"; }
}
