// Stand-in for Minecraft's ChunkSource (not served by any registry): the chunks a level holds, and their light.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.lighting.LevelLightEngine;

public abstract class ChunkSource {
    /** The chunk, or null when it is not loaded and load is false (or cannot be had). */
    public abstract LevelChunk getChunk(int x, int z, boolean load);

    public abstract LevelLightEngine getLightEngine();

    public abstract int getLoadedChunksCount();
}
