// Stand-in for Minecraft's end generator (not served by any registry): one end stone island around 0,0 over the void.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;

public class EndGenerator extends ColumnGenerator {
    private static final Holder<Biome> END = biome(Biomes.THE_END);

    /** 0 at the rim of the island, 1 at its middle, negative off it. */
    private static double inside(int x, int z, long seed) {
        double r = 150 + 15 * noise(seed, x, z, 40);
        return 1 - (x * (double) x + z * (double) z) / (r * r);
    }

    private static int top(double t, int x, int z, long seed) { return 55 + (int) (3 * t + 2 * noise(seed + 1, x, z, 16)); }

    @Override void column(LevelChunk c, int x, int z, long seed) {
        double t = inside(x, z, seed);
        if (t <= 0) return;
        int top = top(t, x, z, seed);
        fill(c, x, z, top - 4 - (int) (50 * Math.sqrt(t)), top, Blocks.END_STONE.defaultBlockState());
    }

    @Override public Holder<Biome> getNoiseBiome(int qx, int qy, int qz, long seed) { return END; }

    @Override public int getBaseHeight(int x, int z, long seed) {
        double t = inside(x, z, seed);
        return t <= 0 ? 0 : top(t, x, z, seed) + 1;
    }
}
