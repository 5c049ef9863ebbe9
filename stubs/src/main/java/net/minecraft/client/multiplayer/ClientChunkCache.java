// Stand-in for Minecraft's ClientChunkCache (not served by any registry): the chunks the server sent, and their light.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ClientChunkCache extends ChunkSource {
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final LevelLightEngine light;

    public ClientChunkCache(ClientLevel level) { this.light = new LevelLightEngine(level); }

    @Override public LevelChunk getChunk(int x, int z, boolean load) { return chunks.get(ChunkPos.asLong(x, z)); }

    @Override public LevelLightEngine getLightEngine() { return light; }

    @Override public int getLoadedChunksCount() { return chunks.size(); }

    void replaceWithPacketData(LevelChunk c) { chunks.put(c.getPos().toLong(), c); }

    /** The chunk leaves; its light stays until the light queue removes it. */
    LevelChunk drop(int x, int z) { return chunks.remove(ChunkPos.asLong(x, z)); }

    Iterable<LevelChunk> all() { return chunks.values(); }
}
