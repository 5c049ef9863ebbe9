// Stand-in for Minecraft's nether generator (not served by any registry): netherrack under a bedrock roof, one wide
// cavern and a lava sea up to y 31.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;

public class NetherGenerator extends ColumnGenerator {
    private static final Holder<Biome> WASTES = biome(Biomes.NETHER_WASTES);

    /** Lowest air (or lava) block of the cavern. */
    private static int floor(int x, int z, long seed) { return 31 + (int) (12 * noise(seed, x, z, 40)); }

    @Override void column(LevelChunk c, int x, int z, long seed) {
        int f = floor(x, z, seed), top = 100 + (int) (12 * noise(seed + 1, x, z, 32));
        set(c, x, 0, z, Blocks.BEDROCK.defaultBlockState());
        fill(c, x, z, 1, f - 1, Blocks.NETHERRACK.defaultBlockState());
        fill(c, x, z, f, 31, Blocks.LAVA.defaultBlockState());
        fill(c, x, z, top, 254, Blocks.NETHERRACK.defaultBlockState());
        set(c, x, 255, z, Blocks.BEDROCK.defaultBlockState());
    }

    @Override public Holder<Biome> getNoiseBiome(int qx, int qy, int qz, long seed) { return WASTES; }

    @Override public int getBaseHeight(int x, int z, long seed) { return Math.max(32, floor(x, z, seed)); }
}
