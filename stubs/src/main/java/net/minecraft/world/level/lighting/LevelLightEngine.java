// Stand-in for Minecraft's LevelLightEngine (not served by any registry): sky and block light of a level, per section.
package net.minecraft.world.level.lighting;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

public class LevelLightEngine {
    protected final Level level;
    private final Map<Long, DataLayer> sky = new HashMap<>();
    private final Map<Long, DataLayer> block = new HashMap<>();
    /** Chunks whose light is computed (server) or received (client). */
    private final Set<Long> lit = new HashSet<>();
    /** Sections of lit chunks whose light changed since the last {@link #takeChanged()} (server only). */
    private final Set<Long> changed = new LinkedHashSet<>();

    public LevelLightEngine(Level level) {
        this.level = level;
    }

    private Map<Long, DataLayer> layer(LightLayer l) { return l == LightLayer.SKY ? sky : block; }

    public LayerLightEventListener getLayerListener(LightLayer l) {
        Map<Long, DataLayer> m = layer(l);
        return new LayerLightEventListener() {
            @Override public DataLayer getDataLayerData(SectionPos p) { return m.get(p.asLong()); }

            @Override public int getLightValue(BlockPos p) {
                DataLayer d = m.get(SectionPos.asLong(p.getX() >> 4, p.getY() >> 4, p.getZ() >> 4));
                if (d != null) return d.get(p.getX() & 15, p.getY() & 15, p.getZ() & 15);
                // Above the stored sections the sky is open; elsewhere it is dark.
                return l == LightLayer.SKY && level.dimensionType().hasSkyLight() && p.getY() >= level.getMaxBuildHeight() ? 15 : 0;
            }
        };
    }

    public boolean lightOnInSection(SectionPos p) { return lit.contains(ChunkPos.asLong(p.x(), p.z())); }

    public int getMinLightSection() { return level.getMinSection() - 1; }

    public int getMaxLightSection() { return level.getMaxSection() + 1; }

    /** Stores a section's light (from the engine itself, or as a packet brings it to the client). */
    public void setData(LightLayer l, SectionPos p, DataLayer d) {
        if (d == null) layer(l).remove(p.asLong());
        else layer(l).put(p.asLong(), d);
        // A change worth sending: on the server, in a chunk that was already lit.
        if (!level.isClientSide() && lit.contains(ChunkPos.asLong(p.x(), p.z()))) changed.add(p.asLong());
    }

    public void setLit(ChunkPos c, boolean on) {
        if (on) lit.add(c.toLong());
        else lit.remove(c.toLong());
    }

    /** Forgets a chunk's light. */
    public void removeChunk(ChunkPos c) {
        for (int y = getMinLightSection(); y < getMaxLightSection(); y++) {
            sky.remove(SectionPos.asLong(c.x, y, c.z));
            block.remove(SectionPos.asLong(c.x, y, c.z));
        }
        lit.remove(c.toLong());
    }

    public Set<Long> takeChanged() {
        Set<Long> out = new LinkedHashSet<>(changed);
        changed.clear();
        return out;
    }

    /** Computes the light of a chunk that was just generated or loaded. */
    public void lightChunk(LevelChunk chunk) { light(chunk, true); }

    /** Recomputes the light around a block that changed: its chunk's, storing only the sections that changed. */
    public void checkBlock(BlockPos pos) {
        LevelChunk c = level.getChunkSource().getChunk(pos.getX() >> 4, pos.getZ() >> 4, false);
        if (c != null) light(c, false);
    }

    // Light of one chunk in local arrays indexed y << 8 | z << 4 | x, y counted from the lowest light section.
    private void light(LevelChunk c, boolean all) {
        int minS = getMinLightSection(), n = getMaxLightSection() - minS;
        byte[] sky = new byte[n << 12], blk = new byte[n << 12];
        if (level.dimensionType().hasSkyLight()) skyLight(c, sky, minS << 4, n << 4);
        // Block light: every emitting block is a source.
        int[] q = new int[256];
        int qn = 0;
        for (int i = 0; i < c.getSections().length; i++) {
            LevelChunkSection sec = c.getSection(i);
            if (sec.hasOnlyAir() || sec.getStates().count(s -> s.getLightEmission() > 0) == 0) continue;
            int y0 = (c.getSectionYFromSectionIndex(i) - minS) << 4;
            for (int j = 0; j < 4096; j++) {
                int e = sec.getBlockState(j & 15, j >> 8, j >> 4 & 15).getLightEmission();
                if (e > 0) {
                    int idx = (y0 << 8) + j;
                    blk[idx] = (byte) e;
                    if (qn == q.length) q = Arrays.copyOf(q, qn * 2);
                    q[qn++] = idx;
                }
            }
        }
        flood(c, blk, q, qn, minS << 4, n << 4);
        store(c, LightLayer.SKY, sky, minS, n, all);
        store(c, LightLayer.BLOCK, blk, minS, n, all);
        setLit(c.getPos(), true);
    }

