// Stand-in for Minecraft's Heightmap (not served by any registry): per column, the first free Y above a kind of block,
// stored on disk as 9-bit entries packed seven to a long.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE(s -> !s.isAir()),
        OCEAN_FLOOR(BlockState::blocksMotion),
        MOTION_BLOCKING(s -> s.blocksMotion() || !s.getFluidState().isEmpty()),
        MOTION_BLOCKING_NO_LEAVES(s -> (s.blocksMotion() || !s.getFluidState().isEmpty()) && !s.is(BlockTags.LEAVES));

        final Predicate<BlockState> counts;

        Types(Predicate<BlockState> counts) { this.counts = counts; }

        public String getSerializationKey() { return name(); }
    }

    private final LevelChunk chunk;
    private final Types type;
    private final int[] first = new int[256];

    public Heightmap(LevelChunk chunk, Types type) {
        this.chunk = chunk;
        this.type = type;
        java.util.Arrays.fill(first, chunk.getMinBuildHeight());
    }

    /** First Y above the topmost counted block of the column (min build height if none). */
    public int getFirstAvailable(int x, int z) { return first[x & 15 | (z & 15) << 4]; }

    /** Keeps the column right after the block at x, y, z became the given state. */
    public void update(int x, int y, int z, BlockState state) {
        int i = x & 15 | (z & 15) << 4;
        if (type.counts.test(state)) {
            if (y >= first[i]) first[i] = y + 1;
        } else if (y == first[i] - 1) {
            int yy = y - 1;
            while (yy >= chunk.getMinBuildHeight() && !type.counts.test(chunk.getBlockState(x & 15, yy, z & 15))) yy--;
            first[i] = yy + 1;
        }
    }

    /** Recomputes every column from the blocks. */
    public void refresh() {
        for (int i = 0; i < 256; i++) {
            int y = chunk.getMaxBuildHeight() - 1;
            while (y >= chunk.getMinBuildHeight() && !type.counts.test(chunk.getBlockState(i & 15, y, i >> 4))) {
                // A section of nothing but air is skipped whole.
                y -= (y & 15) == 15 && chunk.getSection(chunk.getSectionIndex(y)).hasOnlyAir() ? 16 : 1;
            }
            first[i] = y + 1;
        }
    }

    public long[] getRawData() {
        int bits = 32 - Integer.numberOfLeadingZeros(chunk.getMaxBuildHeight() - chunk.getMinBuildHeight());
        int per = 64 / bits;
        long[] out = new long[(256 + per - 1) / per];
        for (int i = 0; i < 256; i++) out[i / per] |= (long) (first[i] - chunk.getMinBuildHeight()) << (i % per) * bits;
        return out;
    }
}
