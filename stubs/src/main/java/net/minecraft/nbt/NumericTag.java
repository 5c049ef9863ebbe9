// Stand-in for Minecraft's NumericTag (not served by any registry): a tag holding one number.
package net.minecraft.nbt;

public interface NumericTag extends Tag {
    Number getAsNumber();

    default byte getAsByte() { return getAsNumber().byteValue(); }

    default int getAsInt() { return getAsNumber().intValue(); }

    default long getAsLong() { return getAsNumber().longValue(); }

    default float getAsFloat() { return getAsNumber().floatValue(); }

    default double getAsDouble() { return getAsNumber().doubleValue(); }

    @Override default Tag copy() { return this; }
}
