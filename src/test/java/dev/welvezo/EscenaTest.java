/*
 * Checks the scene recordings left by the world self-test: the files in each scene folder,
 * escena.json's counts against the node names in mundo.glb, the order of replay start and stop,
 * and lighting for chunks loaded mid-capture. The static helpers escena and contar are also used
 * by the other tests to find a scene folder and count nodes by prefix.
 */
package dev.welvezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EscenaTest {

    /**
     * Returns the first subfolder of welvezo-exports/escenas, and the directory filter skips the
     * sibling .mcscene files. Files.list gives no fixed order, so this expects a single scene
     * folder, and having none throws NoSuchElementException.
     */
    static Path escena(Path juego) throws Exception {
        try (Stream<Path> s = Files.list(juego.resolve("welvezo-exports/escenas"))) {
            return s.filter(Files::isDirectory).findFirst().orElseThrow();
        }
    }

    /**
     * Counts names that start with the prefix, so "lod_" also matches every "lod_dh_" name.
     */
    static long contar(List<String> nodos, String prefijo) {
        return nodos.stream().filter(n -> n.startsWith(prefijo)).count();
    }

    @Test
    void laAutopruebaDeMundoDejaUnaEscenaCompletaYCoherente(@TempDir Path dir) throws Exception {
        String salida = Juego.correr(dir, "run\n", "-Dwelvezo.worldtest=true");
        assertTrue(salida.contains("[worldtest] RESULTADO: "), salida);
        Path e = escena(dir);
        // The .mcscene archive sits beside its folder and is named as the folder path plus the
        // extension, and the chat line must quote that same path.
        assertTrue(salida.contains("[chat] Escena grabada: " + e + ".mcscene") && Files.isRegularFile(Path.of(e + ".mcscene")));
        for (String f : List.of("mundo.glb", "escena.json", "movimiento.move")) assertTrue(Files.isRegularFile(e.resolve(f)), f);
        try (Stream<Path> r = Files.list(e.resolve("region"))) {
            // Region files are named such as r.0.-1.mca, and either coordinate may be negative.
            assertTrue(r.anyMatch(p -> p.getFileName().toString().matches("r\\.-?\\d+\\.-?\\d+\\.mca")), "region/*.mca");
        }
        JsonObject man = JsonParser.parseString(Files.readString(e.resolve("escena.json"))).getAsJsonObject();
        List<String> nodos = new Glb(e.resolve("mundo.glb")).nombresDeNodos();
        assertEquals(man.get("mallas_de_terreno").getAsLong(), contar(nodos, "seccion_"));
        assertEquals(man.get("tiles_lod").getAsLong(), contar(nodos, "lod_"));
        assertTrue(man.get("tiles_lod").getAsInt() > 0 && man.get("mallas_de_terreno").getAsInt() > 0);
        // La columna de ladrillos que crece durante la toma deja secciones con más de una versión, avisadas por el
        // nivel del cliente al cambiar cada bloque.
        assertTrue(nodos.stream().anyMatch(n -> n.matches("seccion_.*_v[1-9]\\d*")), "segunda version");
        // The log reports how many recaptures came from block notices, and the first match's count
        // must be above zero.
        var avisos = java.util.regex.Pattern.compile("recapturas, (\\d+) por aviso de bloque").matcher(salida);
        assertTrue(avisos.find() && Integer.parseInt(avisos.group(1)) > 0, "avisos de bloque");
        List<String> tipos = new java.util.ArrayList<>();
        for (var x : man.getAsJsonArray("entidades")) {
            JsonObject o = x.getAsJsonObject();
            assertTrue(Files.isRegularFile(e.resolve(o.get("archivo").getAsString())), o.toString());
            tipos.add(o.get("tipo").getAsString());
        }
        assertTrue(tipos.containsAll(List.of("minecraft:zombie", "minecraft:cow", "minecraft:chicken", "minecraft:minecart", "minecraft:item")), tipos.toString());
    }

    @Test
    void losCaminosDeReplayEmpiezanYTerminanLaToma(@TempDir Path dir) throws Exception {
        String salida = Juego.correr(dir, "run\n", "-Dwelvezo.worldtest=true", "-Dwelvezo.worldtest.replaysim=true");
        int empieza = salida.indexOf("Replay: empezo un camino"), termina = salida.indexOf("Replay: termino el camino");
        // indexOf returns -1 when a message is missing, so the two checks require both messages to
        // be present, with the start before the end.
        assertTrue(empieza > 0 && termina > empieza, salida);
        assertTrue(salida.contains("[worldtest] RESULTADO replaysim, grabando=false"));
    }

    @Test
    void laFotoDelMundoEsperaLaLuzDeLosChunksQueLleganDuranteLaToma(@TempDir Path dir) throws Exception {
        String salida = Juego.correr(dir, """
                world new f flat
                tick 5
                key key.welvezo2.grabar_mundo
                tick 5
                tp 300 -60 0
                tick 40
                key key.welvezo2.grabar_mundo
                tick 300
                quit
                """, "-Dwelvezo.foto.msPorTick=50");
        var foto = java.util.regex.Pattern.compile("foto: (\\d+) chunks .*, (\\d+) sin luz completa").matcher(salida);
        assertTrue(foto.find(), salida);
        // The script teleports 300 blocks along X during the capture, so the snapshot must cover
        // more chunks than the 289 the start-up test sees drawn.
        assertTrue(Integer.parseInt(foto.group(1)) > 289, "tambien los chunks que cargaron durante la toma");
        assertEquals("0", foto.group(2));
    }
}
