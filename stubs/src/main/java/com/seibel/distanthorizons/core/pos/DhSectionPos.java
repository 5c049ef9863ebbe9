// Stand-in for Distant Horizons' DhSectionPos (not served by any registry): a LOD section packed in a long.
package com.seibel.distanthorizons.core.pos;

/** Bits 56..63 the detail k (columns 2^k blocks wide, sections of 64x64 columns), 28..55 section x, 0..27 section z. */
public final class DhSectionPos {
    private DhSectionPos() {}

    public static long encode(byte detail, int x, int z) { return (long) detail << 56 | (x & 0xFFFFFFFL) << 28 | z & 0xFFFFFFFL; }

    public static byte getDetailLevel(long pos) { return (byte) (pos >>> 56); }

    public static int getBlockWidth(long pos) { return 64 << getDetailLevel(pos); }

    public static int getMinCornerBlockX(long pos) { return (int) (pos << 8 >> 36) * getBlockWidth(pos); }

    public static int getMinCornerBlockZ(long pos) { return (int) (pos << 36 >> 36) * getBlockWidth(pos); }
}
