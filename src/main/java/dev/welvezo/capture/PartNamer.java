package dev.welvezo.capture;

import dev.welvezo.extract.ModelPartExtractor;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;

/**
 * Nombra las piezas capturadas con su ruta "campo/subcampo" en el arbol del
 * modelo, en vez de un indice sin sentido.
 *
 * Mantiene un mapa por identidad ModelPart->nombre en un ThreadLocal mientras
 * dura la captura. Limitado a LivingEntityRenderer; otras entidades quedan con
 * el mapa vacio.
 */
public final class PartNamer implements AutoCloseable {

    private static final ThreadLocal<Map<ModelPart, String>> ACTIVE = new ThreadLocal<>();

    private PartNamer(Map<ModelPart, String> names) {
        // Building an instance starts a capture: it installs the map for this thread and resets
        // both counters.
        ACTIVE.set(names);
        AVISOS.get()[0] = 0;
        AVISOS.get()[1] = 0;
    }

    /**
     * Tiempo acumulado en {@link #install}: devuelve
     * {@code [instalaciones, nanos]} y reinicia la medicion.
     */
    public static long[] tomarMedicion() {
        // Returns the totals so far and starts a new measurement.
        long[] r = {instalaciones, nanosInstalar};
        instalaciones = 0;
        nanosInstalar = 0;
        return r;
    }

    private static long nanosInstalar;
    private static long instalaciones;

    /**
     * Instala el mapa ModelPart->nombre de este renderer (si el arbol no se
     * resuelve, el mapa queda vacio). Cerrar al terminar la captura.
     */
    public static PartNamer install(EntityRenderer<?> renderer) {
        long t0 = System.nanoTime();
        try {
            return instalar(renderer);
        } finally {
            nanosInstalar += System.nanoTime() - t0;
            instalaciones++;
        }
    }

    private static PartNamer instalar(EntityRenderer<?> renderer) {
        // Lookups go by identity, so two distinct parts that compare equal still get their own
        // names.
        Map<ModelPart, String> names = new IdentityHashMap<>();
        if (renderer instanceof LivingEntityRenderer<?, ?> living) {
            Model model = living.getModel();
            try {
                for (Map.Entry<String, ModelPart> root : ModelPartExtractor.findRoots(model).entrySet()) {
                    collect(names, root.getValue(), root.getKey());
                }
            } catch (ModelPartExtractor.NotApplicable ignored) {
                // sin arbol resoluble, las piezas quedan sin nombre.
            }
        }
        return new PartNamer(names);
    }

    /** Recorre recursivo la jerarquia nombrada "campo/subcampo" (solo el primero gana). */
    private static void collect(Map<ModelPart, String> names, ModelPart part, String path) {
        // A part reachable by two paths keeps the first, and its subtree is not walked again,
        // which also stops revisits.
        if (names.putIfAbsent(part, path) != null) return;
        for (Map.Entry<String, ModelPart> child : part.children.entrySet()) {
            collect(names, child.getValue(), path + "/" + child.getKey());
        }
    }

    /**
     * Mayor rotacion absoluta (xRot/yRot/zRot) entre las piezas con nombre.
     * NaN si no hay mapa activo.
     */
    public static float maxRotacion() {
        Map<ModelPart, String> names = ACTIVE.get();
        if (names == null) return Float.NaN;
        // With an active but empty map this returns 0, not NaN.
        float m = 0f;
        for (ModelPart p : names.keySet()) {
            m = Math.max(m, Math.abs(p.xRot));
            m = Math.max(m, Math.abs(p.yRot));
            m = Math.max(m, Math.abs(p.zRot));
        }
        return m;
    }

    /**
     * Rotacion (xRot, yRot, zRot) y posicion (x, y, z) de cada pieza con nombre,
     * por ruta. Vacio si no hay mapa activo.
     */
    public static Map<String, float[]> rotaciones() {
        Map<ModelPart, String> names = ACTIVE.get();
        // Keeps the iteration order of the identity map, which need not follow the model tree.
        Map<String, float[]> out = new LinkedHashMap<>();
        if (names == null) return out;
        for (Map.Entry<ModelPart, String> e : names.entrySet()) {
            ModelPart p = e.getKey();
            // Layout: rotations first, then position.
            out.put(e.getValue(), new float[]{p.xRot, p.yRot, p.zRot, p.x, p.y, p.z});
        }
        return out;
    }

    /** [avisos contados, nombres resueltos] de la captura en curso. */
    private static final ThreadLocal<int[]> AVISOS = ThreadLocal.withInitial(() -> new int[2]);

    public static void contarAviso() {
        AVISOS.get()[0]++;
    }

    public static int[] avisos() {
        return AVISOS.get().clone();
    }

    /** Nombre "campo/subcampo" de una pieza resuelta por identidad en este render, o null. */
    public static String nameOf(ModelPart part) {
        Map<ModelPart, String> names = ACTIVE.get();
        String n = names == null ? null : names.get(part);
        // Every resolved lookup counts, so asking for the same part twice counts twice.
        if (n != null) AVISOS.get()[1]++;
        return n;
    }

    @Override
    public void close() {
        // Only the name map is removed; the counters stay, so avisos() still reports the last
        // capture after close.
        ACTIVE.remove();
    }
}
