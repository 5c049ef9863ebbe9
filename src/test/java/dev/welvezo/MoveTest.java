/*
 * Records entity and block movement with the M key and decodes the gzip .move file that results.
 * leer reads a header, then tagged records up to the end tag, and turns each record into a label.
 * The test then checks the header values, the spawned mobs, the number of samples and the closing
 * record.
 */
package dev.welvezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MoveTest {

    /** Los registros de un .move, cada uno como su etiqueta y un dato (el tipo de entidad o el bloque). */
    private static List<String> leer(Path archivo, List<String> cabecera) throws IOException {
        List<String> out = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(Files.newInputStream(archivo)))) {
            // The header holds, in this order, a magic int shown in hex, another int, a skipped
            // long, the dimension id and three origin doubles.
            cabecera.add(Integer.toHexString(in.readInt()));
            cabecera.add(String.valueOf(in.readInt()));
            in.readLong();
            cabecera.add(in.readUTF());
            cabecera.add(in.readDouble() + "," + in.readDouble() + "," + in.readDouble());
            // Each record starts with a tag byte, and each case must consume exactly that record's
            // bytes, or the next tag is read out of place. An unknown tag throws with the count of
            // records read so far.
            while (true) {
                byte t = in.readByte();
                switch (t) {
                    // This is the only exit from the loop, so a file that ends without tag 0 fails
                    // with EOFException, and a returned list always ends with FIN.
                    case 0 -> { out.add("FIN"); return out; }
                    case 16 -> { in.readInt(); in.readLong(); out.add("TICK"); }
                    // The type id follows the int and two longs, and the remaining 27 bytes of the
                    // record are skipped.
                    case 1 -> { in.readInt(); in.readLong(); in.readLong(); out.add("ALTA " + in.readUTF()); in.skipNBytes(3 + 24); }
                    case 2 -> { in.readInt(); out.add("BAJA"); }
                    case 3 -> { in.skipNBytes(4 + 32); out.add("MUESTRA"); }
                    case 4 -> {
                        in.skipNBytes(8);
                        // The kind byte picks the payload: kinds 4 and 6 carry a UTF string, kinds
                        // 1 and 2 four bytes, and any other kind a single byte.
                        byte v = in.readByte();
                        if (v == 4 || v == 6) in.readUTF();
                        else in.skipNBytes(v == 1 || v == 2 ? 4 : 1);
                        out.add("META");
                    }
                    case 8 -> { in.skipNBytes(5); in.readUTF(); out.add("EQUIPO"); }
                    case 10 -> { in.skipNBytes(16); out.add("VELOCIDAD"); }
                    case 17 -> { in.readLong(); out.add("BLOQUE " + in.readUTF()); }
                    case 18 -> {
                        in.skipNBytes(8);
                        // Each of the n entries has five bytes and a flag byte, and a zero flag is
                        // followed by a 2048-byte array.
                        for (int n = in.readInt(), i = 0; i < n; i++) { in.skipNBytes(5); if (in.readByte() == 0) in.skipNBytes(2048); }
                        out.add("LUZ");
                    }
                    case 21 -> { in.skipNBytes(16); out.add("HORA"); }
                    default -> throw new IOException("etiqueta inesperada " + t + " tras " + out.size() + " registros");
                }
            }
        }
    }

    @Test
    void laPistaGuardaAltasMuestrasBloquesYHoraHastaElFin(@TempDir Path dir) throws Exception {
        String salida = Juego.correr(dir, """
                world new mv flat
                tick 5
                key M
                tick
                summon minecraft:cow 3.5 -60 3.5
                summon minecraft:cow -3.5 -60 3.5
                summon minecraft:chicken 0.5 -60 -4.5
                tick 300
                setblock 2 -60 -2 minecraft:stone
                tick 20
                key M
                tick
                quit
                """);
        assertTrue(salida.contains("[chat] [WelveZo] move: grabando el movimiento de la escena (M para terminar)"), salida);
        assertTrue(salida.contains("[chat] [WelveZo] move: listo -> escena_1.move"), salida);
        List<String> cabecera = new ArrayList<>();
        List<String> r = leer(dir.resolve("welvezo-exports/move/escena_1.move"), cabecera);
        assertEquals(List.of("4d4f5645", "2", "minecraft:overworld", "0.0,-60.0,0.0"), cabecera);
        assertEquals(2, r.stream().filter("ALTA minecraft:cow"::equals).count(), r.toString());
        assertTrue(r.contains("ALTA minecraft:chicken") && r.contains("ALTA minecraft:player"));
        // Las muestras siguen a los que caminan: muchas más que una por entidad.
        assertTrue(r.stream().filter("MUESTRA"::equals).count() > 40, "muestras");
        assertTrue(r.contains("BLOQUE minecraft:stone") && r.contains("HORA") && r.contains("LUZ"), r.toString());
        // leer only returns after the end tag, so this holds for any file it parses.
        assertEquals("FIN", r.get(r.size() - 1));
    }
}
