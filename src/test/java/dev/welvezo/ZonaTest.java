/*
 * Two whole-game checks of zone detection. One starts the game with the welvezo.zonatest property
 * and reads the zonatest.json report it leaves in the folder. The other toggles the zone HUD with
 * L and compares screenshots.
 */
package dev.welvezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZonaTest {

    @Test
    void laAutopruebaUbicaLosOnceCasosYAciertaCadaZona(@TempDir Path dir) throws Exception {
        Juego.correr(dir, "run\n", "-Dwelvezo.zonatest=true");
        JsonObject rep = JsonParser.parseString(Files.readString(dir.resolve("zonatest.json"))).getAsJsonObject();
        var casos = rep.getAsJsonArray("casos");
        // Eleven cases, each located and judged right, and the summary string must agree.
        assertEquals(11, casos.size());
        for (var c : casos) {
            JsonObject o = c.getAsJsonObject();
            assertFalse(o.get("lugar").getAsString().contains("NO_ENCONTRADO"), o.toString());
            assertTrue(o.get("ok").getAsBoolean(), o.toString());
        }
        assertEquals("11 de 11", rep.get("aciertos").getAsString());
    }

    /** Pixeles que difieren en la esquina del HUD. */
    private static int diferencia(Path a, Path b) throws Exception {
        // Counts differing pixels in columns 0 to 299 and rows 0 to 33, the top-left corner; both
        // images must be at least that large or getRGB throws.
        BufferedImage x = ImageIO.read(a.toFile()), y = ImageIO.read(b.toFile());
        int n = 0;
        for (int i = 0; i < 300; i++) for (int j = 0; j < 34; j++) if (x.getRGB(i, j) != y.getRGB(i, j)) n++;
        return n;
    }

    @Test
    void laTeclaLMuestraYOcultaElHudDeZona(@TempDir Path dir) throws Exception {
        Juego.correr(dir, """
                world new z flat
                tick 10
                screenshot con.png
                key L
                tick
                screenshot sin.png
                key L
                tick
                screenshot otra.png
                quit
                """);
        Path s = dir.resolve("screenshots");
        // More than 100 changed pixels means L hid the HUD; zero against the third shot means the
        // second L brought back the exact same picture.
        assertTrue(diferencia(s.resolve("con.png"), s.resolve("sin.png")) > 100, "el HUD se apago");
        assertEquals(0, diferencia(s.resolve("con.png"), s.resolve("otra.png")), "y volvio igual");
    }
}
