package dev.welvezo.world;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.welvezo.capture.CaptureExtractor;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

/** Implementación mínima de MultiBufferSource que captura todo a memoria. */
public final class Buffers implements MultiBufferSource {
    /**
     * Insertion order is kept, so sinks come out in the order their render types were first
     * requested.
     */
    public final Map<RenderType, Sink> sinks = new LinkedHashMap<>();

    @Override
    public VertexConsumer getBuffer(RenderType type) {
        // Every request for the same render type returns the same sink, so repeated draws pile
        // into one buffer.
        return sinks.computeIfAbsent(type, t -> new Sink());
    }

    public Sink sink(RenderType type) {
        return sinks.computeIfAbsent(type, t -> new Sink());
    }

    /**
     * Zero when nothing has been drawn yet.
     */
    public int vertexCount() {
        int n = 0;
        for (Sink s : sinks.values()) n += s.vertices.size();
        return n;
    }

    /** Nombre corto legible de un RenderType ("entity_cutout", etc.). */
    public static String shortName(RenderType type) {
        return CaptureExtractor.shortName(type);
    }

    /** Textura asociada a un RenderType. */
    public static String textureOf(RenderType type) {
        return CaptureExtractor.textureOf(type);
    }
}
