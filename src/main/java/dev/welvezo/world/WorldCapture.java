package dev.welvezo.world;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.welvezo.compat.SinFlywheel;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.material.FluidState;

/**
 * Captura del mundo tal como lo dibuja el juego: las mallas de bloques y líquidos de una sección, las de una entidad de
 * bloque, y la firma de los bloques de una sección para saber cuándo cambió.
 */
public final class WorldCapture {

    private WorldCapture() {}

    /** El chunk cargado de verdad en (cx, cz), o null si no hay (o es el vacío de relleno). */
    public static LevelChunk chunkReal(Level level, int cx, int cz) {
        LevelChunk c = level.getChunkSource().getChunk(cx, cz, false);
        // An empty chunk counts as no chunk at all.
        return c == null || c.isEmpty() ? null : c;
    }

    /** 0 sin chunk real, 1 si la sección es solo aire, si no una firma de sus bloques que cambia cuando cambian. */
    public static long sectionHash(Level level, SectionPos sp) {
        LevelChunk c = chunkReal(level, sp.x(), sp.z());
        if (c == null) return 0;
        int i = c.getSectionIndexFromSectionY(sp.y());
        // A section index outside the chunk's range is treated as air.
        if (i < 0 || i >= c.getSections().length) return 1;
        LevelChunkSection s = c.getSection(i);
        if (s.hasOnlyAir()) return 1;
        long h = 1125899906842597L;
        // The loop order y, z, x and the multiply by 31 make the result depend on where each state
        // sits, not only on which states are present. Overflow wraps silently.
        for (int y = 0; y < 16; y++)
            for (int z = 0; z < 16; z++)
                for (int x = 0; x < 16; x++) h = h * 31 + Block.BLOCK_STATE_REGISTRY.getId(s.getBlockState(x, y, z));
        // 0 and 1 are reserved for no chunk and all air. A computed hash that lands on either is
        // reported as 2.
        return h == 0 || h == 1 ? 2 : h;
    }

    /**
     * Malla de los bloques y líquidos entre {@code from} y {@code to}, por tipo de pase del chunk, relativa a
     * {@code origin}. Las fuentes de luz se anotan en {@code luces} por celda de 2x2x2 bloques: {nivel, cantidad}.
     */
    public static Buffers staticMesh(ClientLevel level, BlockPos from, BlockPos to, BlockPos origin, Map<BlockPos, int[]> luces) {
        Minecraft mc = Minecraft.getInstance();
        Buffers b = new Buffers();
        // The fixed seed gives the same random source on every capture.
        RandomSource random = RandomSource.create(42L);
        PoseStack ps = new PoseStack();
        // Las celdas de esta sección se vuelven a contar desde cero.
        luces.keySet().removeIf(c -> c.getX() * 2 >= from.getX() && c.getX() * 2 <= to.getX()
                && c.getY() * 2 >= from.getY() && c.getY() * 2 <= to.getY() && c.getZ() * 2 >= from.getZ() && c.getZ() * 2 <= to.getZ());
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = from.getY(); y <= to.getY(); y++) {
            for (int z = from.getZ(); z <= to.getZ(); z++) {
                for (int x = from.getX(); x <= to.getX(); x++) {
                    p.set(x, y, z);
                    BlockState st = level.getBlockState(p);
                    if (st.isAir()) continue;
                    // Push and pop keep each block's translation from adding to the next one.
                    ps.pushPose();
                    ps.translate(x - origin.getX(), y - origin.getY(), z - origin.getZ());
                    mc.getBlockRenderer().renderBatched(st, p, level, ps, b.getBuffer(ItemBlockRenderTypes.getChunkRenderType(st)), true, random);
                    ps.popPose();
                    FluidState f = st.getFluidState();
                    if (!f.isEmpty()) {
                        // El juego deja los líquidos relativos al origen de su sección.
                        mc.getBlockRenderer().renderLiquid(p, level, corrido(b.getBuffer(ItemBlockRenderTypes.getRenderLayer(f)),
                                (x & ~15) - origin.getX(), (y & ~15) - origin.getY(), (z & ~15) - origin.getZ()), st, f);
                    }
                    int luz = st.getLightEmission();
                    if (luz > 0) {
                        // >> 1 floors, so blocks -2 and -1 share cell -1. When a cell already
                        // exists, the brighter level is kept and the counts add up.
                        luces.merge(new BlockPos(x >> 1, y >> 1, z >> 1), new int[]{luz, 1},
                                (a, n) -> new int[]{Math.max(a[0], n[0]), a[1] + n[1]});
                    }
                }
            }
        }
        return b;
    }

    /** Los vértices que pasan por él, corridos por (dx, dy, dz). */
    private static VertexConsumer corrido(VertexConsumer v, float dx, float dy, float dz) {
        // Only positions are shifted. The setUv1 and setUv2 values are dropped and never reach v.
        return new VertexConsumer() {
            @Override public VertexConsumer addVertex(float x, float y, float z) { v.addVertex(x + dx, y + dy, z + dz); return this; }

            @Override public VertexConsumer setColor(int r, int g, int b, int a) { v.setColor(r, g, b, a); return this; }

            @Override public VertexConsumer setUv(float u, float w) { v.setUv(u, w); return this; }

            @Override public VertexConsumer setUv1(int u, int w) { return this; }

            @Override public VertexConsumer setUv2(int u, int w) { return this; }

            @Override public VertexConsumer setNormal(float x, float y, float z) { v.setNormal(x, y, z); return this; }
        };
    }

    /** La malla de una entidad de bloque en este cuadro, relativa a {@code origin}; null si no dibuja nada. */
    public static Buffers blockEntity(BlockEntity be, float partial, BlockPos origin) {
        Buffers b = new Buffers();
        PoseStack ps = new PoseStack();
        BlockPos p = be.getBlockPos();
        ps.translate(p.getX() - origin.getX(), p.getY() - origin.getY(), p.getZ() - origin.getZ());
        // salir runs in finally, so it is paired with entrar even when the renderer throws.
        SinFlywheel.entrar();
        try {
            Minecraft.getInstance().getBlockEntityRenderDispatcher().render(be, partial, ps, b);
        } finally {
            SinFlywheel.salir();
        }
        // No vertices means no mesh.
        return b.vertexCount() == 0 ? null : b;
    }
}
