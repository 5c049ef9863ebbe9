/*
 * Runs the game with the animation self-test property and reads the report it writes. It then
 * opens the cow's exported .glb through Glb and checks that every leg node's rotation channel
 * really turns across the clip.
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

class AnimacionTest {

    @Test
    void laGrabacionDeLosMobsQueCaminanMueveLasPatas(@TempDir Path dir) throws Exception {
        Juego.correr(dir, "run\n", "-Dwelvezo.animtest=true");
        // The report's "resultados" array must hold exactly seven lines, and the first one must
        // describe the cow.
        JsonObject rep = JsonParser.parseString(Files.readString(dir.resolve("welvezo-exports/animtest.json"))).getAsJsonObject();
        var lineas = rep.getAsJsonArray("resultados");
        assertEquals(7, lineas.size(), rep.toString());
        String vaca = lineas.get(0).getAsString();
        assertTrue(vaca.matches("entity\\.minecraft\\.cow -> .*\\.glb \\(\\d+ huesos, \\d+ cuadros, .*"), vaca);
        // The path runs from just after "-> " to the end of the first ".glb", so
        // "entity.minecraft.cow -> /t/cow.glb (9 huesos, ..." gives "/t/cow.glb".
        Glb glb = new Glb(Path.of(vaca.substring(vaca.indexOf("-> ") + 3, vaca.indexOf(".glb") + 4)));
        var anim = glb.arr("animations").get(0).getAsJsonObject();
        int patas = 0;
        for (var c : anim.getAsJsonArray("channels")) {
            JsonObject ch = c.getAsJsonObject(), target = ch.getAsJsonObject("target");
            String nodo = glb.arr("nodes").get(target.get("node").getAsInt()).getAsJsonObject().get("name").getAsString();
            if (!nodo.endsWith("_leg") || !target.get("path").getAsString().equals("rotation")) continue;
            float[] q = glb.floats(anim.getAsJsonArray("samplers").get(ch.get("sampler").getAsInt()).getAsJsonObject().get("output").getAsInt());
            float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
            // Rotation outputs are four floats per frame, so stepping by four reads only the first
            // component of each frame; its spread across the clip must exceed 0.2.
            for (int i = 0; i < q.length; i += 4) { min = Math.min(min, q[i]); max = Math.max(max, q[i]); }
            assertTrue(max - min > 0.2f, nodo + " casi no gira: " + min + ".." + max);
            patas++;
        }
        assertEquals(4, patas, "las cuatro patas de la vaca tienen canal de giro");
    }
}
