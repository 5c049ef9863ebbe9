package dev.welvezo.model;

import java.util.ArrayList;
import java.util.List;

/**
 * El modelo leído de una entidad: piezas con su árbol de huesos, sus texturas y sus materiales.
 *
 * <p>{@link #source} dice qué camino lo produjo: con jerarquía (ModelPart, GeckoLib, un framework) o sin ella (la
 * captura de vértices). {@link #warnings} anota lo que se asumió o no se pudo leer.
 */
public final class MobModel {

    /** De qué camino salió el modelo. */
    public enum Source {
        /**
         * Only VERTEX_CAPTURE has rigged false; the other three sources come with a bone tree.
         */
        MODEL_PART("ModelPart", true),
        GECKOLIB("GeckoLib", true),
        FRAMEWORK("framework de terceros", true),
        VERTEX_CAPTURE("captura de vertices", false);

        public final String label;
        /** true si hay esqueleto. */
        public final boolean rigged;

        Source(String label, boolean rigged) {
            this.label = label;
            this.rigged = rigged;
        }
    }

    /**
     * Un material de una pieza: su textura y sus banderas.
     */
    public static final class Material {
        /**
         * The name is fixed, while texture, flags and layer can change after creation.
         */
        public final String name;
        /** Nombre de fichero de la textura. */
        public String texture;
        /** true si el material brilla solo. */
        public boolean emissive;
        /** true si es el brillo de encantamiento. */
        public boolean glint;
        /** Capa que usa el material; "cuerpo" por defecto. */
        public String layer = "cuerpo";

        public Material(String name, String texture, boolean emissive) {
            this.name = name;
            this.texture = texture;
            this.emissive = emissive;
        }
    }

    /** Una pieza nombrada con su árbol de huesos. */
    public static final class Piece {
        public final String name;
        public final List<Bone> roots = new ArrayList<>();
        /** Fichero de textura de la pieza vista como un solo material. */
        public String texture;
        /** true si la pieza brilla sola. */
        public boolean emissive;
        /** Materiales de la pieza. */
        public final List<Material> materials = new ArrayList<>();

        public Piece(String name) { this.name = name; }

        /**
         * countTree counts whole trees, not just the roots, so the total is every bone of the
         * piece.
         */
        public int boneCount() {
            int n = 0;
            for (Bone r : roots) n += r.countTree();
            return n;
        }
    }

    public final String entityId;
    public final Source source;
    public final List<Piece> pieces = new ArrayList<>();
    /** Avisos legibles, sin repetir. */
    public final List<String> warnings = new ArrayList<>();

    public MobModel(String entityId, Source source) {
        this.entityId = entityId;
        this.source = source;
    }

    /**
     * The duplicate check is linear, and insertion order is kept.
     */
    public void warn(String msg) {
        if (!warnings.contains(msg)) warnings.add(msg);
    }

    /**
     * This sums every tree of every piece, and toString calls it, so printing the model walks all
     * its bones.
     */
    public int totalBones() {
        int n = 0;
        for (Piece p : pieces) n += p.boneCount();
        return n;
    }

    @Override
    public String toString() {
        return "MobModel[" + entityId + " via " + source.label + " piezas=" + pieces.size()
                + " huesos=" + totalBones() + "]";
    }
}
