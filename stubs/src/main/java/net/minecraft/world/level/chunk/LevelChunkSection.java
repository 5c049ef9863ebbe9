// Stand-in for Minecraft's LevelChunkSection (not served by any registry): 16^3 block states and 4^3 biomes.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final PalettedContainer<BlockState> states;
    private PalettedContainer<Holder<Biome>> biomes;
    private int nonAir;

    public LevelChunkSection(Holder<Biome> biome) {
        this(new PalettedContainer<>(Block.BLOCK_STATE_REGISTRY, Blocks.AIR.defaultBlockState(), PalettedContainer.Strategy.SECTION_STATES),
                new PalettedContainer<>(null, biome, PalettedContainer.Strategy.SECTION_BIOMES));
    }

    public LevelChunkSection(PalettedContainer<BlockState> states, PalettedContainer<Holder<Biome>> biomes) {
        this.states = states;
        this.biomes = biomes;
        this.nonAir = states.count(s -> !s.isAir());
    }

    public BlockState getBlockState(int x, int y, int z) { return states.get(x, y, z); }

    public BlockState setBlockState(int x, int y, int z, BlockState s) {
        BlockState old = states.getAndSet(x, y, z, s);
        // Only the non-air count is kept; Minecraft's section also counts ticking blocks and
        // fluids, which this stub does not track.
        if (old.isAir() != s.isAir()) nonAir += s.isAir() ? -1 : 1;
        return old;
    }

    public boolean hasOnlyAir() { return nonAir == 0; }

    public PalettedContainer<BlockState> getStates() { return states; }

    public PalettedContainerRO<Holder<Biome>> getBiomes() { return biomes; }

    /** Biome at quart (4-block) coordinates inside the section. */
    public Holder<Biome> getNoiseBiome(int qx, int qy, int qz) { return biomes.get(qx, qy, qz); }

    public void setBiome(int qx, int qy, int qz, Holder<Biome> b) { biomes.getAndSet(qx, qy, qz, b); }

    public LevelChunkSection copy() { return new LevelChunkSection(states.copy(), biomes.copy()); }
}
