/*
 * Keeps every vertex it receives in whichever PoseTree node is current at the moment addVertex is
 * called, tagged with the pass given at construction. The setters then fill in that most recently
 * added vertex, so calls must come in the order addVertex first, then its attributes.
 */
package dev.welvezo.capture;

import com.mojang.blaze3d.vertex.VertexConsumer;

/** Consumidor que guarda cada vertice en el nodo actual del PoseTree, marcado con su pase.
 *  uv1 y uv2 se ignoran. */
public final class VertexSink implements VertexConsumer {
    private final PoseTree tree;
    private final Object pass;
    /**
     * Most recent vertex from addVertex; it stays null until the first one, so attribute setters
     * called before any vertex do nothing.
     */
    private PoseTree.Vertex open;
    private int count;

    public VertexSink(PoseTree tree, Object pass) {
        this.tree = tree;
        this.pass = pass;
    }

    public int count() { return count; }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        PoseTree.Vertex v = new PoseTree.Vertex();
        v.x = x; v.y = y; v.z = z;
        v.pass = pass;
        // The node is looked up per vertex, so vertices land in the node that the latest pushPose
        // or popPose left open.
        tree.current().vertices.add(v);
        this.open = v;
        count++;
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        if (open != null) { open.u = u; open.v = v; }
        return this;
    }

    @Override
    public VertexConsumer setNormal(float normalX, float normalY, float normalZ) {
        if (open != null) { open.nx = normalX; open.ny = normalY; open.nz = normalZ; }
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        // Each channel is cut to its low 8 bits; red 255, green 128, blue 0, alpha 255 pack to
        // 0xFFFF8000.
        if (open != null) open.argb = ((alpha & 0xFF) << 24) | ((red & 0xFF) << 16) | ((green & 0xFF) << 8) | (blue & 0xFF);
        return this;
    }

    @Override public VertexConsumer setUv1(int u, int v) { return this; }

    @Override public VertexConsumer setUv2(int u, int v) { return this; }
}
