// Stand-in for Minecraft's ServerLevel (not served by any registry): the server's copy of a dimension, which holds the
// real world: its generated and saved chunks, its entities and time.
package net.minecraft.server.level;

import com.mojang.datafixers.util.Pair;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.BiomeSearch;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final List<ServerPlayer> players = new ArrayList<>();
    private final long seed;
    public final RandomSource random;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, ChunkGenerator generator, long seed, Path regionDir) {
        super(dimension, typeOf(dimension), false);
        this.server = server;
        this.seed = seed;
        this.random = RandomSource.create(seed);
        this.chunkSource = new ServerChunkCache(this, generator, regionDir);
    }

    public MinecraftServer getServer() { return server; }

    public long getSeed() { return seed; }

    @Override public ServerChunkCache getChunkSource() { return chunkSource; }

    @Override public Entity getEntity(int id) { return entities.get(id); }

    @Override public List<ServerPlayer> players() { return players; }

    @Override protected Iterable<Entity> allEntities() { return entities.values(); }

    public Iterable<Entity> getAllEntities() { return entities.values(); }

    public void setTime(long gameTime, long dayTime) {
        this.gameTime = gameTime;
        this.dayTime = dayTime;
    }

    public BlockPos getSharedSpawnPos() { return server.getSpawn(); }

    public boolean addFreshEntity(Entity e) {
        if (e.isRemoved() || entities.containsKey(e.getId())) return false;
        e.setLevel(this);
        entities.put(e.getId(), e);
        return true;
    }

    public void addNewPlayer(ServerPlayer p) {
        players.add(p);
        entities.put(p.getId(), p);
        chunkSource.chunkMap.addPlayer(p);
    }

    public void removePlayer(ServerPlayer p) {
        players.remove(p);
        entities.remove(p.getId());
        chunkSource.chunkMap.removePlayer(p);
    }

    @Override public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        // The change is sent only when flag 2 is set, whereas Minecraft's ServerLevel passes on
        // every call because Level.setBlock already checks that flag before calling.
        if ((flags & 2) != 0) chunkSource.chunkMap.blockChanged(pos);
    }

    /** One tick: time, the entities in loaded chunks, then what the players see. */
    public void tick() {
        gameTime++;
        if (server.getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) dayTime++;
        for (Entity e : new ArrayList<>(entities.values())) {
            if (!e.isRemoved() && hasChunk(e.getBlockX() >> 4, e.getBlockZ() >> 4)) e.tick();
        }
        chunkSource.tick();
        entities.values().removeIf(Entity::isRemoved);
    }

    public Pair<BlockPos, Holder<Biome>> findClosestBiome3d(Predicate<Holder<Biome>> test, BlockPos origin, int radius,
                                                           int horizontalStep, int verticalStep) {
        return BiomeSearch.findClosestBiome3d(chunkSource.generator, seed, test, origin, radius, horizontalStep,
                verticalStep, getMinBuildHeight(), getMaxBuildHeight());
    }
}
