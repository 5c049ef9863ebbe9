package dev.welvezo.world;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

/**
 * Consumidor de vértices a memoria: cada vértice es un {@code float[9]} con x, y, z, u, v, nx, ny, nz y el color
 * empaquetado {@code 0xAARRGGBB} en los bits del último float. Cuatro vértices por quad, en el orden en que llegan.
 */
public final class Sink implements VertexConsumer {
    public final List<float[]> vertices = new ArrayList<>();
    private float[] abierto;

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        abierto = new float[]{x, y, z, 0, 0, 0, 1, 0, Float.intBitsToFloat(0xFFFFFFFF)};
        vertices.add(abierto);
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        if (abierto != null) abierto[8] = Float.intBitsToFloat((alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF);
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        if (abierto != null) { abierto[3] = u; abierto[4] = v; }
        return this;
    }

    @Override public VertexConsumer setUv1(int u, int v) { return this; }

    @Override public VertexConsumer setUv2(int u, int v) { return this; }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        if (abierto != null) { abierto[5] = x; abierto[6] = y; abierto[7] = z; }
        return this;
    }
}
