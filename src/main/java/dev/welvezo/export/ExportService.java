package dev.welvezo.export;

import dev.welvezo.WelveZo;
import dev.welvezo.capture.CaptureBuffers;
import dev.welvezo.capture.CaptureExtractor;
import dev.welvezo.capture.PartNamer;
import dev.welvezo.capture.PoseTree;
import dev.welvezo.model.MobModel;
import dev.welvezo.model.PistaPose;
import dev.welvezo.model.Pose;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * La exportación de una entidad: se la dibuja con su propio renderer sobre un {@link PoseTree}, se arma el modelo con
 * {@link CaptureExtractor} y se escribe con {@link GlbExporter} bajo {@code welvezo-exports/}.
 *
 * <p>La captura se hace mirando al frente (giro del cuerpo y de la entidad en cero): el giro va en el movimiento de
 * raíz.
 */
public final class ExportService {

    private ExportService() {}

    /** Lo que dejó un export quieto. */
    public record Result(Path file, int bones, int vertices, int passes, int textures, List<String> warnings) {}

    /** Un cuadro de una grabación: el modelo base (si se pidió), la pose y los máximos del diagnóstico. */
    public record Cuadro(MobModel base, Pose pose, float rotModelo, float rotPose) {}

    /** Lo que dejó un export animado. */
    public record Animacion(Path file, int bones, int frames, int skippedFrames, int canalesHueso) {}

    private static final AtomicInteger numero = new AtomicInteger();
    private static volatile boolean diagnostico;

    /** Las entidades vivas tienen cuerpo que exportar. No toca nada del cliente: vale en el hilo del servidor. */
    public static boolean isExportable(Entity e) {
        return e instanceof LivingEntity;
    }

    /** La próxima captura deja en el log su resumen: nodos, pases y nombres resueltos. */
    public static void pedirDiagnostico() {
        diagnostico = true;
    }

    /** Un nombre de archivo seguro: minúsculas, dígitos, guion y guion bajo. */
    public static String safeName(String s) {
        return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "_");
    }

    private static String id(Entity e) {
        return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()));
    }

    private record Captura(PoseTree tree, CaptureBuffers buffers, float rotModelo) {}

    /** Dibuja la entidad en el origen, con el cuerpo al frente, sobre un árbol de pila nuevo. */
    private static Captura capturar(Entity e, float partial) {
        Minecraft mc = Minecraft.getInstance();
        EntityRenderer<? super Entity> renderer = mc.getEntityRenderDispatcher().getRenderer(e);
        PoseTree tree = new PoseTree();
        CaptureBuffers buffers = new CaptureBuffers(tree).abrir();
        LivingEntity le = e instanceof LivingEntity l ? l : null;
        float cuerpo = 0f, cuerpoO = 0f, cabeza = 0f, cabezaO = 0f;
        if (le != null) {
            cuerpo = le.yBodyRot; cuerpoO = le.yBodyRotO; cabeza = le.yHeadRot; cabezaO = le.yHeadRotO;
            le.yHeadRot = cabeza - cuerpo; le.yHeadRotO = cabezaO - cuerpoO;
            le.yBodyRot = 0f; le.yBodyRotO = 0f;
        }
        float rotModelo;
        try (PartNamer nombres = PartNamer.install(renderer)) {
            mc.getEntityRenderDispatcher().render(e, 0, 0, 0, 0f, partial, tree, buffers, 0xF000F0);
            rotModelo = PartNamer.maxRotacion();
            if (diagnostico) {
                diagnostico = false;
                CaptureExtractor.logSummary(tree, buffers);
                WelveZo.LOG.info("diagnostico de {}: {} nombres resueltos, {} avisos", id(e), PartNamer.avisos()[1], PartNamer.avisos()[0]);
            }
        } finally {
            CaptureBuffers.cerrar();
            if (le != null) {
                le.yBodyRot = cuerpo; le.yBodyRotO = cuerpoO; le.yHeadRot = cabeza; le.yHeadRotO = cabezaO;
            }
        }
        return new Captura(tree, buffers, rotModelo);
    }

    /** Exporta la entidad tal como está ahora. {@code fundir} funde los nodos de cubo sueltos en su padre. */
    public static Result export(Entity e, boolean fundir) throws IOException {
        Minecraft mc = Minecraft.getInstance();
        Captura c = capturar(e, mc.getTimer().getGameTimeDeltaPartialTick(true));
        MobModel model = CaptureExtractor.build(id(e), c.tree(), c.buffers(), fundir);
        Path file = archivo(mc, "", e);
        Textures texturas = new Textures();
        try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(file))) {
            new GlbExporter(fundir).write(model, texturas, out);
        }
        int sueltas = texturas.writeLoose(file.getParent());
        WelveZo.LOG.info("exportado {}: {}", model, file);
        return new Result(file, model.totalBones(), c.buffers().totalVertices(), c.buffers().passes().size(), sueltas,
                List.copyOf(model.warnings));
    }

    /** Un cuadro de grabación; con {@code conBase} también el modelo base, compartido por firma en {@link MallaBase}. */
    public static Cuadro capturarCuadro(Entity e, float partial, boolean conBase) {
        Captura c = capturar(e, partial);
        Pose pose = CaptureExtractor.buildPose(c.tree(), c.buffers(), true);
        MobModel base = null;
        if (conBase) {
            String id = id(e);
            base = MallaBase.obtener(CaptureExtractor.firma(id, pose, c.tree(), c.buffers()),
                    () -> CaptureExtractor.build(id, c.tree(), c.buffers(), true));
        }
        float rotPose = 0f;
        for (int i = 0; i < pose.trs.length; i++) {
            int k = i % Pose.COMP;
            if (k >= 3 && k <= 5) rotPose = Math.max(rotPose, Math.abs(pose.trs[i]));
        }
        return new Cuadro(base, pose, c.rotModelo(), rotPose);
    }

    /** Exporta una grabación a {@code welvezo-exports/animaciones/}. */
    public static Animacion exportAnimated(Entity e, MobModel base, PistaPose poses, float[] times, float[][] root)
            throws IOException {
        Minecraft mc = Minecraft.getInstance();
        Path file = archivo(mc, "animaciones", e);
        Textures texturas = new Textures();
        Animacion a = exportAnimatedTo(file, base, poses, times, root, texturas);
        texturas.writeLoose(file.getParent());
        return a;
    }

    /** Escribe la grabación en el archivo dado, con la fuente de texturas dada (compartida entre exports). */
    public static Animacion exportAnimatedTo(Path file, MobModel base, PistaPose poses, float[] times, float[][] root,
                                             Textures texturas) throws IOException {
        GlbExporter glb = new GlbExporter(true).animation(poses, times, root);
        Files.createDirectories(file.getParent());
        try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(file))) {
            glb.write(base, texturas, out);
        }
        return new Animacion(file, base.totalBones(), poses.cuadros(), glb.skippedFrames(), glb.canalesHueso());
    }

    private static Path archivo(Minecraft mc, String sub, Entity e) throws IOException {
        Path dir = mc.gameDirectory.toPath().resolve("welvezo-exports").resolve(sub);
        Files.createDirectories(dir);
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        return dir.resolve(safeName(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath()) + "-" + stamp + "-"
                + numero.incrementAndGet() + ".glb");
    }
}
