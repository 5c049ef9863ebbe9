/*
 * Drives the in-game map screen with scripted keys and mouse actions. The first test marks a zone
 * and records it, then checks that every terrain section in mundo.glb lies inside the chunk range
 * announced in chat. It also checks that the map saves a region image and that a slider change is
 * written to the options file and read back by a second run. The second test limits the map to one
 * region in memory and zooms in, then checks that no released region is painted and that a flat
 * world renders as one color.
 */
package dev.welvezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MapaTest {

    @Test
    void laZonaMarcadaEnElMapaAcotaLaGrabacionYLasOpcionesQuedanGuardadas(@TempDir Path dir) throws Exception {
        String salida = Juego.correr(dir, """
                world new m normal
                tick 20
                key O
                tick
                screenshot mapa.png
                mouse drag 300 300 400 400
                mouse click 760 46
                tick
                key key.welvezo2.exportar_mundo
                tick 300
                key O
                tick
                mouse drag 705 70 760 70
                mouse click 760 214
                quit
                """);
        BufferedImage mapa = ImageIO.read(dir.resolve("screenshots/mapa.png").toFile());
        Set<Integer> colores = new HashSet<>();
        // Samples every fourth pixel of the map area, where drawn terrain must show more than
        // eight distinct colors.
        for (int x = 12; x < 688; x += 4) for (int y = 36; y < 712; y += 4) colores.add(mapa.getRGB(x, y));
        assertTrue(colores.size() > 8, "el plano dibuja el terreno: " + colores.size() + " colores");

        Matcher zona = Pattern.compile("\\[chat] Zona a grabar: minecraft:overworld, chunks X (-?\\d+)\\.\\.(-?\\d+), Z (-?\\d+)\\.\\.(-?\\d+)").matcher(salida);
        assertTrue(zona.find(), salida);
        int x0 = Integer.parseInt(zona.group(1)), x1 = Integer.parseInt(zona.group(2));
        int z0 = Integer.parseInt(zona.group(3)), z1 = Integer.parseInt(zona.group(4));
        int secciones = 0;
        for (String n : new Glb(EscenaTest.escena(dir).resolve("mundo.glb")).nombresDeNodos()) {
            if (!n.startsWith("seccion_")) continue;
            // Names are split on "_", so "seccion_3_-4_5" gives sx 3 and sz 5, and a trailing
            // version suffix leaves those fields unchanged.
            String[] p = n.split("_");
            int sx = Integer.parseInt(p[1]), sz = Integer.parseInt(p[3]);
            assertTrue(sx >= x0 && sx <= x1 && sz >= z0 && sz <= z1, n + " fuera de la zona");
            secciones++;
        }
        assertTrue(secciones > 0, "la toma tiene terreno");
        // El mapa de fondo guarda sus regiones al salir.
        assertTrue(Files.isRegularFile(dir.resolve("welvezo-mapa/m/minecraft_overworld/r.0.0.png")));

        String opciones = Files.readString(dir.resolve("config/welvezo2-grabacion.json"));
        // Takes the first "arriba" value in the saved JSON, which must differ from 48 after the
        // drag on the slider.
        Matcher alto = Pattern.compile("\"arriba\":(\\d+)").matcher(opciones);
        assertTrue(alto.find() && !alto.group(1).equals("48"), "el deslizador cambio el alto: " + opciones);
        // A second run on the same folder reopens the world and must log the same height, read
        // back from the file.
        String otra = Juego.correr(dir, "world open m\nkey O\ntick\nquit\n");
        assertTrue(otra.contains("opciones de grabacion leidas de") && otra.contains(", alto " + alto.group(1) + ","), otra);
    }

    @Test
    void conUnaSolaRegionEnMemoriaElMapaNoDibujaRegionesSoltadasYElLlanoSaleParejo(@TempDir Path dir) throws Exception {
        Juego.correr(dir, "world new f flat\ntick 40\nkey O\ntick\nmouse scroll 350 374 1\ntick\nscreenshot mapa.png\nquit\n",
                "-Dwelvezo.mapaGrande.maxRegiones=1");
        // Acercado, el plano cubre cuatro regiones: las que no caben en memoria no se dibujan ya soltadas (magenta).
        BufferedImage mapa = ImageIO.read(dir.resolve("screenshots/mapa.png").toFile());
        int soltadas = 0;
        // Uses the same sampling grid as the first test; any pixel in the magenta checked here
        // counts as a painted released region.
        for (int x = 12; x < 688; x += 4) for (int y = 36; y < 712; y += 4) if (mapa.getRGB(x, y) == 0xFFFF00FF) soltadas++;
        assertEquals(0, soltadas);
        // Un llano tiene un solo color: la primera fila de cada chunk se sombrea contra la altura de su vecino al norte.
        BufferedImage region = ImageIO.read(dir.resolve("welvezo-mapa/f/minecraft_overworld/r.0.0.png").toFile());
        Set<Integer> colores = new HashSet<>();
        // Only pixels with a nonzero alpha byte are counted, so the empty parts of the region
        // image are ignored.
        for (int x = 0; x < 256; x++) for (int y = 0; y < 256; y++) if (region.getRGB(x, y) >>> 24 != 0) colores.add(region.getRGB(x, y));
        assertEquals(1, colores.size(), colores.toString());
    }
}
