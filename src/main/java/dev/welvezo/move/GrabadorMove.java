package dev.welvezo.move;

import dev.welvezo.WelveZo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Grabación de pistas {@code .move} en el cliente.
 *
 * <p>Abre el archivo, engancha la escucha de red y en cada tick pasa al motor
 * los paquetes recibidos. Cualquier error aborta la grabación y avisa, y el
 * juego sigue.
 */
@EventBusSubscriber(modid = "welvezo2", value = Dist.CLIENT)
public final class GrabadorMove {

    private static EscuchaRed escucha;
    private static MotorMove motor;
    private static EscritorMove salida;
    private static boolean enganchado;

    private GrabadorMove() {
    }

    /**
     * Recording is on exactly while `motor` is non-null. The other three fields are set with it in
     * `empezar` and cleared with it in `cerrarTodo`.
     */
    public static boolean grabando() {
        return motor != null;
    }

    public static Path archivo() {
        return salida == null ? null : salida.archivo();
    }

    public static int ticks() {
        return motor == null ? 0 : motor.tick();
    }

    public static long muestras() {
        return salida == null ? 0 : salida.muestras();
    }

    public static int vivas() {
        return motor == null ? 0 : motor.vivas();
    }

    /**
     * Arranca una pista; devuelve la ruta del fichero (la actual si ya se está
     * grabando), o {@code null} si no hay mundo o no se pudo abrir el archivo.
     */
    public static Path empezar() {
        // A second call while recording returns the open file and does not start another.
        if (motor != null) {
            return salida.archivo();
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return null;
        }
        try {
            Path dir = mc.gameDirectory.toPath().resolve("welvezo-exports").resolve("move");
            Path out = libre(dir);
            // The origin is the camera entity, or the player if there is no camera entity, floored
            // to block coordinates: x = -3.4 gives -4. It is 0,0,0 when neither exists.
            Entity cam = mc.getCameraEntity() != null ? mc.getCameraEntity() : mc.player;
            double ox = cam == null ? 0 : Math.floor(cam.getX());
            double oy = cam == null ? 0 : Math.floor(cam.getY());
            double oz = cam == null ? 0 : Math.floor(cam.getZ());
            salida = new EscritorMove(out, mc.level.dimension().location().toString(), ox, oy, oz);
            motor = new MotorMove(salida);
            escucha = new EscuchaRed();
            enganchado = escucha.enganchar();
            WelveZo.LOG.info("move: grabando en {}", out);
            return out;
        } catch (IOException e) {
            WelveZo.LOG.error("move: no se pudo abrir el archivo", e);
            // This clears whatever was built before the failure, so `grabando()` stays false.
            cerrarTodo();
            return null;
        }
    }

    /** Cierra la pista y devuelve la ruta final, o {@code null} si no había. */
    public static Path terminar() {
        if (motor == null) {
            return null;
        }
        Path out = salida.archivo();
        try {
            // Lo último que se recibió entra antes de cerrar.
            drenar();
            motor.cerrar();
        } catch (IOException | RuntimeException e) {
            WelveZo.LOG.error("move: fallo al cerrar la pista", e);
        }
        // This reads `motor` and `salida` before `cerrarTodo` sets them to null.
        WelveZo.LOG.info("move: {} ticks, {} muestras, {} registros en {}",
                motor.tick(), salida.muestras(), salida.registros(), out);
        cerrarTodo();
        return out;
    }

    /**
     * Picks the first unused number from 1 upward. If escena_1 and escena_2 exist, it returns
     * escena_3.
     */
    private static Path libre(Path dir) {
        int n = 1;
        Path p = dir.resolve("escena_" + n + ".move");
        while (Files.exists(p)) {
            n++;
            p = dir.resolve("escena_" + n + ".move");
        }
        return p;
    }

    /**
     * Any field may already be null here, so this is safe to call after a partial start.
     */
    private static void cerrarTodo() {
        if (escucha != null) {
            escucha.desenganchar();
        }
        if (salida != null) {
            try {
                salida.close();
            } catch (IOException e) {
                WelveZo.LOG.error("move: fallo cerrando el archivo", e);
            }
        }
        escucha = null;
        motor = null;
        salida = null;
        enganchado = false;
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        if (motor == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Recording is not stopped; `motor` keeps its state until a tick with a world.
        if (mc.level == null) {
            // Sin mundo no hay reloj que leer; se espera al siguiente tick.
            return;
        }
        // La escucha se vuelve a enganchar en cada tick.
        enganchado = escucha.enganchar();
        try {
            // Packets are drained before `paso`, so state received this tick is included in this
            // tick's samples.
            drenar();
            motor.paso(mc.level.getGameTime());
            if (mc.player != null && !mc.player.getClass().getName().contains("replaymod")) {
                motor.pasoJugadorLocal(mc.player);
            }
        } catch (IOException | RuntimeException e) {
            // A write failure from `aplicar` arrives here wrapped in a RuntimeException and ends
            // the recording.
            WelveZo.LOG.error("move: fallo en el tick, se corta la grabacion", e);
            cerrarTodo();
        }
    }

    /** Pasa al motor todos los paquetes pendientes de la escucha. */
    private static void drenar() {
        Minecraft mc = Minecraft.getInstance();
        Packet<?> p;
        while ((p = escucha.siguiente()) != null) {
            // `mc.level` can be null when called from `terminar`. `alta` and `luz` accept a null
            // level.
            motor.aplicar(p, mc.level);
        }
    }
}
