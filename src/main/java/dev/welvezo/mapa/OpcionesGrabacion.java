package dev.welvezo.mapa;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.welvezo.WelveZo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

/**
 * Las opciones de grabacion que elige el jugador (radio de detalle, alturas y DH). Se guardan
 * en config/welvezo2-grabacion.json.
 */
public final class OpcionesGrabacion {

    /** Radio de detalle, en bloques. */
    public static volatile int radioDetalle = 32;
    /** Radio que significa "todo lo cargado": se interpreta en vivo con la distancia de
     * renderizado. */
    public static final int DETALLE_TODO = 512;

    public static volatile boolean lodPropio = true;

    /** Radio forzado con la propiedad welvezo.detalle; 0 = sin forzar. Si esta puesto,
     * radioEfectivo deja el valor de la politica. */
    private static final int DETALLE_FORZADO =
            Integer.getInteger("welvezo.detalle", 0);

    /** Bloques por encima del suelo que se guardan de las columnas. */
    public static volatile int arriba = 48;
    /** Bloques por debajo del suelo que se guardan de las columnas. */
    public static volatile int abajo = 24;
    /** Apagado: se usan los valores de la politica en vez de los del panel. */
    public static volatile boolean usarLimites = true;

    public static volatile boolean incluirDh = true;
    /** Anchos de columna de DH. Bit n de dhNiveles = columnas de ancho ANCHOS_DH[n]. */
    public static final int[] ANCHOS_DH = {1, 2, 4, 8, 16, 32, 64};
    /**
     * 0xFF also sets bit 7, which has no width; dhApagadoDelTodo masks it off and dhIncluye never
     * reads it.
     */
    public static volatile int dhNiveles = 0xFF;
    public static volatile int dhRadioTextura = 320;

    /** Si las columnas de DH de ese ancho estan elegidas; los anchos mayores cuentan como el
     * ultimo. */
    public static boolean dhIncluye(int anchoColumna) {
        // Lowest set bit: 8 gives bit 3, 12 gives bit 2 (width 4), 0 or negative gives bit 0, and
        // 128 gives 7, capped to 6 below.
        int bit = Integer.numberOfTrailingZeros(Math.max(1, anchoColumna));
        bit = Math.min(bit, ANCHOS_DH.length - 1);
        return (dhNiveles >> bit & 1) != 0;
    }

    public static int radioEfectivo(int deLaPolitica) {
        // A forced value or usarLimites off both hand the choice back to the policy. Otherwise
        // DETALLE_TODO or more means "everything loaded", read live.
        if (DETALLE_FORZADO > 0 || !usarLimites) return deLaPolitica;
        return radioDetalle >= DETALLE_TODO ? todoLoCargado() : radioDetalle;
    }

    /** Radio de todo lo cargado, en bloques: la distancia de renderizado efectiva. */
    public static int todoLoCargado() {
        // The distance is in chunks: 12 chunks gives 192 blocks.
        return Minecraft.getInstance().options.getEffectiveRenderDistance() * 16;
    }

    /** Sin DH si esta apagado o no queda ningun ancho elegido. */
    public static boolean dhApagadoDelTodo() {
        // The mask is (1 << 7) - 1 = 0x7F, one bit per entry in ANCHOS_DH.
        return !incluirDh || (dhNiveles & ((1 << ANCHOS_DH.length) - 1)) == 0;
    }

    public static int arribaEfectivo(int deLaPolitica) {
        return usarLimites ? arriba : deLaPolitica;
    }

    public static int abajoEfectivo(int deLaPolitica) {
        return usarLimites ? abajo : deLaPolitica;
    }

    private static Path ruta() {
        return Minecraft.getInstance().gameDirectory.toPath()
                .resolve("config").resolve("welvezo2-grabacion.json");
    }

    /** Resume todas las opciones, para saber si cambiaron desde lo leido o guardado. */
    private static String firma() {
        // Any new option must be added here as well as to asegurarLeido and guardar, or guardado
        // will miss changes to it.
        return radioDetalle + "/" + arriba + "/" + abajo + "/" + usarLimites + "/"
                + incluirDh + "/" + dhNiveles + "/" + dhRadioTextura + "/" + lodPropio;
    }

    /** La firma de lo ultimo leido o guardado en disco. */
    private static volatile String firmaGuardada;
    private static volatile boolean leido;

    private OpcionesGrabacion() {
    }

    /**
     * False until a read or save has succeeded, because firmaGuardada starts as null.
     */
    public static boolean guardado() {
        return firma().equals(firmaGuardada);
    }

    /** Lee las opciones del disco la primera vez que se piden y las marca como guardadas. */
    public static synchronized void asegurarLeido() {
        if (leido) return;
        // Set before reading, so a missing or broken file is not retried. A failure partway keeps
        // the fields already read, and the options do not count as saved.
        leido = true; // una sola vez, aunque la lectura falle
        Path p = ruta();
        if (!Files.isRegularFile(p)) return;
        try {
            JsonObject o = JsonParser.parseString(Files.readString(p, StandardCharsets.UTF_8)).getAsJsonObject();
            if (o.has("radio_detalle")) radioDetalle = o.get("radio_detalle").getAsInt();
            if (o.has("arriba")) arriba = o.get("arriba").getAsInt();
            if (o.has("abajo")) abajo = o.get("abajo").getAsInt();
            if (o.has("usar_limites")) usarLimites = o.get("usar_limites").getAsBoolean();
            if (o.has("incluir_dh")) incluirDh = o.get("incluir_dh").getAsBoolean();
            if (o.has("lod_propio")) lodPropio = o.get("lod_propio").getAsBoolean();
            if (o.has("dh_radio_textura")) dhRadioTextura = o.get("dh_radio_textura").getAsInt();
            if (o.has("dh_niveles")) dhNiveles = o.get("dh_niveles").getAsInt();
            firmaGuardada = firma();
            WelveZo.LOG.info("opciones de grabacion leidas de {}: radio {}, alto {}, hondo {}, DH {} (niveles 0x{})",
                    p, radioDetalle, arriba, abajo, incluirDh ? "si" : "no", Integer.toHexString(dhNiveles));
        } catch (Exception e) {
            WelveZo.LOG.warn("no se pudieron leer las opciones de grabacion de {}", p, e);
        }
    }

    /** Guarda todas las opciones en disco. Devuelve null si salio bien, o el mensaje del
     * error. */
    public static String guardar() {
        Path p = ruta();
        JsonObject o = new JsonObject();
        o.addProperty("radio_detalle", radioDetalle);
        o.addProperty("arriba", arriba);
        o.addProperty("abajo", abajo);
        o.addProperty("usar_limites", usarLimites);
        o.addProperty("incluir_dh", incluirDh);
        o.addProperty("lod_propio", lodPropio);
        o.addProperty("dh_niveles", dhNiveles);
        o.addProperty("dh_radio_textura", dhRadioTextura);
        try {
            Files.createDirectories(p.getParent());
            Files.writeString(p, o.toString(), StandardCharsets.UTF_8);
            firmaGuardada = firma();
            // Prevents a later asegurarLeido from overwriting the values just saved with what is
            // on disk.
            leido = true;
            WelveZo.LOG.info("opciones de grabacion guardadas en {}: {}", p, o);
            return null;
        } catch (Exception e) {
            WelveZo.LOG.error("no se pudieron guardar las opciones en {}", p, e);
            // Never null even when the message is null, since null means success to the caller.
            return String.valueOf(e.getMessage());
        }
    }
}
