// Stand-in helper for Minecraft's chunk generators (not served by any registry): fills a chunk column by column, then
// its biomes and heightmaps; seeded hash and value noise.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

public abstract class ColumnGenerator extends ChunkGenerator {
    /** Writes the blocks of the column at world x, z. */
    abstract void column(LevelChunk c, int x, int z, long seed);

    /** Things that span columns (trees), after every column is done. */
    void decorate(LevelChunk c, long seed) {}

    @Override public void fill(LevelChunk c, long seed) {
        int x0 = c.getPos().getMinBlockX(), z0 = c.getPos().getMinBlockZ();
        for (int i = 0; i < 256; i++) column(c, x0 + (i & 15), z0 + (i >> 4), seed);
        decorate(c, seed);
        for (int q = 0; q < 16; q++) {
            for (int s = 0; s < c.getSections().length; s++) {
                LevelChunkSection sec = c.getSection(s);
                int qy0 = c.getSectionYFromSectionIndex(s) << 2;
                for (int qy = 0; qy < 4; qy++) {
                    sec.setBiome(q & 3, qy, q >> 2, getNoiseBiome((x0 >> 2) + (q & 3), qy0 + qy, (z0 >> 2) + (q >> 2), seed));
                }
            }
        }
        for (Heightmap.Types t : Heightmap.Types.values()) c.getOrCreateHeightmap(t).refresh();
    }

    static void set(LevelChunk c, int x, int y, int z, BlockState s) {
        int i = c.getSectionIndex(y);
        if (i >= 0 && i < c.getSections().length) c.getSection(i).setBlockState(x & 15, y & 15, z & 15, s);
    }

    /** Blocks y0..y1 (inclusive) of a column. */
    static void fill(LevelChunk c, int x, int z, int y0, int y1, BlockState s) {
        for (int y = y0; y <= y1; y++) set(c, x, y, z, s);
    }

    static Holder<Biome> biome(ResourceKey<Biome> k) { return BuiltInRegistries.BIOME.getHolderOrThrow(k); }

    static long hash(long seed, int a, int b) {
        long h = seed ^ a * 0x9E3779B97F4A7C15L ^ b * 0xC2B2AE3D27D4EB4FL;
        h = (h ^ h >>> 33) * 0xFF51AFD7ED558CCDL;
        h = (h ^ h >>> 33) * 0xC4CEB9FE1A85EC53L;
        return h ^ h >>> 33;
    }

    /** 0..1 from bits of a hash. */
    static double unit(long h, int shift) { return (h >>> shift & 0xFFFF) / 65536.0; }

    /** Smooth value noise in -1..1 with a feature size of scale blocks. */
    static double noise(long seed, double x, double z, double scale) {
        x /= scale;
        z /= scale;
        int ix = (int) Math.floor(x), iz = (int) Math.floor(z);
        double fx = x - ix, fz = z - iz;
        fx = fx * fx * (3 - 2 * fx);
        fz = fz * fz * (3 - 2 * fz);
        double a = unit(hash(seed, ix, iz), 0), b = unit(hash(seed, ix + 1, iz), 0);
        double c = unit(hash(seed, ix, iz + 1), 0), d = unit(hash(seed, ix + 1, iz + 1), 0);
        return 2 * (a + (b - a) * fx + (c - a + (d - c - b + a) * fx) * fz) - 1;
    }
}
