// Stand-in for Minecraft's overworld noise generator (not served by any registry): seeded biome cells with blended
// heights, a sea at 62, trees, and lush cave rooms under some plains and forest cells.
package net.minecraft.world.level.levelgen;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public class OverworldGenerator extends ColumnGenerator {
    /** Cell size; the top water block. */
    private static final int S = 320, SEA = 62;
    /** Cell kinds: plains, dark forest, peaks, ocean, deep ocean. */
    private static final int P = 0, F = 1, K = 2, O = 3, D = 4;
    /** Every 3x3 block of cells holds each of these once, shuffled: every kind is near anywhere. */
    private static final int[] SLOTS = {P, P, P, F, F, K, K, O, D};
    /** How far into a cell its ground slopes down to a lower neighbour. */
    private static final int[] WIDTH = {48, 48, 150, 24, 24};
    private static final List<List<Holder<Biome>>> BIOMES = List.of(List.of(biome(Biomes.PLAINS)),
            List.of(biome(Biomes.DARK_FOREST)),
            List.of(biome(Biomes.JAGGED_PEAKS), biome(Biomes.STONY_PEAKS), biome(Biomes.FROZEN_PEAKS)),
            List.of(biome(Biomes.OCEAN), biome(Biomes.LUKEWARM_OCEAN)), List.of(biome(Biomes.DEEP_OCEAN), biome(Biomes.COLD_OCEAN)));
    private static final Holder<Biome> LUSH = biome(Biomes.LUSH_CAVES);
    private static final BlockState STONE = Blocks.STONE.defaultBlockState(), SAND = Blocks.SAND.defaultBlockState(),
            AIR = Blocks.AIR.defaultBlockState();

    /** A column: its cell's kind and point, ground top y, surface biome, and whether a lush cave lies under it. */
    private record Col(int x, int z, long seed, int kind, double px, double pz, int h, Holder<Biome> biome, boolean lush) {}

    /** The last column asked for (biome searches ask one column at many heights). */
    private Col last;

    private static double height(int kind, long seed, int x, int z) {
        return switch (kind) {
            case P -> 69 + 4 * noise(seed + 1, x, z, 64);
            case F -> 72 + 4 * noise(seed + 2, x, z, 48);
            case K -> 182 + 26 * noise(seed + 3, x, z, 90) + 12 * noise(seed + 4, x, z, 24);
            case O -> 46 + 4 * noise(seed + 5, x, z, 50);
            default -> 38 + 3 * noise(seed + 6, x, z, 50);
        };
    }

    /** Slot (index into SLOTS) of a cell. */
    private static int slot(long seed, int cx, int cz) {
        long r = hash(seed ^ 0x5EED, Math.floorDiv(cx, 3), Math.floorDiv(cz, 3));
        int[] perm = {0, 1, 2, 3, 4, 5, 6, 7, 8};
        for (int i = 8; i > 0; i--) {
            int j = (int) (r >>> i * 6 & 63) % (i + 1), t = perm[i];
            perm[i] = perm[j];
            perm[j] = t;
        }
        return perm[Math.floorMod(cx, 3) * 3 + Math.floorMod(cz, 3)];
    }

    private Col col(long seed, int x, int z) {
        Col c = last;
        if (c != null && c.x == x && c.z == z && c.seed == seed) return c;
        int gx = Math.floorDiv(x, S), gz = Math.floorDiv(z, S), a = 0;
        double[] px = new double[9], pz = new double[9], d = new double[9], hk = {Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN};
        long[] hs = new long[9];
        int[] slot = new int[9];
        for (int i = 0; i < 9; i++) {
            int cx = gx + i % 3 - 1, cz = gz + i / 3 - 1;
            hs[i] = hash(seed, cx, cz);
            slot[i] = slot(seed, cx, cz);
            px[i] = (cx + 0.2 + 0.6 * unit(hs[i], 0)) * S;
            pz[i] = (cz + 0.2 + 0.6 * unit(hs[i], 16)) * S;
            d[i] = (x - px[i]) * (x - px[i]) + (z - pz[i]) * (z - pz[i]);
            if (d[i] < d[a]) a = i;
        }
        // Ground of the nearest cell, pulled down near each lower neighbour over WIDTH blocks from the border.
        int kind = SLOTS[slot[a]], low = -1;
        double ha = hk[kind] = height(kind, seed, x, z), pull = 0, edge = 1e9;
        for (int i = 0; i < 9; i++) {
            if (i == a) continue;
            double e = (d[i] - d[a]) / (2 * Math.hypot(px[i] - px[a], pz[i] - pz[a]));
            edge = Math.min(edge, e);
            if (e >= WIDTH[kind]) continue;
            int k = SLOTS[slot[i]];
            if (Double.isNaN(hk[k])) hk[k] = height(k, seed, x, z);
            double t = e / WIDTH[kind], p = (ha - hk[k]) * (1 - t * t * (3 - 2 * t));
            if (p > pull) {
                pull = p;
                low = i;
            }
        }
        int h = (int) Math.floor(ha - pull), b = kind < O && h <= 54 && low >= 0 ? low : a;
        List<Holder<Biome>> v = BIOMES.get(SLOTS[slot[b]]);
        c = new Col(x, z, seed, kind, px[a], pz[a], h, v.get((int) ((hs[b] >>> 32) % v.size())),
                kind < K && edge > 32 && (slot[a] == 0 || (hs[a] >>> 40 & 1) == 0));
        last = c;
        return c;
    }

    @Override void column(LevelChunk ch, int x, int z, long seed) {
        Col c = col(seed, x, z);
        int h = c.h;
        Biome b = c.biome.value();
        boolean sand = c.kind < O && h <= SEA;
        set(ch, x, -64, z, Blocks.BEDROCK.defaultBlockState());
        fill(ch, x, z, -63, -1, Blocks.DEEPSLATE.defaultBlockState());
        fill(ch, x, z, 0, h - 4, STONE);
        fill(ch, x, z, h - 3, h - 1, sand ? SAND : b.filler);
        set(ch, x, h, z, sand ? SAND : b.top);
        fill(ch, x, z, h + 1, SEA, Blocks.WATER.defaultBlockState());
        if (!c.lush) return;
        // The cave room around the cell's point: air, a moss floor, glowstone in the roof.
        double dx = x - c.px, dz = z - c.pz, r = Math.sqrt(dx * dx + dz * dz) / (22 + 4 * noise(seed + 7, x, z, 12));
        if (r >= 1) return;
        double t = Math.sqrt(1 - r * r);
        int lo = 24 - (int) (5 * t), hi = 24 + (int) (10 * t);
        if (hi - lo < 2) return;
        fill(ch, x, z, lo, hi, AIR);
        set(ch, x, lo - 1, z, Blocks.MOSS_BLOCK.defaultBlockState());
        if (r < 0.8 && Math.floorMod(x, 8) == 0 && Math.floorMod(z, 8) == 0) set(ch, x, hi, z, Blocks.GLOWSTONE.defaultBlockState());
    }

    @Override void decorate(LevelChunk ch, long seed) {
        trees(ch, seed, 5, F, Blocks.DARK_OAK_LOG, Blocks.DARK_OAK_LEAVES);
        trees(ch, seed, 20, P, Blocks.OAK_LOG, Blocks.OAK_LEAVES);
    }

    /** One tree (or none) per grid cell: dense in dark forests, a few in plains. Canopies cross chunk borders. */
    private void trees(LevelChunk ch, long seed, int grid, int kind, Block log, Block leaves) {
        int x0 = ch.getPos().getMinBlockX(), z0 = ch.getPos().getMinBlockZ(), rad = kind == F ? 3 : 2;
        BlockState trunk = log.defaultBlockState().setValue(Blocks.AXIS, Blocks.Axis.Y), leaf = leaves.defaultBlockState();
        for (int gx = Math.floorDiv(x0 - rad, grid); gx <= Math.floorDiv(x0 + 15 + rad, grid); gx++) {
            for (int gz = Math.floorDiv(z0 - rad, grid); gz <= Math.floorDiv(z0 + 15 + rad, grid); gz++) {
                long hh = hash(seed ^ grid, gx, gz);
                if (kind == F ? (hh & 7) == 0 : (hh & 3) != 0) continue;
                int tx = gx * grid + (int) ((hh >>> 8 & 255) % (grid - 2)) + 1, tz = gz * grid + (int) ((hh >>> 16 & 255) % (grid - 2)) + 1;
                Col c = col(seed, tx, tz);
                if (c.kind != kind || c.h <= SEA) continue;
                int base = c.h + 1, th = (kind == F ? 6 : 4) + (int) (hh >>> 24 & 1);
                for (int k = 0; k < 4; k++) {
                    int r = k < 2 ? rad : k == 2 ? rad - 1 : 1, y = base + th - 2 + k;
                    for (int dx = -r; dx <= r; dx++) {
                        for (int dz = -r; dz <= r; dz++) {
                            int x = tx + dx, z = tz + dz;
                            if (Math.abs(dx) + Math.abs(dz) <= r + 1 && x >> 4 == ch.getPos().x && z >> 4 == ch.getPos().z
                                    && ch.getBlockState(x, y, z).isAir()) set(ch, x, y, z, leaf);
                        }
                    }
                }
                if (tx >> 4 == ch.getPos().x && tz >> 4 == ch.getPos().z) fill(ch, tx, tz, base, base + th - 1, trunk);
            }
        }
    }

    @Override public Holder<Biome> getNoiseBiome(int qx, int qy, int qz, long seed) {
        Col c = col(seed, qx * 4 + 2, qz * 4 + 2);
        return c.lush && qy >= 2 && qy < 12 ? LUSH : c.biome;
    }

    @Override public int getBaseHeight(int x, int z, long seed) { return Math.max(col(seed, x, z).h + 1, SEA + 1); }
}
