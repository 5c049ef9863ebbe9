// Stand-in for Minecraft's FlatLevelSource (not served by any registry): the default superflat, bedrock, 2 dirt, grass.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Layers are fixed here, unlike Minecraft's FlatLevelSource, which reads its layers and biome from
 * FlatLevelGeneratorSettings.
 */
public class FlatLevelSource extends ColumnGenerator {
    private static final Holder<Biome> PLAINS = biome(Biomes.PLAINS);

    @Override void column(LevelChunk c, int x, int z, long seed) {
        set(c, x, -64, z, Blocks.BEDROCK.defaultBlockState());
        fill(c, x, z, -63, -62, Blocks.DIRT.defaultBlockState());
        set(c, x, -61, z, Blocks.GRASS_BLOCK.defaultBlockState());
    }

    @Override public Holder<Biome> getNoiseBiome(int qx, int qy, int qz, long seed) { return PLAINS; }

    @Override public int getBaseHeight(int x, int z, long seed) { return -60; }
}
