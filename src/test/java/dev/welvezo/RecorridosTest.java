/*
 * Runs the saved-world and route self-tests. The first test creates a world in one run, records a
 * short walk in it in a second run and dumps its map to a PNG in a third. The second test follows
 * a route through surface, cave and nether zones and expects two scenes.
 */
package dev.welvezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecorridosTest {

    @Test
    void laPruebaDeMundoAbreUnaPartidaGuardadaGrabaUnaCaminataYVuelcaElMapa(@TempDir Path dir) throws Exception {
        Juego.correr(dir, "world new m normal\ntick 10\nquit\n");
        String s = Juego.correr(dir, "run\n", "-Dwelvezo.mundotest=m", "-Dwelvezo.mundotest.espera=60",
                "-Dwelvezo.mundotest.segundos=3");
        assertTrue(s.contains("[mundotest] a tierra firme: ") && s.contains("[mundotest] RESULTADO escena "), s);
        assertTrue(Files.isRegularFile(EscenaTest.escena(dir).resolve("mundo.glb")));
        Path png = dir.resolve("mapa.png");
        // Juego.correr clears the -D properties after each run, so this run must set the world and
        // the wait again, along with the PNG path.
        s = Juego.correr(dir, "run\n", "-Dwelvezo.mundotest=m", "-Dwelvezo.mundotest.espera=60", "-Dwelvezo.mapa.png=" + png);
        assertTrue(s.contains("mapa volcado a " + png) && Files.size(png) > 1000, s);
    }

    @Test
    void elRecorridoGrabaLaSuperficieConSuTunelYElNether(@TempDir Path dir) throws Exception {
        String s = Juego.correr(dir, "run\n", "-Dwelvezo.recorridotest=true");
        assertTrue(s.contains("zona: Superficie") && s.contains("zona: Cueva") && s.contains("zona: Infierno"), s);
        assertTrue(s.contains("[recorrido] RESULTADO 2 escenas"), s);
        try (Stream<Path> escenas = Files.list(dir.resolve("welvezo-exports/escenas"))) {
            // Only the .mcscene archives are counted, so the scene folders beside them are left
            // out.
            assertEquals(2, escenas.filter(p -> p.toString().endsWith(".mcscene")).count());
        }
    }
}
