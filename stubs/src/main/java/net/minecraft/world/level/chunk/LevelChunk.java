// Stand-in for Minecraft's LevelChunk (not served by any registry): a loaded 16-wide column of sections with its
// heightmaps and block entities.
package net.minecraft.world.level.chunk;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk implements ChunkAccess {
    private final Level level;
    private final ChunkPos pos;
    private final LevelChunkSection[] sections;
    private final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    /** Changed since it was generated or loaded: must be saved. */
    public boolean unsaved;

    public LevelChunk(Level level, ChunkPos pos, Holder<Biome> biome) {
        this(level, pos, new LevelChunkSection[level.getSectionsCount()]);
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection(biome);
    }

    public LevelChunk(Level level, ChunkPos pos, LevelChunkSection[] sections) {
        this.level = level;
        this.pos = pos;
        this.sections = sections;
        for (Heightmap.Types t : Heightmap.Types.values()) heightmaps.put(t, new Heightmap(this, t));
    }

    public Level getLevel() { return level; }

    /** The game's placeholder for a missing chunk answers true; a real chunk never does. */
    public boolean isEmpty() { return false; }

    @Override public ChunkPos getPos() { return pos; }

    public LevelChunkSection[] getSections() { return sections; }

    public LevelChunkSection getSection(int index) { return sections[index]; }

    public int getMinBuildHeight() { return level.getMinBuildHeight(); }

    public int getMaxBuildHeight() { return level.getMaxBuildHeight(); }

    public int getMinSection() { return level.getMinSection(); }

    public int getSectionIndex(int y) { return (y >> 4) - getMinSection(); }

    public int getSectionIndexFromSectionY(int sy) { return sy - getMinSection(); }

    public int getSectionYFromSectionIndex(int i) { return i + getMinSection(); }

    /** The state at chunk-local x, z and world y. */
    public BlockState getBlockState(int x, int y, int z) {
        int i = getSectionIndex(y);
        if (i < 0 || i >= sections.length) return Blocks.AIR.defaultBlockState();
        return sections[i].getBlockState(x & 15, y & 15, z & 15);
    }

    public BlockState getBlockState(BlockPos p) { return getBlockState(p.getX() & 15, p.getY(), p.getZ() & 15); }

    /** Sets the state and returns the old one, or null if nothing changed. */
    public BlockState setBlockState(BlockPos p, BlockState state, boolean moved) {
        // The moved flag is ignored, and no onRemove or onPlace callbacks or light engine updates
        // run here, unlike Minecraft's setBlockState.
        int i = getSectionIndex(p.getY());
        if (i < 0 || i >= sections.length) return null;
        int x = p.getX() & 15, y = p.getY(), z = p.getZ() & 15;
        BlockState old = sections[i].setBlockState(x, y & 15, z, state);
        if (old == state) return null;
        for (Heightmap h : heightmaps.values()) h.update(x, y, z, state);
        if (old.getBlock() != state.getBlock()) {
            blockEntities.remove(p.immutable());
            BlockEntity be = state.getBlock().newBlockEntity(p.immutable(), state);
            if (be != null) setBlockEntity(be);
        } else if (blockEntities.get(p) != null) {
            blockEntities.get(p).setBlockState(state);
        }
        unsaved = true;
        return old;
    }

    /**
     * The entity is stored whatever block stands at its position; Minecraft stores it only when
     * that state has a block entity, and marks any entity it replaces as removed.
     */
    public void setBlockEntity(BlockEntity be) {
        be.setLevel(level);
        blockEntities.put(be.getBlockPos(), be);
    }

    public BlockEntity getBlockEntity(BlockPos p) { return blockEntities.get(p); }

    public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }

    /**
     * x and z reach the heightmap unmasked here, so they must be chunk-local; Minecraft masks them
     * with & 15.
     */
    public int getHeight(Heightmap.Types type, int x, int z) { return heightmaps.get(type).getFirstAvailable(x, z) - 1; }

    public Heightmap getOrCreateHeightmap(Heightmap.Types type) { return heightmaps.get(type); }

    public Collection<Map.Entry<Heightmap.Types, Heightmap>> getHeightmaps() { return heightmaps.entrySet(); }

    /** Biome at quart coordinates (x, z chunk-local quarts, y world quart). */
    public Holder<Biome> getNoiseBiome(int qx, int qy, int qz) {
        int i = Math.max(0, Math.min(sections.length - 1, (qy >> 2) - getMinSection()));
        return sections[i].getNoiseBiome(qx & 3, qy & 3, qz & 3);
    }
}
