/*
 * Records the pose of chosen entities once per rendered frame and exports each one as an
 * animation. start fills the static state, onRender samples the world clock plus partial tick at
 * the AFTER_ENTITIES stage and appends one frame, time and root entry per live entity, and
 * reaching the time limit or unloading the level hands the tracks to finish. A non-null tracks
 * field marks a recording in progress; it is cleared before finish runs so no later event exports
 * the same tracks twice. finish always closes MallaBase, and the per-track report goes to the done
 * callback.
 */
package dev.welvezo.client;

import dev.welvezo.WelveZo;
import dev.welvezo.export.ExportService;
import dev.welvezo.model.MobModel;
import dev.welvezo.model.PistaPose;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

/** Graba la pose de los mobs objetivo en cada cuadro de render y exporta la animacion al
 *  cumplirse el tiempo o al descargarse el mundo. El tiempo sigue al reloj del mundo, asi
 *  que se detiene con el juego. */
@EventBusSubscriber(modid = "welvezo2", value = Dist.CLIENT)
public final class AnimRecorder {
    /**
     * Recording of one entity; each successful frame appends exactly one entry to poses, times and
     * root, so the three stay index-aligned.
     */
    public static final class Track {
        public final Entity entity;
        public MobModel base;
        public final PistaPose poses = new PistaPose();
        public final List<Float> times = new ArrayList<>();
        /** xyz relativo a la posicion inicial + yaw del cuerpo. */
        public final List<float[]> root = new ArrayList<>();
        /**
         * Position at the first captured frame, used as the origin for the root offsets.
         */
        double x0, y0, z0;
        Track(Entity e) { this.entity = e; }
    }

    private static List<Track> tracks;
    /**
     * relojH sums recorded ticks; ultimoReloj is the last sampled game time plus partial tick,
     * with NaN meaning no sample yet so the first frame adds nothing.
     */
    private static double relojH, ultimoReloj = Double.NaN;
    /** Veces que el reloj del mundo retrocedio durante la grabacion; solo se registran las
     *  primeras. */
    private static int retrocesos;
    private static float seconds;
    private static Consumer<List<String>> onDone;

    private AnimRecorder() {}

    public static boolean busy() { return tracks != null; }

    public static void start(List<Entity> targets, float secs, Consumer<List<String>> done) {
        Minecraft mc = Minecraft.getInstance();
        // With no level, a recording already running or no targets, nothing starts and the done
        // callback is never called.
        if (mc.level == null || tracks != null || targets.isEmpty()) return;
        tracks = new ArrayList<>();
        dev.welvezo.export.MallaBase.abrir(tracks);
        for (Entity e : targets) {
            tracks.add(new Track(e));
            dev.welvezo.compat.ModsCompat.tickCompleto(e);
        }
        dev.welvezo.compat.ModsCompat.revisarEntorno();
        seconds = secs;
        relojH = 0.0;
        ultimoReloj = Double.NaN;
        retrocesos = 0;
        onDone = done;
        WelveZo.LOG.info("WelveZo 2: grabando {} mobs durante {} s", targets.size(), secs);
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        if (tracks == null || event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            // El mundo desaparecio sin pasar por Unload: se descarta lo grabado.
            WelveZo.LOG.warn("WelveZo 2: el mundo desaparecio grabando con H; se pierden {} mobs", tracks.size());
            dev.welvezo.export.MallaBase.cerrar(tracks);
            tracks = null;
            return;
        }
        // The same partial tick drives both the recording clock and the interpolation of position
        // and yaw below.
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double ahora = mc.level.getGameTime() + partial;
        if (Double.isNaN(ultimoReloj)) ultimoReloj = ahora;
        // Example: last sample 100.5, now 101.25, so d is 0.75 ticks added to relojH.
        double d = ahora - ultimoReloj;
        // El tiempo grabado solo avanza: un retroceso del reloj del mundo no resta tiempo.
        if (d > 0.0) relojH += d;
        else if (d < 0.0 && ++retrocesos <= 3) WelveZo.LOG.info("WelveZo 2: el reloj del mundo retrocedio {} ticks grabando con H; la grabacion no retrocede", String.format("%.1f", -d));
        ultimoReloj = ahora;
        // Ticks become seconds at 20 per second, so 80 recorded ticks give t = 4.0.
        float t = (float)(relojH / 20.0);
        for (Track tr : tracks) {
            Entity e = tr.entity;
            // A removed entity gets no more frames, but its track is still exported if it already
            // has enough.
            if (e.isRemoved()) continue;
            double x = Mth.lerp(partial, e.xo, e.getX());
            double y = Mth.lerp(partial, e.yo, e.getY());
            double z = Mth.lerp(partial, e.zo, e.getZ());
            float body = e instanceof LivingEntity le ? Mth.rotLerp(partial, le.yBodyRotO, le.yBodyRot)
                    : Mth.rotLerp(partial, e.yRotO, e.getYRot());
            // The origin is set whenever no frame is stored yet, so if the first capture throws,
            // the next frame sets it again.
            if (tr.poses.cuadros() == 0) { tr.x0 = x; tr.y0 = y; tr.z0 = z; }
            try {
                // Un cuadro que falla se descarta; la grabacion sigue.
                ExportService.Cuadro c = ExportService.capturarCuadro(e, partial, tr.base == null);
                if (c.base() != null) tr.base = c.base();
                tr.poses.agregar(c.pose());
                tr.times.add(t);
                tr.root.add(new float[]{(float)(x - tr.x0), (float)(y - tr.y0), (float)(z - tr.z0), body});
            } catch (RuntimeException ex) {
                WelveZo.LOG.warn("fallo la captura de un cuadro de {}", e, ex);
            }
        }
        // The limit is checked after sampling every track, so the frame that reaches the limit is
        // kept.
        if (t >= seconds) {
            List<Track> done = tracks;
            tracks = null;
            finish(mc, done);
        }
    }

