package dev.welvezo.export;

import java.util.ArrayList;
import java.util.List;

import org.joml.Quaternionf;

/**
 * Reducción de claves de animación: de las muestras de un canal deja solo las que hacen falta para que la
 * interpolación entre las que quedan reproduzca cada muestra descartada dentro de la tolerancia.
 *
 * <p>Los valores van aplanados, {@code comps} por muestra. La primera y la última clave quedan siempre.
 */
public final class KeyReducer {

    /**
     * Static helpers only; no instances.
     */
    private KeyReducer() {}

    /** Si todas las muestras están dentro de la tolerancia de la primera. */
    public static boolean constant(float[] values, int comps, float tol) {
        // Starts at the second sample. Each component is compared with the same component of the
        // first sample: with comps = 3, index 7 is checked against index 1.
        for (int i = comps; i < values.length; i++) {
            if (Math.abs(values[i] - values[i % comps]) > tol) return false;
        }
        return true;
    }

    /** Índices a conservar con interpolación lineal componente a componente. */
    public static int[] reduce(float[] times, float[] values, int comps, float tol) {
        return reducir(times, values, comps, tol, false);
    }

    /** Índices a conservar para cuaterniones (x, y, z, w): interpolación esférica sin importar el signo. */
    public static int[] reduceQuat(float[] times, float[] values, float tol) {
        return reducir(times, values, 4, tol, true);
    }

    /** Índices a conservar con interpolación STEP: cada cambio respecto de la última clave, más la primera y la última. */
    public static int[] reduceStep(float[] times, float[] values, int comps, float tol) {
        int n = times.length;
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Each sample is compared with the last kept key, not the previous sample, so a slow
            // drift adds up until it exceeds tol. out.get is only reached when i > 0, so out is
            // never empty there. With n = 1, index 0 is added once. With n = 0, nothing is added.
            if (i == 0 || i == n - 1 || distinto(values, comps, i, out.get(out.size() - 1), tol)) out.add(i);
        }
        return aArreglo(out);
    }

    /** Las muestras de los índices dados, en orden. */
    public static float[] pick(float[] values, int comps, int[] idx) {
        float[] out = new float[idx.length * comps];
        // Copies the comps floats of sample idx[k] into slot k.
        for (int k = 0; k < idx.length; k++) System.arraycopy(values, idx[k] * comps, out, k * comps, comps);
        return out;
    }

    /**
     * Recorrido voraz: desde cada clave se alarga el tramo mientras todas las muestras del medio caigan dentro de la
     * tolerancia; la última que lo cumplía pasa a ser la clave siguiente.
     */
    private static int[] reducir(float[] times, float[] values, int comps, float tol, boolean quat) {
        int n = times.length;
        List<Integer> out = new ArrayList<>();
        // An empty channel keeps no keys.
        if (n == 0) return new int[0];
        out.add(0);
        int ancla = 0;
        // fin starts at 2 because the span 0..1 has no middle samples. When anchor..fin fails,
        // anchor..fin-1 was the last span that passed, so fin-1 becomes the key. The next span
        // anchor..fin has no middle sample and always passes.
        for (int fin = 2; fin < n; fin++) {
            if (!cubre(times, values, comps, tol, quat, ancla, fin)) {
                ancla = fin - 1;
                out.add(ancla);
            }
        }
        // Guarding on n > 1 keeps index 0 from being added twice for a single sample.
        if (n > 1) out.add(n - 1);
        return aArreglo(out);
    }

    /** Si interpolar entre a y b reproduce todas las muestras intermedias. */
    private static boolean cubre(float[] times, float[] v, int comps, float tol, boolean quat, int a, int b) {
        float ta = times[a], tb = times[b];
        Quaternionf qa = quat ? cuat(v, a) : null, qb = quat ? cuat(v, b) : null, q = new Quaternionf();
        for (int j = a + 1; j < b; j++) {
            // When times do not increase, every middle sample is compared with the start value.
            float t = tb > ta ? (times[j] - ta) / (tb - ta) : 0f;
            if (quat) {
                qa.slerp(qb, t, q);
                float mas = 0f, menos = 0f;
                float[] c = {q.x, q.y, q.z, q.w};
                for (int k = 0; k < 4; k++) {
                    // q and -q are the same rotation. Errors against both signs are measured, and
                    // the smaller one decides.
                    mas = Math.max(mas, Math.abs(v[j * 4 + k] - c[k]));
                    menos = Math.max(menos, Math.abs(v[j * 4 + k] + c[k]));
                }
                if (Math.min(mas, menos) > tol) return false;
            } else {
                for (int k = 0; k < comps; k++) {
                    // Linear value at t. Example: a = 0, b = 10, t = 0.25 gives 2.5.
                    float esperado = v[a * comps + k] + (v[b * comps + k] - v[a * comps + k]) * t;
                    if (Math.abs(v[j * comps + k] - esperado) > tol) return false;
                }
            }
        }
        return true;
    }

    private static Quaternionf cuat(float[] v, int i) {
        return new Quaternionf(v[i * 4], v[i * 4 + 1], v[i * 4 + 2], v[i * 4 + 3]);
    }

    private static boolean distinto(float[] v, int comps, int i, int j, float tol) {
        for (int k = 0; k < comps; k++) if (Math.abs(v[i * comps + k] - v[j * comps + k]) > tol) return true;
        return false;
    }

    private static int[] aArreglo(List<Integer> l) {
        int[] out = new int[l.size()];
        for (int i = 0; i < out.length; i++) out[i] = l.get(i);
        return out;
    }
}
