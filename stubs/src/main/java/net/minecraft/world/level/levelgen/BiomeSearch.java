// Stand-in for the biome search of Minecraft's BiomeSource (not served by any registry): the nearest column, ring by
// ring, where the generator lays a wanted biome.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import com.mojang.datafixers.util.Pair;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGenerator;

public final class BiomeSearch {
    private BiomeSearch() {}

    /** Square rings of horizontalStep around the origin, nearest first; in each column the heights spiral out from
     *  origin.y by verticalStep within [minY, maxY). Null when nothing within radius matches. */
    public static Pair<BlockPos, Holder<Biome>> findClosestBiome3d(ChunkGenerator gen, long seed, Predicate<Holder<Biome>> test,
            BlockPos origin, int radius, int horizontalStep, int verticalStep, int minY, int maxY) {
        int oy = origin.getY();
        for (int r = 0; r <= radius / horizontalStep; r++) {
            for (int i = -r; i <= r; i++) {
                boolean side = Math.abs(i) == r;
                for (int j = -r; j <= r; j += side ? 1 : 2 * r) {
                    int x = origin.getX() + i * horizontalStep, z = origin.getZ() + j * horizontalStep;
                    for (int k = 0; oy + k * verticalStep < maxY || oy - k * verticalStep >= minY; k++) {
                        for (int y = oy + k * verticalStep, n = k == 0 ? 1 : 2; n-- > 0; y = oy - k * verticalStep) {
                            if (y < minY || y >= maxY) continue;
                            Holder<Biome> b = gen.getNoiseBiome(x >> 2, y >> 2, z >> 2, seed);
                            if (test.test(b)) return Pair.of(new BlockPos(x, y, z), b);
                        }
                    }
                }
            }
        }
        return null;
    }
}
