/*
 * Runs the game with Distant Horizons and the dhtest properties, then checks the log, three
 * screenshots and the recorded scene. mundo.glb must hold nodes prefixed "lod_dh_", and
 * escena.json must keep only the player as an entity.
 */
package dev.welvezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DistantHorizonsTest {

    @Test
    void elTerrenoLejanoDeDhLlegaAlMundoYLaEleccionDejaAfueraALosMobs(@TempDir Path dir) throws Exception {
        String salida = Juego.correr(dir, "run\n", "--with", "distanthorizons", "-Dwelvezo.dhtest=true",
                "-Dwelvezo.dhtest.espera=200", "-Dwelvezo.dhtest.mapa=true", "-Dwelvezo.dhtest.elegir=true");
        assertTrue(salida.contains("[dhtest] RESULTADO escena"), salida);
        // Each screenshot must exist under the game folder's screenshots directory, and the
        // assertion message names any that is missing.
        for (String f : new String[]{"dhtest-mapa-todo.png", "dhtest-mobs-todos.png", "dhtest-mobs-solo-jugador.png"}) {
            assertTrue(Files.isRegularFile(dir.resolve("screenshots").resolve(f)), f);
        }
        Path e = EscenaTest.escena(dir);
        assertTrue(EscenaTest.contar(new Glb(e.resolve("mundo.glb")).nombresDeNodos(), "lod_dh_") > 0, "tiles de DH");
        JsonObject man = JsonParser.parseString(Files.readString(e.resolve("escena.json"))).getAsJsonObject();
        // Solo jugadores: los siete mobs de la prueba quedan afuera.
        assertEquals(1, man.getAsJsonArray("entidades").size(), man.get("entidades").toString());
        // All seven mobs must be listed among the excluded entities.
        assertEquals(7, man.getAsJsonArray("entidades_excluidas").size());
    }
}
