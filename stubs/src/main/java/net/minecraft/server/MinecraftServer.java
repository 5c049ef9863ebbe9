// Stand-in for Minecraft's MinecraftServer (not served by any registry): the server of a world: its levels, players,
// tasks and ticks, and the save in its folder (level.dat plus region files per dimension).
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;

public abstract class MinecraftServer {
    private final Path worldDir;
    private final String levelName;
    private final long seed;
    private final WorldDimensions dimensions;
    private final GameRules gameRules;
    private final GameType gameType;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    /** What level.dat held, or null for a new world. */
    public final CompoundTag saved;
    private boolean running;

    protected MinecraftServer(Path worldDir, String levelName, long seed, WorldDimensions dimensions, GameRules rules,
                              GameType gameType, CompoundTag saved) {
        this.worldDir = worldDir;
        this.levelName = levelName;
        this.seed = seed;
        this.dimensions = dimensions;
        this.gameRules = rules;
        this.gameType = gameType;
        this.saved = saved;
    }

    /** Reads level.dat: name, seed, preset, rules, game mode, time and the player. */
    protected static CompoundTag readLevelData(Path dir) {
        try {
            return NbtIo.readCompressed(dir.resolve(LevelResource.LEVEL_DATA_FILE.id())).getCompound("Data");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    protected static WorldDimensions dimensionsOf(CompoundTag data) {
        ResourceKey<WorldPreset> key = ResourceKey.create(net.minecraft.core.registries.Registries.WORLD_PRESET,
                ResourceLocation.parse(data.getString("Preset")));
        return BuiltInRegistries.WORLD_PRESET.getHolderOrThrow(key).value().createWorldDimensions();
    }

    /** Creates the levels of every dimension the world has. */
    public void initServer() {
        running = true;
        // Only the three vanilla dimensions are looked at. Minecraft creates a level for every
        // dimension stem the world defines.
        for (ResourceKey<Level> dim : new ResourceKey[]{Level.OVERWORLD, Level.NETHER, Level.END}) {
            ChunkGenerator gen = dimensions.generator(dim);
            if (gen == null) continue;
            String sub = dim == Level.NETHER ? "DIM-1" : dim == Level.END ? "DIM1" : ".";
            ServerLevel l = new ServerLevel(this, dim, gen, seed, worldDir.resolve(sub).resolve("region").normalize());
            if (saved != null && dim == Level.OVERWORLD) l.setTime(saved.getLong("Time"), saved.getLong("DayTime"));
            levels.put(dim, l);
            NeoForge.EVENT_BUS.post(new LevelEvent.Load(l));
        }
        if (saved != null) gameRules.loadFromTag(saved.getCompound("GameRules"));
        else saveLevelData();
    }

    public void execute(Runnable task) { tasks.add(task); }

    /** One server tick: queued tasks, then every level. */
    public void tickServer() {
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
        for (ServerLevel l : levels.values()) l.tick();
    }

    /** How far players see, in chunks. */
    public abstract int getViewDistance();

    public ServerLevel getLevel(ResourceKey<Level> dim) { return levels.get(dim); }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public PlayerList getPlayerList() { return playerList; }

    public GameRules getGameRules() { return gameRules; }

    public GameType getDefaultGameType() { return gameType; }

    /**
     * This is always the fixed builtin set of five registries, not a per-server registry access as
     * in Minecraft.
     */
    public RegistryAccess registryAccess() { return RegistryAccess.BUILTIN; }

    public long getSeed() { return seed; }

    public Path getWorldPath(LevelResource r) { return worldDir.resolve(r.id()); }

    public BlockPos getSpawn() {
        if (saved != null && saved.contains("SpawnY")) return new BlockPos(saved.getInt("SpawnX"), saved.getInt("SpawnY"), saved.getInt("SpawnZ"));
        return new BlockPos(0, dimensions.generator(Level.OVERWORLD).getBaseHeight(0, 0, seed), 0);
    }

    private void saveLevelData() {
        CompoundTag d = new CompoundTag();
        d.putString("LevelName", levelName);
        d.putLong("RandomSeed", seed);
        d.putString("Preset", dimensions.preset().location().toString());
        // The game mode is written as its enum name and the world as a preset id. Minecraft's
        // level.dat stores the game mode as an int and the generators under WorldGenSettings.
        d.putString("GameType", gameType.name());
        ServerLevel o = overworld();
        d.putLong("Time", o.getGameTime());
        d.putLong("DayTime", o.getDayTime());
        BlockPos spawn = getSpawn();
        d.putInt("SpawnX", spawn.getX());
        d.putInt("SpawnY", spawn.getY());
        d.putInt("SpawnZ", spawn.getZ());
        d.put("GameRules", gameRules.createTag());
        CompoundTag player = playerList.savePlayer();
        if (player != null) d.put("Player", player);
        CompoundTag root = new CompoundTag();
        root.put("Data", d);
        try {
            Files.createDirectories(worldDir);
            NbtIo.writeCompressed(root, worldDir.resolve(LevelResource.LEVEL_DATA_FILE.id()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Saves the world and unloads the levels. */
    public void stopServer() {
        if (!running) return;
        running = false;
        saveLevelData();
        for (ServerLevel l : levels.values()) {
            l.getChunkSource().close();
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(l));
        }
    }
}
