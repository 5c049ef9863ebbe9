// Stand-in for Minecraft's ChunkGenerator (not served by any registry): makes the blocks and biomes of new chunks.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

public abstract class ChunkGenerator {
    /** Fills a new, empty chunk's blocks and biomes for the world seed. */
    public abstract void fill(LevelChunk chunk, long seed);

    /** The biome the generator lays at quart (4-block) coordinates, without generating anything. */
    public abstract Holder<Biome> getNoiseBiome(int qx, int qy, int qz, long seed);

    /** Y of the first free block above the ground at x, z (where a player spawns). */
    public abstract int getBaseHeight(int x, int z, long seed);
}