    /** Mundo descargandose: se exporta lo capturado hasta ahora. */
    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        Minecraft mc = Minecraft.getInstance();
        // Only the unload of the level currently being rendered ends the recording; any other
        // level is ignored.
        if (tracks == null || event.getLevel() != mc.level) return;
        List<Track> done = tracks;
        tracks = null;
        WelveZo.LOG.info("WelveZo 2: el mundo se descarga grabando con H; se exporta lo grabado ({} s)", String.format("%.1f", relojH / 20.0));
        finish(mc, done);
    }

    /** Exporta lo grabado y cierra MallaBase siempre, aunque el export falle. */
    private static void finish(Minecraft mc, List<Track> done) {
        try {
            exportar(mc, done);
        } finally {
            dev.welvezo.export.MallaBase.cerrar(done);
        }
    }

    private static void exportar(Minecraft mc, List<Track> done) {
        List<String> report = new ArrayList<>();
        int exportadas = 0;
        for (Track tr : done) {
            // An animation needs at least two frames and a base model; other tracks get a report
            // line and are skipped.
            if (tr.poses.cuadros() < 2 || tr.base == null) {
                report.add(tr.entity.getType() + ": sin cuadros suficientes");
                continue;
            }
            float[] times = new float[tr.times.size()];
            // Times are rebased so the first frame is at zero, e.g. 1.20, 1.25, 1.30 become 0,
            // 0.05, 0.10.
            for (int i = 0; i < times.length; i++) times[i] = tr.times.get(i) - tr.times.get(0);
            float[][] root = tr.root.toArray(new float[0][]);
            // Example: previous yaw 170, raw yaw -170, wrapDegrees(-340) is 20, so the stored yaw
            // becomes 190 instead of jumping 340 degrees.
            for (int i = 1; i < root.length; i++)  // yaw desenrollado (sin saltos ±180)
                root[i][3] = root[i - 1][3] + Mth.wrapDegrees(root[i][3] - root[i - 1][3]);
            try {
                var r = ExportService.exportAnimated(tr.entity, tr.base, tr.poses, times, root);
                String line = tr.entity.getType().getDescriptionId() + " -> " + r.file()
                        + " (" + r.bones() + " huesos, " + r.frames() + " cuadros, "
                        + r.skippedFrames() + " cuadros repetidos)";
                report.add(line);
                exportadas++;
                WelveZo.LOG.info("WelveZo 2: {}", line);
            } catch (Exception ex) {
                report.add(tr.entity.getType() + ": error " + ex);
                WelveZo.LOG.error("WelveZo 2: fallo el export animado", ex);
            }
        }
        // The chat count includes only tracks exported without error.
        if (mc.player != null) mc.player.displayClientMessage(Component.literal("WelveZo 2: " + exportadas + " animaciones exportadas"), false);
        // The callback gets one line per track, whether it was skipped, exported or failed.
        if (onDone != null) onDone.accept(report);
    }
}
