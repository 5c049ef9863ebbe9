// Stand-in for Minecraft's ChunkPos (not served by any registry): a 16x16 column position.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public class ChunkPos {
    public final int x;
    public final int z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public ChunkPos(BlockPos pos) {
        this(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public static long asLong(int x, int z) {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }

    public static int getX(long key) { return (int) key; }

    public static int getZ(long key) { return (int) (key >>> 32); }

    public long toLong() { return asLong(x, z); }

    public int getRegionX() { return x >> 5; }

    public int getRegionZ() { return z >> 5; }

    public int getRegionLocalX() { return x & 31; }

    public int getRegionLocalZ() { return z & 31; }

    public int getMinBlockX() { return x << 4; }

    public int getMinBlockZ() { return z << 4; }

    @Override public boolean equals(Object o) { return o instanceof ChunkPos c && c.x == x && c.z == z; }

    @Override public int hashCode() { return 31 * x + z; }

    @Override public String toString() { return "[" + x + ", " + z + "]"; }
}
