/*
 * Plays a short script that creates a flat world, ticks and quits, then checks the captured log
 * for the mod's load message, its three key bindings, the saved level.dat and the exact count of
 * chunks drawn.
 */
package dev.welvezo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArranqueTest {

    @Test
    void elJuegoCargaElModSusTeclasYEntraAlMundo(@TempDir Path dir) throws Exception {
        String salida = Juego.correr(dir, "world new t flat\ntick 40\nquit\n");
        assertTrue(salida.contains("WelveZo cargado"), salida);
        assertTrue(salida.contains("key.welvezo2.export") && salida.contains("key.welvezo2.zona")
                && salida.contains("key.welvezo2.grabar_mundo"), "teclas registradas");
        assertTrue(Files.isRegularFile(dir.resolve("saves/t/level.dat")), "el mundo se creo y se guardo");
        assertTrue(salida.contains("289 chunks pintados"), "los chunks alrededor del jugador llegaron al cliente");
    }
}
