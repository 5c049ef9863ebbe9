/*
 * Checks keyframe reduction on channels sampled 30 times per second: plain, quaternion and step
 * reduction, picking kept samples, and detecting a constant channel.
 */
package dev.welvezo.export;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.joml.Quaternionf;
import org.junit.jupiter.api.Test;

class KeyReducerTest {

    private static float[] tiempos(int n) {
        float[] t = new float[n];
        for (int i = 0; i < n; i++) t[i] = i / 30f;
        return t;
    }

    @Test
    void unaRectaQuedaEnSusDosPuntasYUnQuiebreSeConserva() {
        // recta has two components per sample, 0.5i and -i, both straight in time, so only its
        // ends stay. quiebre rises from 0 to 5 and falls back to 0, so its peak at index 5 must
        // stay too.
        float[] t = tiempos(11), recta = new float[11 * 2], quiebre = new float[11];
        for (int i = 0; i < 11; i++) {
            recta[i * 2] = i * 0.5f;
            recta[i * 2 + 1] = -i;
            quiebre[i] = i <= 5 ? i : 10 - i;
        }
        assertArrayEquals(new int[]{0, 10}, KeyReducer.reduce(t, recta, 2, 0.001f));
        assertArrayEquals(new int[]{0, 5, 10}, KeyReducer.reduce(t, quiebre, 1, 0.001f));
        // Lo descartado se reproduce dentro de la tolerancia: un ruido menor que ella no agrega claves.
        quiebre[2] += 0.0005f;
        assertArrayEquals(new int[]{0, 5, 10}, KeyReducer.reduce(t, quiebre, 1, 0.001f));
        // pick with one component returns quiebre at indices 0, 5 and 10: the values 0, 5 and 0.
        assertArrayEquals(new float[]{0, 5, 0}, KeyReducer.pick(quiebre, 1, new int[]{0, 5, 10}));
    }

    @Test
    void losCuaternionesSeComparanSinSignoYSeInterpolanEnEsfera() {
        int n = 9;
        float[] q = new float[n * 4];
        for (int i = 0; i < n; i++) {
            Quaternionf r = new Quaternionf().rotateY(i * 0.2f);
            // q and -q are the same rotation, so a sign-blind comparison sees an even turn of 0.2
            // rad per sample about Y, which its two ends reproduce.
            float s = i % 2 == 0 ? 1 : -1; // el mismo giro con el signo dado vuelta
            q[i * 4] = r.x * s; q[i * 4 + 1] = r.y * s; q[i * 4 + 2] = r.z * s; q[i * 4 + 3] = r.w * s;
        }
        assertArrayEquals(new int[]{0, n - 1}, KeyReducer.reduceQuat(tiempos(n), q, 0.001f));
        assertFalse(KeyReducer.constant(q, 4, 0.001f));
    }

    @Test
    void stepGuardaCadaCambioYConstanteMiraTodasLasMuestras() {
        float[] escala = {1, 1, 0, 0, 0, 1, 1};
        // The expected keys are the first sample, each sample where the value changes (index 2 to
        // 0, index 5 back to 1) and the last.
        assertArrayEquals(new int[]{0, 2, 5, 6}, KeyReducer.reduceStep(tiempos(7), escala, 1, 0.001f));
        assertTrue(KeyReducer.constant(new float[]{2, 3, 2, 3}, 2, 0.001f));
        assertFalse(KeyReducer.constant(new float[]{2, 3, 2, 3.1f}, 2, 0.001f));
    }
}
