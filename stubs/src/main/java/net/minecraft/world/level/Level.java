// Stand-in for Minecraft's Level (not served by any registry): a dimension's blocks, light, biomes, time and entities,
// shared by the server's and the client's levels.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public abstract class Level implements LevelAccessor, BlockAndTintGetter {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final boolean clientSide;
    protected long gameTime;
    protected long dayTime;

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, boolean clientSide) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.clientSide = clientSide;
    }

    private static ResourceKey<Level> key(String name) { return keyOf(ResourceLocation.withDefaultNamespace(name)); }

    /** The dimension key of an id such as minecraft:the_nether. */
    public static ResourceKey<Level> keyOf(ResourceLocation id) {
        return ResourceKey.create(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("dimension")), id);
    }

    public static DimensionType typeOf(ResourceKey<Level> dim) {
        return dim == NETHER ? DimensionType.NETHER : dim == END ? DimensionType.END : DimensionType.OVERWORLD;
    }

    public ResourceKey<Level> dimension() { return dimension; }

    public DimensionType dimensionType() { return dimensionType; }

    @Override public boolean isClientSide() { return clientSide; }

    public abstract ChunkSource getChunkSource();

    public abstract Entity getEntity(int id);

    public abstract List<? extends Player> players();

    protected abstract Iterable<Entity> allEntities();

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : allEntities()) {
            if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        }
        return out;
    }

    public RegistryAccess registryAccess() { return RegistryAccess.BUILTIN; }

    public <T> HolderLookup<T> holderLookup(ResourceKey<? extends Registry<? extends T>> key) {
        return registryAccess().registryOrThrow(key);
    }

    public int getMinBuildHeight() { return dimensionType.minY(); }

    public int getMaxBuildHeight() { return dimensionType.minY() + dimensionType.height(); }

    public int getHeight() { return dimensionType.height(); }

    public int getMinSection() { return getMinBuildHeight() >> 4; }

    public int getMaxSection() { return (getMaxBuildHeight() - 1 >> 4) + 1; }

    public int getSectionsCount() { return getMaxSection() - getMinSection(); }

    public boolean isOutsideBuildHeight(int y) { return y < getMinBuildHeight() || y >= getMaxBuildHeight(); }

    public int getSeaLevel() { return dimension == OVERWORLD ? 63 : dimension == NETHER ? 32 : 0; }

    public long getGameTime() { return gameTime; }

    public long getDayTime() { return dayTime; }

    public LevelChunk getChunk(int x, int z) { return getChunkSource().getChunk(x, z, true); }

    public LevelChunk getChunk(BlockPos p) { return getChunk(p.getX() >> 4, p.getZ() >> 4); }

    public boolean hasChunk(int x, int z) { return getChunkSource().getChunk(x, z, false) != null; }

    private LevelChunk loaded(BlockPos p) { return getChunkSource().getChunk(p.getX() >> 4, p.getZ() >> 4, !clientSide); }

    @Override public BlockState getBlockState(BlockPos p) {
        // Heights outside the build range give plain air here, where Minecraft's Level gives void
        // air.
        LevelChunk c = isOutsideBuildHeight(p.getY()) ? null : loaded(p);
        return c == null ? Blocks.AIR.defaultBlockState() : c.getBlockState(p);
    }

    @Override public BlockEntity getBlockEntity(BlockPos p) {
        LevelChunk c = loaded(p);
        return c == null ? null : c.getBlockEntity(p);
    }

    /** Sets the block; flags as in the game (1 update neighbours, 2 send to clients). */
    public boolean setBlock(BlockPos p, BlockState state, int flags) {
        LevelChunk c = isOutsideBuildHeight(p.getY()) ? null : loaded(p);
        if (c == null) return false;
        BlockState old = c.setBlockState(p, state, false);
        if (old == null) return false;
        onBlockChanged(p.immutable(), old, state);
        // Flags reach only this call, and it does nothing in this stub, so no neighbour or shape
        // updates ever run, even with bit 1 set, unlike Minecraft's setBlock.
        sendBlockUpdated(p, old, state, flags);
        return true;
    }

    /** Light and other bookkeeping after a block changed. */
    protected void onBlockChanged(BlockPos p, BlockState old, BlockState now) {
        getChunkSource().getLightEngine().checkBlock(p);
    }

    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}

    public Holder<Biome> getBiome(BlockPos p) {
        LevelChunk c = loaded(p);
        if (c == null) return registryAccess().registryOrThrow(Registries.BIOME).getHolderOrThrow(Biomes.PLAINS);
        // The biome is read at the exact quarter-block cell. Minecraft's getBiome goes through its
        // biome manager, which jitters the lookup by the world seed, so blocks near a cell border
        // can get a neighbouring biome there.
        return c.getNoiseBiome(p.getX() >> 2, p.getY() >> 2, p.getZ() >> 2);
    }

    /** First free Y above the column's topmost block of that kind. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        LevelChunk c = getChunkSource().getChunk(x >> 4, z >> 4, !clientSide);
        return c == null ? getMinBuildHeight() : c.getHeight(type, x & 15, z & 15) + 1;
    }

    @Override public int getBrightness(LightLayer layer, BlockPos p) {
        return getChunkSource().getLightEngine().getLayerListener(layer).getLightValue(p);
    }

    public boolean canSeeSky(BlockPos p) { return p.getY() >= getHeight(Heightmap.Types.WORLD_SURFACE, p.getX(), p.getZ()); }

    /** Sky straight up through nothing but water and see-through blocks. */
    public boolean canSeeSkyFromBelowWater(BlockPos p) {
        if (p.getY() >= getSeaLevel()) return canSeeSky(p);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos(p.getX(), getSeaLevel(), p.getZ());
        if (!canSeeSky(m)) return false;
        for (m.setY(m.getY() - 1); m.getY() > p.getY(); m.setY(m.getY() - 1)) {
            BlockState s = getBlockState(m);
            if (s.canOcclude() && s.getFluidState().isEmpty()) return false;
        }
        return true;
    }
}
