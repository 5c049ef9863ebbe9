// Stand-in for Minecraft's ServerChunkCache (not served by any registry): the server level's loaded chunks, made by
// the generator or read from the world's region files, lit, and saved again when they are unloaded.
package net.minecraft.server.level;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;
import net.minecraft.world.level.chunk.storage.RegionFile;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

public class ServerChunkCache extends ChunkSource {
    private final ServerLevel level;
    final ChunkGenerator generator;
    public final ChunkMap chunkMap;
    private final LevelLightEngine light;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Path regionDir;
    private final Map<Long, RegionFile> regions = new HashMap<>();
    private int ticks;

    ServerChunkCache(ServerLevel level, ChunkGenerator generator, Path regionDir) {
        this.level = level;
        this.generator = generator;
        this.regionDir = regionDir;
        this.light = new LevelLightEngine(level);
        this.chunkMap = new ChunkMap(level);
    }

    @Override public LevelChunk getChunk(int x, int z, boolean load) {
        LevelChunk c = chunks.get(ChunkPos.asLong(x, z));
        // Loads or generates the whole chunk at once on the calling thread, whereas Minecraft's
        // cache takes a chunk through staged generation steps on worker threads while the server
        // thread waits.
        return c != null || !load ? c : load(new ChunkPos(x, z));
    }

    @Override public LevelLightEngine getLightEngine() { return light; }

    public ChunkGenerator getGenerator() { return generator; }

    @Override public int getLoadedChunksCount() { return chunks.size(); }

    private LevelChunk load(ChunkPos pos) {
        LevelChunk c = null;
        try {
            RegionFile rf = region(pos, false);
            if (rf != null && rf.hasChunk(pos)) {
                try (DataInputStream in = rf.getChunkDataInputStream(pos)) {
                    c = ChunkSerializer.read(level, pos, NbtIo.read(in));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("chunk " + pos, e);
        }
        boolean fresh = c == null;
        if (fresh) {
            c = new LevelChunk(level, pos, BuiltInRegistries.BIOME.getHolderOrThrow(Biomes.PLAINS));
            generator.fill(c, level.getSeed());
        }
        chunks.put(pos.toLong(), c);
        light.lightChunk(c);
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(level, c));
        return c;
    }

    private RegionFile region(ChunkPos pos, boolean create) throws IOException {
        long key = ChunkPos.asLong(pos.getRegionX(), pos.getRegionZ());
        RegionFile rf = regions.get(key);
        if (rf != null) return rf;
        Path file = regionDir.resolve("r." + pos.getRegionX() + "." + pos.getRegionZ() + ".mca");
        if (!create && !Files.exists(file)) return null;
        Files.createDirectories(regionDir);
        rf = new RegionFile(new RegionStorageInfo(regionDir.toString(), level.dimension(), "chunk"), file, regionDir, false);
        regions.put(key, rf);
        return rf;
    }

    private void save(LevelChunk c) {
        if (!c.unsaved) return;
        try (DataOutputStream out = region(c.getPos(), true).getChunkDataOutputStream(c.getPos())) {
            NbtIo.write(ChunkSerializer.write(level, c), out);
        } catch (IOException e) {
            throw new UncheckedIOException("chunk " + c.getPos(), e);
        }
        c.unsaved = false;
    }

    void tick() {
        chunkMap.tick();
        // Unloading is checked only once every 100 ticks, against the chunk map, whereas Minecraft
        // unloads a chunk when its load tickets run out.
        if (++ticks % 100 != 0) return;
        // Chunks that no player is near any more are saved and dropped.
        for (LevelChunk c : new ArrayList<>(chunks.values())) {
            if (chunkMap.isNeeded(c.getPos())) continue;
            save(c);
            chunks.remove(c.getPos().toLong());
            light.removeChunk(c.getPos());
            NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(level, c));
        }
    }

    /** Saves every changed chunk and closes the region files. */
    public void close() {
        chunks.values().forEach(this::save);
        try {
            for (RegionFile rf : regions.values()) rf.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        regions.clear();
    }
}