    /** 15 straight down to the first occluding block (water and leaves take 1 each), then spread sideways and down. */
    private static void skyLight(LevelChunk c, byte[] a, int y0, int h) {
        // top: y of the block that stopped the column; full: of the first that dimmed it (else top).
        int[] top = new int[256], full = new int[256];
        int nSec = c.getSections().length;
        for (int i = 0; i < 256; i++) {
            int x = i & 15, z = i >> 4, l = 15, y = h - 1;
            full[i] = -1;
            for (; y >= 0; y--) {
                int wy = y + y0, s = c.getSectionIndex(wy);
                if (s < 0 || s >= nSec || c.getSection(s).hasOnlyAir()) {
                    for (int k = y & 15; k >= 0; k--) a[(y - (y & 15) + k) << 8 | i] = (byte) l;
                    y -= y & 15;
                    continue;
                }
                BlockState st = c.getSection(s).getBlockState(x, wy & 15, z);
                if (st.canOcclude()) break;
                if (st.is(BlockTags.LEAVES) || st.is(Blocks.WATER)) {
                    if (l == 15) full[i] = y;
                    if (--l == 0) break;
                }
                a[y << 8 | i] = (byte) l;
            }
            top[i] = y;
            if (full[i] < 0) full[i] = y;
        }
        // Seeds: lit cells next to darker cells of a neighbour column (below its top, or dimmed by water/leaves).
        int[] q = new int[1024];
        int qn = 0;
        for (int i = 0; i < 256; i++) {
            for (int d = 0; d < 4; d++) {
                int x = (i & 15) + (d == 0 ? 1 : d == 1 ? -1 : 0), z = (i >> 4) + (d == 2 ? 1 : d == 3 ? -1 : 0);
                if ((x | z) >> 4 != 0) continue;
                int nb = z << 4 | x;
                for (int y = top[i] + 1; y <= full[nb]; y++) {
                    if (a[y << 8 | i] > a[y << 8 | nb] + 1) {
                        if (qn == q.length) q = Arrays.copyOf(q, qn * 2);
                        q[qn++] = y << 8 | i;
                    }
                }
            }
        }
        flood(c, a, q, qn, y0, h);
    }

    /** Spreads light from the queued cells, 1 less per block, into cells that don't occlude, within the chunk. */
    private static void flood(LevelChunk c, byte[] a, int[] q, int qn, int y0, int h) {
        for (int qi = 0; qi < qn; qi++) {
            int idx = q[qi], l = a[idx] - 1;
            if (l <= 0) continue;
            int x = idx & 15, z = idx >> 4 & 15, y = idx >> 8;
            for (int d = 0; d < 6; d++) {
                int nx = x + (d == 0 ? 1 : d == 1 ? -1 : 0), nz = z + (d == 2 ? 1 : d == 3 ? -1 : 0), ny = y + (d == 4 ? 1 : d == 5 ? -1 : 0);
                if ((nx | nz) >> 4 != 0 || ny < 0 || ny >= h) continue;
                int ni = ny << 8 | nz << 4 | nx;
                if (a[ni] >= l || c.getBlockState(nx, ny + y0, nz).canOcclude()) continue;
                a[ni] = (byte) l;
                if (qn == q.length) q = Arrays.copyOf(q, qn * 2);
                q[qn++] = ni;
            }
        }
    }

    /** Per section: null when dark, a uniform layer when even (open sky), else the packed values. */
    private void store(LevelChunk c, LightLayer l, byte[] a, int minS, int n, boolean all) {
        for (int s = 0; s < n; s++) {
            int o = s << 12, j = 1;
            while (j < 4096 && a[o + j] == a[o]) j++;
            DataLayer d = null;
            if (j < 4096) {
                byte[] b = new byte[2048];
                for (int i = 0; i < 2048; i++) b[i] = (byte) (a[o + 2 * i] | a[o + 2 * i + 1] << 4);
                d = new DataLayer(b);
            } else if (a[o] != 0) d = new DataLayer(a[o]);
            SectionPos p = SectionPos.of(c.getPos(), minS + s);
            DataLayer old = layer(l).get(p.asLong());
            if (all || (old == null || d == null ? old != d : !Arrays.equals(old.getData(), d.getData()))) setData(l, p, d);
        }
    }
}
