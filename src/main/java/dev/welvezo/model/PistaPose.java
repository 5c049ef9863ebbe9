package dev.welvezo.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Las poses agregadas en memoria, cuadro por cuadro. Guarda los nueve valores por hueso en un arreglo plano con
 * stride fijo.
 */
public final class PistaPose {

    /**
     * LinkedHashMap keeps the order of appearance. Each index is the map size when the key was
     * added, so columns run 0..n-1 and never move.
     */
    private final Map<String, Integer> indice = new LinkedHashMap<>();
    private final List<float[]> valores = new ArrayList<>();
    /** Bitset por cuadro: qué huesos tuvo presentes. */
    private final List<long[]> presentes = new ArrayList<>();

    /** Agrega una pose unionando huesos; el orden es el de aparición. */
    public void agregar(Pose p) {
        // New keys are registered first so that n already covers this pose.
        for (String llave : p.llaves) {
            if (!indice.containsKey(llave)) indice.put(llave, indice.size());
        }
        int n = indice.size();
        // Each frame is sized to the union at that moment, so earlier frames have shorter arrays.
        // Slots of absent bones stay 0.
        float[] v = new float[n * Pose.COMP];
        // Rounds up to 64-bit words: 65 bones need 2 words.
        long[] pr = new long[(n + 63) >> 6];
        for (int i = 0; i < p.llaves.length; i++) {
            int j = indice.get(p.llaves[i]);
            System.arraycopy(p.trs, i * Pose.COMP, v, j * Pose.COMP, Pose.COMP);
            pr[j >> 6] |= 1L << (j & 63);
        }
        valores.add(v);
        presentes.add(pr);
    }

    public int cuadros() { return valores.size(); }

    public int huesos() { return indice.size(); }

    /** Índice columna del hueso en la unión, {@code -1} si nunca apareció. */
    public int indiceDe(String llave) {
        Integer i = indice.get(llave);
        return i == null ? -1 : i;
    }

    /** Si el hueso tuvo transform en ese cuadro. */
    public boolean presente(int cuadro, int hueso) {
        // A bone newer than the frame lies beyond its words and reads as absent, with no
        // exception.
        if (hueso < 0) return false;
        long[] pr = presentes.get(cuadro);
        int palabra = hueso >> 6;
        return palabra < pr.length && (pr[palabra] & (1L << (hueso & 63))) != 0;
    }

    /** Copia los 9 valores del hueso en ese cuadro dentro de {@code destino} (longitud 9). */
    public void leer(int cuadro, int hueso, float[] destino) {
        // The bone must fit within this frame's array. Frames stored earlier only cover the bones
        // known when they were added, so check presente first.
        System.arraycopy(valores.get(cuadro), hueso * Pose.COMP, destino, 0, Pose.COMP);
    }

    /** Vacía todos los cuadros y huesos. */
    public void limpiar() {
        // The index is cleared as well, so columns start again from 0.
        valores.clear();
        presentes.clear();
        indice.clear();
    }
}
