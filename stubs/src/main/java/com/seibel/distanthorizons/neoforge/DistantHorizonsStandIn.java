// Stand-in for the Distant Horizons mod (not served by any registry): builds far-terrain LOD sections from the world and uploads their buffers.
package com.seibel.distanthorizons.neoforge;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.objects.DhApiResult;
import com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding.LodBufferContainer;
import com.seibel.distanthorizons.core.dataObjects.render.textures.BlockTextureRegistry;
import com.seibel.distanthorizons.core.pos.DhSectionPos;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class DistantHorizonsStandIn {
    /** Farthest LOD, in blocks; sections uploaded per tick (at most EXAMINED looked at). */
    private static final int HORIZON = 1500, PER_TICK = 4, EXAMINED = 16, N = 66;
    /** Corner bits (1 x, 2 y, 4 z: high side) of each face's 4 vertices, counter-clockwise seen from outside, by normal. */
    private static final int[][] CORNERS = {{0, 1, 5, 4}, {0, 4, 5, 1}, {0, 2, 3, 1}, {0, 1, 3, 2}, {0, 4, 6, 2}, {0, 2, 6, 4}};
    private static final int UP = 1, NORTH = 2, SOUTH = 3, WEST = 4, EAST = 5;

    /** Hash of the column data last uploaded, per section. */
    private static final Map<Long, Integer> built = new HashMap<>();
    /** Sections to build or re-check, nearest first. */
    private static final ArrayDeque<Long> queue = new ArrayDeque<>();
    /** Scratch buffers for the largest section (5 quads a column opaque, 1 transparent). */
    private static final ByteBuffer OP = ByteBuffer.allocate(64 * 64 * 5 * 64).order(ByteOrder.LITTLE_ENDIAN),
            TR = ByteBuffer.allocate(64 * 64 * 64).order(ByteOrder.LITTLE_ENDIAN);
    private static ClientLevel lastLevel;
    private static int ticks;

    private DistantHorizonsStandIn() {}

    public static void init() {
        DhApi.Delayed.renderProxy = new DhApi.RenderProxy() {
            @Override public DhApiResult<Boolean> clearRenderDataCache() {
                reset();
                return DhApiResult.createSuccess(true);
            }

            @Override public float getNearClipPlaneDistanceInBlocks(float partialTicks) { return near(); }
        };
        NeoForge.EVENT_BUS.register(DistantHorizonsStandIn.class);
    }

    /** Forgets what was uploaded; the next tick plans everything again. */
    private static void reset() {
        built.clear();
        LodBufferContainer.UPLOADED.clear();
        ticks = 0;
    }

    private static int near() { return Minecraft.getInstance().options.getEffectiveRenderDistance() * 16; }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        if (mc.level != lastLevel) {
            lastLevel = mc.level;
            reset();
        }
        if (ticks++ % 20 == 0) plan(mc);
        for (int up = 0, n = 0; up < PER_TICK && n < EXAMINED && !queue.isEmpty(); n++) if (build(mc, queue.poll())) up++;
    }

    // ===== which sections: a quadtree, finer near the player =====

    /** Queues the wanted sections that are new or lie over loaded chunks (their data may change), nearest first. */
    private static void plan(Minecraft mc) {
        double px = mc.player.getX(), pz = mc.player.getZ();
        Map<Long, Double> want = new HashMap<>();
        int w = 64 << 6;
        for (int x = Math.floorDiv((int) px - HORIZON, w); x <= Math.floorDiv((int) px + HORIZON, w); x++)
            for (int z = Math.floorDiv((int) pz - HORIZON, w); z <= Math.floorDiv((int) pz + HORIZON, w); z++) visit(6, x, z, px, pz, near(), want);
        built.keySet().retainAll(want.keySet());
        LodBufferContainer.UPLOADED.keySet().retainAll(want.keySet());
        int cx = (int) Math.floor(px) >> 4, cz = (int) Math.floor(pz) >> 4, r = mc.options.getEffectiveRenderDistance() + 2;
        List<Long> todo = new ArrayList<>();
        for (long pos : want.keySet()) {
            int x0 = DhSectionPos.getMinCornerBlockX(pos) >> 4, z0 = DhSectionPos.getMinCornerBlockZ(pos) >> 4;
            int wc = DhSectionPos.getBlockWidth(pos) >> 4;
            boolean overLoaded = x0 <= cx + r && x0 + wc > cx - r && z0 <= cz + r && z0 + wc > cz - r;
            if (!built.containsKey(pos) || overLoaded) todo.add(pos);
        }
        todo.sort((a, b) -> Double.compare(want.get(a), want.get(b)));
        queue.clear();
        queue.addAll(todo);
    }

    /** Keeps a section whose detail suits its distance beyond the near plane, else splits it into its four children. */
    private static void visit(int k, int x, int z, double px, double pz, int near, Map<Long, Double> want) {
        int w = 64 << k;
        double dx = Math.max(0, Math.max(x * w - px, px - (x + 1) * w)), dz = Math.max(0, Math.max(z * w - pz, pz - (z + 1) * w));
        double fx = Math.max(Math.abs(x * w - px), Math.abs((x + 1) * w - px)), fz = Math.max(Math.abs(z * w - pz), Math.abs((z + 1) * w - pz));
        double d = Math.hypot(dx, dz);
        if (d >= HORIZON || Math.hypot(fx, fz) < near) return;
        // Columns 1 block wide at the near plane, doubling so they are 64 wide at the horizon.
        int fit = (int) (Math.log(1 + Math.max(0, d - near) * 63 / (HORIZON - near)) / Math.log(2));
        if (fit >= k) want.put(DhSectionPos.encode((byte) k, x, z), d);
        else for (int i = 0; i < 4; i++) visit(k - 1, 2 * x + (i & 1), 2 * z + (i >> 1), px, pz, near, want);
    }

    // ===== one section: its columns, then its quads =====

    /** Samples the section's 64x64 columns (and a ring around them); uploads if new or changed. */
    private static boolean build(Minecraft mc, long pos) {
        ClientLevel level = mc.level;
        ServerLevel server = mc.getSingleplayerServer() == null ? null : mc.getSingleplayerServer().getLevel(level.dimension());
        int c = DhSectionPos.getBlockWidth(pos) / 64, x0 = DhSectionPos.getMinCornerBlockX(pos), z0 = DhSectionPos.getMinCornerBlockZ(pos);
        int[] ground = new int[N * N], color = new int[N * N], tile = new int[N * N], water = new int[N * N];
        for (int i = 0; i < N * N; i++) {
            sample(level, server, x0 + (i % N - 1) * c + c / 2, z0 + (i / N - 1) * c + c / 2, i, ground, color, tile, water);
        }
        int hash = 31 * (31 * (31 * Arrays.hashCode(ground) + Arrays.hashCode(color)) + Arrays.hashCode(tile)) + Arrays.hashCode(water);
        Integer old = built.put(pos, hash);
        if (old != null && old == hash) return false;
        int minY = level.getMinBuildHeight();
        ByteBuffer op = OP.clear(), tr = TR.clear();
        int waterColor = Blocks.WATER.defaultBlockState().getMapColor(level, BlockPos.ZERO).calculateRGBColor(MapColor.Brightness.NORMAL) & 0xFFFFFF | 0xB4 << 24;
        int waterTile = BlockTextureRegistry.INSTANCE.getTileId(Blocks.WATER);
        for (int j = 0; j < 64; j++) {
            for (int i = 0; i < 64; i++) {
                int k = (j + 1) * N + i + 1, y = ground[k] - minY, xa = i * c, xb = xa + c, za = j * c, zb = za + c;
                if (ground[k] == Integer.MIN_VALUE) continue;
                face(op, UP, color[k], tile[k], xa, y, za, xb, y, zb);
                // Sides down to each lower neighbour.
                int[] nb = {k - 1, k + 1, k - N, k + N}, dir = {WEST, EAST, NORTH, SOUTH};
                for (int s = 0; s < 4; s++) {
                    if (ground[nb[s]] == Integer.MIN_VALUE || ground[nb[s]] >= ground[k]) continue;
                    int y0 = ground[nb[s]] - minY;
                    if (s < 2) face(op, dir[s], color[k], tile[k], s == 0 ? xa : xb, y0, za, s == 0 ? xa : xb, y, zb);
                    else face(op, dir[s], color[k], tile[k], xa, y0, s == 2 ? za : zb, xb, y, s == 2 ? za : zb);
                }
                if (water[k] != Integer.MIN_VALUE) face(tr, UP, waterColor, waterTile, xa, water[k] - minY, za, xb, water[k] - minY, zb);
            }
        }
        ArrayList<ByteBuffer> opaque = new ArrayList<>(List.of(copy(op))), transparent = new ArrayList<>();
        if (tr.position() > 0) transparent.add(copy(tr));
        LodBufferContainer.tryMakeAndUploadBuffersAsync(pos, level, opaque, transparent);
        return true;
    }

    /** One column at x, z: the top of its ground, that block's colour (ABGR) and tile, and its water surface if any.
     * From the client's chunk if loaded, else from the server's generator (no chunk is generated). */
    private static void sample(ClientLevel level, ServerLevel server, int x, int z, int i, int[] ground, int[] color, int[] tile, int[] water) {
        LevelChunk ch = level.getChunkSource().getChunk(x >> 4, z >> 4, false);
        BlockState s;
        water[i] = Integer.MIN_VALUE;
        if (ch != null) {
            int y = ch.getHeight(Heightmap.Types.MOTION_BLOCKING, x & 15, z & 15);
            s = ch.getBlockState(x & 15, y, z & 15);
            if (s.getFluidState().is(FluidTags.WATER)) {
                water[i] = y + 1;
                y = ch.getHeight(Heightmap.Types.OCEAN_FLOOR, x & 15, z & 15);
                s = ch.getBlockState(x & 15, y, z & 15);
            }
            ground[i] = y + 1;
        } else if (server != null) {
            var gen = server.getChunkSource().getGenerator();
            int h = gen.getBaseHeight(x, z, server.getSeed()), sea = level.getSeaLevel();
            Holder<Biome> b = gen.getNoiseBiome(x >> 2, h - 1 >> 2, z >> 2, server.getSeed());
            // The generator's height stops at the sea: an ocean's floor is put at a depth by its kind.
            if (h <= sea && b.is(BiomeTags.IS_OCEAN)) {
                water[i] = sea;
                h = sea - (b.is(BiomeTags.IS_DEEP_OCEAN) ? 24 : 16);
            }
            ground[i] = h;
            s = b.value().top;
        } else {
            ground[i] = Integer.MIN_VALUE;
            return;
        }
        color[i] = s.getMapColor(level, new BlockPos(x, ground[i] - 1, z)).calculateRGBColor(MapColor.Brightness.NORMAL);
        tile[i] = BlockTextureRegistry.INSTANCE.getTileId(s.getBlock());
    }

    private static ByteBuffer copy(ByteBuffer b) {
        return ByteBuffer.allocate(b.position()).order(ByteOrder.LITTLE_ENDIAN).put(b.flip()).flip();
    }

    /** A flat quad over the box (x0,y0,z0)-(x1,y1,z1), in DH's 16-byte vertex format. */
    private static void face(ByteBuffer b, int normal, int abgr, int tile, int x0, int y0, int z0, int x1, int y1, int z1) {
        for (int corner : CORNERS[normal]) {
            b.putShort((short) ((corner & 1) == 0 ? x0 : x1)).putShort((short) ((corner & 2) == 0 ? y0 : y1))
                    .putShort((short) ((corner & 4) == 0 ? z0 : z1)).putShort((short) 0)
                    .putInt(abgr) // little-endian ABGR: bytes R, G, B, A
                    .put((byte) 0).put((byte) normal).putShort((short) tile);
        }
    }
}
