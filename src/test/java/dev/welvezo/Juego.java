package dev.welvezo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.main.Main;

/**
 * Arranca el juego como lo arranca un jugador (el main del anfitrión, cargador de clases nuevo cada vez) con un guion
 * de órdenes en stdin y una carpeta de juego propia, y devuelve lo que salió por stdout: el chat y el log.
 */
public final class Juego {

    private Juego() {}

    /**
     * Runs one game in carpeta with the script on stdin, and returns the captured stdout.
     */
    public static String correr(Path carpeta, String guion, String... args) throws Exception {
        // --gameDir always comes first. The caller's arguments follow in order.
        List<String> todo = new ArrayList<>(List.of("--gameDir", carpeta.toString()));
        todo.addAll(List.of(args));
        PrintStream out0 = System.out;
        InputStream in0 = System.in;
        ByteArrayOutputStream copia = new ByteArrayOutputStream();
        // The stream is teed: everything still reaches the console and is also kept in copia.
        System.setOut(new PrintStream(new OutputStream() {
            @Override public void write(int b) { out0.write(b); copia.write(b); }

            @Override public void write(byte[] b, int off, int len) { out0.write(b, off, len); copia.write(b, off, len); }
        }, true, StandardCharsets.UTF_8));
        System.setIn(new ByteArrayInputStream(guion.getBytes(StandardCharsets.UTF_8)));
        try {
            Main.main(todo.toArray(new String[0]));
        } finally {
            System.setOut(out0);
            System.setIn(in0);
            // Las propiedades -D del juego no pasan a la corrida siguiente.
            for (String a : args) if (a.startsWith("-D")) System.clearProperty(a.substring(2, a.contains("=") ? a.indexOf('=') : a.length()));
        }
        return copia.toString(StandardCharsets.UTF_8);
    }
}
