/*
 * Checks that MallaBase hands out one shared model per key while any owner opened with abrir is
 * still open, counting owners by identity rather than equality.
 */
package dev.welvezo.export;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import dev.welvezo.model.MobModel;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class MallaBaseTest {

    private static MobModel nueva() { return new MobModel("minecraft:cow", MobModel.Source.VERTEX_CAPTURE); }

    @Test
    void lasMallasSeCompartenMientrasQuedeAlgunDuenoContadoPorIdentidad() {
        var grabacionA = new ArrayList<>();
        var grabacionB = new ArrayList<>();
        MallaBase.abrir(grabacionA);
        MallaBase.abrir(grabacionB);
        MobModel m = MallaBase.obtener(7L, MallaBaseTest::nueva);
        assertSame(m, MallaBase.obtener(7L, MallaBaseTest::nueva));
        // La lista de A crece después de abrir: sigue siendo el mismo dueño.
        grabacionA.add("pista");
        // Closing A twice must not drop B's share: the model survives until B closes, and only
        // then does obtener build a new one.
        MallaBase.cerrar(grabacionA);
        MallaBase.cerrar(grabacionA);
        assertSame(m, MallaBase.obtener(7L, MallaBaseTest::nueva));
        MallaBase.cerrar(grabacionB);
        assertNotSame(m, MallaBase.obtener(7L, MallaBaseTest::nueva));
    }
}
