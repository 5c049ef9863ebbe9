package dev.welvezo.model;

/**
 * Una pose: el transform de cada hueso de un modelo en un instante, indexado por llave.
 *
 * <p>{@code trs} viene aplanado, {@link #COMP} valores por hueso, en el orden de {@code llaves}.
 */
public final class Pose {

    /** Valores por hueso. */
    public static final int COMP = 9;

    public final String[] llaves;
    /** Longitud == llaves.length * COMP. */
    public final float[] trs;

    public Pose(String[] llaves, float[] trs) {
        // Three bones need exactly 27 values.
        if (trs.length != llaves.length * COMP) {
            throw new IllegalArgumentException("la pose tiene " + llaves.length + " huesos pero " + trs.length + " valores");
        }
        // Both arrays are kept as passed in.
        this.llaves = llaves;
        this.trs = trs;
    }

    public int huesos() { return llaves.length; }
}
