/*
 * Drives the mod's key bindings through scripted game sessions and checks what they answer in chat
 * and write to disk. Each test joins world, summon, tp, tick and key lines into one script, runs
 * it with Juego.correr in a temporary folder and searches the returned text with regular
 * expressions. tiposDeLaEscena follows an "Escena grabada" chat line to the scene folder and lists
 * the entity types in its escena.json. The second test runs three sessions on the same world k, so
 * the later sessions open it instead of creating it.
 */
package dev.welvezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Cada tecla como la aprieta un jugador, en un mundo plano con una vaca enfrente y un carrito atrás. */
class TeclasTest {

    /**
     * The cart goes at z -3.5, behind a player whom VACA later places at 0.5 -60 0.5 with yaw 0,
     * which in Minecraft faces +z; y -60 is the walking height of the default flat world.
     */
    private static final String CARRITO = "summon minecraft:minecart 0.5 -60 -3.5\ntick 5\n";
    /** Una vaca nueva justo delante de la mira. */
    private static final String VACA = """
            summon minecraft:cow 0.5 -60 4.5
            tp 0.5 -60 0.5 0 15
            tick 2
            """;

    /**
     * Takes the first "Escena grabada" line and uses its path, without the .mcscene ending, as a
     * folder. It parses escena.json there and returns the "tipo" of each "entidades" entry in file
     * order. With no such line it fails and shows the whole output.
     */
    private static List<String> tiposDeLaEscena(String salida) throws Exception {
        Matcher m = Pattern.compile("\\[chat] Escena grabada: (.*)\\.mcscene").matcher(salida);
        assertTrue(m.find(), salida);
        JsonObject man = JsonParser.parseString(Files.readString(Path.of(m.group(1)).resolve("escena.json"))).getAsJsonObject();
        List<String> tipos = new ArrayList<>();
        for (var e : man.getAsJsonArray("entidades")) tipos.add(e.getAsJsonObject().get("tipo").getAsString());
        return tipos;
    }

    @Test
    void lasTeclasDeExportarGrabarYReplayRespondenComoEstaEscrito(@TempDir Path dir) throws Exception {
        // Order matters. G and the player key export the first cow and the player. A second cow
        // gets H twice, with 110 ticks so the 5 s take (100 ticks at 20 per second) can finish. K
        // twice flips the Replay setting. Then G looks up at nothing, and finally turns around
        // (yaw 180) to the cart.
        String s = Juego.correr(dir, "world new k flat\n" + CARRITO + VACA + """
                key G
                tick
                key key.welvezo2.exportar_jugador
                tick
                """ + VACA + """
                key H
                tick
                key H
                tick 110
                key K
                tick
                key K
                tick
                tp 0.5 -60 0.5 90 -40
                tick 2
                key G
                tick
                tp 0.5 -60 0.5 180 15
                tick 2
                key G
                tick
                quit
                """);
        // Captures the cow file name and its bone count; the pass and texture counts must both be
        // exactly 1.
        Matcher listo = Pattern.compile("\\[chat] \\[WelveZo] Listo: (cow-\\S+\\.glb) \\((\\d+) huesos, (\\d+) vertices, 1 pases, 1 texturas\\)").matcher(s);
        assertTrue(listo.find() && Integer.parseInt(listo.group(2)) > 1, s);
        assertTrue(Files.isRegularFile(dir.resolve("welvezo-exports").resolve(listo.group(1))));
        assertTrue(s.matches("(?s).*\\[chat] \\[WelveZo] Listo: player-\\S+\\.glb \\(\\d+ huesos.*"), "el jugador");
        assertTrue(s.contains("[chat] [WelveZo] WelveZo 2: grabando 5 s de Cow"));
        assertTrue(s.contains("[chat] WelveZo 2: 1 animaciones exportadas"), "una sola toma aunque se apriete H dos veces");
        // If "Replay: SI" were missing, its index would be -1 and the comparison would fail, so
        // this also proves both lines appear, NO first.
        assertTrue(s.indexOf("Replay: NO") < s.indexOf("Replay: SI") && s.contains("[chat] [WelveZo] Grabar escena con los caminos de Replay: NO"));
        assertTrue(s.contains("[chat] [WelveZo] No hay ningun mob bajo la mira"));
        assertTrue(s.contains("[chat] [WelveZo] Minecart no es un mob que se pueda exportar"));
    }

    @Test
    void lasTeclasDeEscenaGrabanLoQueCadaUnaPromete(@TempDir Path dir) throws Exception {
        // Solo el mob apuntado, en una toma de un segundo.
        String s = Juego.correr(dir, "world new k flat\n" + VACA + "key key.welvezo2.exportar_mundo_mob\ntick 300\nquit\n");
        assertTrue(s.contains("[chat] [WelveZo] WelveZo 2: exportando el mundo con Cow"), s);
        assertEquals(List.of("minecraft:cow"), tiposDeLaEscena(s));
        Thread.sleep(1100); // las escenas se nombran por segundo
        // Solo el mundo: ni vivos ni ítems; el carrito sí. Con una toma en curso, otra exportación no empieza.
        s = Juego.correr(dir, "world open k\n" + CARRITO + VACA + """
                key key.welvezo2.grabar_mundo
                tick 20
                key key.welvezo2.exportar_mundo
                tick
                key key.welvezo2.grabar_mundo
                tick 300
                quit
                """);
        assertTrue(s.contains("[chat] [WelveZo] WelveZo 2: ya hay una toma o una exportacion en curso"), s);
        assertEquals(List.of("minecraft:minecart"), tiposDeLaEscena(s));
        Thread.sleep(1100);
        // J dos veces: la toma entera, y antes de exportar se eligen los mobs.
        s = Juego.correr(dir, "world open k\n" + CARRITO + VACA + """
                key J
                tick 20
                key J
                tick 2
                mouse click 640 704
                tick 300
                quit
                """);
        assertTrue(s.contains("[chat] [WelveZo] Grabando escena (J para terminar) · detalle 32 bloques"), s);
        List<String> tipos = tiposDeLaEscena(s);
        assertTrue(tipos.contains("minecraft:player") && tipos.contains("minecraft:cow") && tipos.contains("minecraft:minecart"), tipos.toString());
    }
}
