/*
 * Runs the mob self-test, which quits when done, and reads its selftest.json: at least nine types
 * must spawn, and every spawned one must be exported with a rig. The cow's .glb is then opened
 * with Glb to check its named bone nodes, its vertex count, its joint count and its single
 * embedded image.
 */
package dev.welvezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExportarMobTest {

    @Test
    void laAutopruebaExportaCadaTipoComoUnRigConSusPiezas(@TempDir Path dir) throws Exception {
        Juego.correr(dir, "run\n", "-Dwelvezo.selftest=true", "-Dwelvezo.selftest.quit=true");
        JsonObject rep = JsonParser.parseString(Files.readString(dir.resolve("welvezo-exports/selftest.json"))).getAsJsonObject();
        int spawneados = rep.get("spawned").getAsInt();
        assertTrue(spawneados >= 9, "todos los tipos vivos: " + rep);
        assertEquals(spawneados, rep.get("exported").getAsInt());
        assertEquals(spawneados, rep.get("with_rig").getAsInt());
        for (var r : rep.getAsJsonArray("results")) {
            JsonObject o = r.getAsJsonObject();
            // Only the first cow entry is inspected, and the return after its checks skips the
            // AssertionError thrown when the report has no cow.
            if (!o.get("id").getAsString().equals("minecraft:cow")) continue;
            Glb vaca = new Glb(Path.of(o.get("file").getAsString()));
            List<String> nodos = vaca.nombresDeNodos();
            for (String pieza : List.of("root/head", "root/body", "root/right_hind_leg", "root/left_front_leg")) {
                assertTrue(nodos.contains(pieza), pieza + " en " + nodos);
            }
            // Cajas enteras (seis caras de cuatro esquinas), todas con piel y la textura adentro.
            assertEquals(o.get("vertices").getAsInt(), vaca.vertices());
            assertTrue(vaca.vertices() > 0 && vaca.vertices() % 24 == 0, "vertices " + vaca.vertices());
            // The reported bone count must equal the joint count of the first skin.
            assertEquals(o.get("bones").getAsInt(), vaca.arr("skins").get(0).getAsJsonObject().getAsJsonArray("joints").size());
            assertEquals(1, vaca.arr("images").size());
            return;
        }
        throw new AssertionError("sin vaca: " + rep);
    }
}
