// Stand-in for Minecraft's SectionPos (not served by any registry): a 16^3 section position, packed 22/20/22 bits.
package net.minecraft.core;

import net.minecraft.world.level.ChunkPos;

public class SectionPos extends Vec3i {
    private SectionPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static SectionPos of(int x, int y, int z) { return new SectionPos(x, y, z); }

    public static SectionPos of(BlockPos p) { return new SectionPos(p.getX() >> 4, p.getY() >> 4, p.getZ() >> 4); }

    public static SectionPos of(ChunkPos c, int y) { return new SectionPos(c.x, y, c.z); }

    public static SectionPos of(long packed) { return new SectionPos(x(packed), y(packed), z(packed)); }

    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | (long) y & 0xFFFFFL | ((long) z & 0x3FFFFFL) << 20;
    }

    public static int x(long packed) { return (int) (packed >> 42); }

    public static int y(long packed) { return (int) (packed << 44 >> 44); }

    public static int z(long packed) { return (int) (packed << 22 >> 42); }

    public long asLong() { return asLong(x, y, z); }

    public int x() { return x; }

    public int y() { return y; }

    public int z() { return z; }

    public int minBlockX() { return x << 4; }

    public int minBlockY() { return y << 4; }

    public int minBlockZ() { return z << 4; }

    public BlockPos origin() { return new BlockPos(minBlockX(), minBlockY(), minBlockZ()); }

    public ChunkPos chunk() { return new ChunkPos(x, z); }
}
