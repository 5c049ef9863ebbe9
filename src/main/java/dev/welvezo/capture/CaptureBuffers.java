package dev.welvezo.capture;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

/**
 * Colector de cara al renderer: todo lo que el renderer pida (geometria) cae en
 * un {@link VertexSink} por pase, que lo vuelca en el arbol de pila.
 */
public final class CaptureBuffers implements MultiBufferSource {

    private final PoseTree tree;
    /** Un sink por pase, en el orden de primera aparicion. */
    private final Map<RenderType, VertexSink> sinks = new LinkedHashMap<>();

    public CaptureBuffers(PoseTree tree) {
        this.tree = tree;
    }

    /**
     * Null outside a capture; abrir() installs an instance and cerrar() clears it whatever
     * instance is active.
     */
    private static CaptureBuffers activa; // unica, se reinstala cada captura

    public static CaptureBuffers activa() {
        return activa;
    }

    /**
     * Registra este colector como el activo mientras dure la captura.
     */
    public CaptureBuffers abrir() {
        activa = this;
        return this;
    }

    public static void cerrar() {
        activa = null;
    }

    @Override
    public VertexConsumer getBuffer(RenderType renderType) {
        // Creates one sink per RenderType on first request; that order later fixes material
        // indices and the signature.
        return sinks.computeIfAbsent(renderType, rt -> new VertexSink(tree, rt));
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<RenderType, VertexSink> passes() {
        return sinks;
    }

    public int totalVertices() {
        int n = 0;
        for (VertexSink s : sinks.values()) n += s.count();
        return n;
    }
}
