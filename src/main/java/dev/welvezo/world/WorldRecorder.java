package dev.welvezo.world;

import dev.welvezo.WelveZo;
import dev.welvezo.capture.PartNamer;
import dev.welvezo.compat.ModsCompat;
import dev.welvezo.export.ExportService;
import dev.welvezo.export.MallaBase;
import dev.welvezo.mapa.OpcionesGrabacion;
import dev.welvezo.mapa.PantallaElegirMobs;
import dev.welvezo.mapa.PantallaExportando;
import dev.welvezo.mapa.SeccionDh;
import dev.welvezo.mapa.Seleccion;
import dev.welvezo.model.MobModel;
import dev.welvezo.model.PistaPose;
import dev.welvezo.move.GrabadorMove;
import dev.welvezo.zona.ZonaCliente;
import dev.welvezo.zona.ZonaDetector;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * Grabación de MUNDO: las secciones se anotan al ENTRAR al área, se capturan de
 * a poco dentro de un presupuesto por tick, y cada una se re-captura sola cuando
 * cambia su hash de bloques.
 *
 * 1. En vivo: secciones por cambio de hash; block entities y entidades por muestra.
 * 2. Al parar: la exportación sigue de a un lote por tick.
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "welvezo2")
public final class WorldRecorder {

    /** Cuántas versiones anteriores se comparan para reusar una malla ya agregada. */
    private static final int VERSIONES_A_COMPARAR = 8;

    /**
     * start is in scene seconds. A null mesh means the section was all air or meshed to nothing
     * from this point.
     */
    public static final class Version {
        public final float start;
        public Buffers mesh;          // null = sección vacía (aire) en este punto
        Version(float start, Buffers mesh) { this.start = start; this.mesh = mesh; }
    }

    /**
     * versions are appended with non-decreasing start times because the scene clock never goes
     * back.
     */
    public static final class SectionTrack {
        public final SectionPos pos;
        /** 0 sin chunk real, 1 sección vacía (solo aire), otro = hash de los bloques. */
        long hash;
        /** Recién entrada al área: capturar en el presupuesto del tick. */
        boolean pendiente;
        public final List<Version> versions = new ArrayList<>();
        SectionTrack(SectionPos pos) { this.pos = pos; }
    }

    public static final class EntityTrack {
        public final Entity entity;
        public MobModel base;
        public final PistaPose poses = new PistaPose();
        public final List<Float> times = new ArrayList<>();
        public final List<float[]> root = new ArrayList<>();
        /** Extremos de position(partial) del swing. */
        public float swingMin = Float.NaN;
        public float swingMax;
        /** Máximo de speed(partial) de esta entidad en esta toma. */
        public float amountMax;
        /** Cuadros en los que estuvo montada en algo (caballo, minecart, etc). */
        public int cuadrosMontado;
        /** Máximos del diagnóstico: salud del molde y de los huesos. */
        public float rotModeloMax;
        public float rotPoseMax;
        /** Firma de equipo de las últimas capturas: si cambia, el traje cambió. */
        public long equipo;
        /** Cambio detectado y aún no confirmado: el equipo distinto que se está viendo. */
        long equipoPendiente;
        /** Cuadros seguidos con {@link #equipoPendiente}; cuando llega a 3 el cambio es real. */
        int cuadrosPendiente;
        EntityTrack(Entity e) { this.entity = e; }
    }

    public static final class Session {
        public BlockPos min;
        public final List<SectionTrack> sections = new ArrayList<>();
        public final List<Float> sampleTimes = new ArrayList<>();
        /** Tick del mundo (getDayTime) por muestra. */
        public final List<Long> worldTicks = new ArrayList<>();
        public final Map<BlockPos, int[]> luces = new LinkedHashMap<>();
        public final Map<BlockPos, Map<Integer, Buffers>> blockEntities = new LinkedHashMap<>();
        public final Map<UUID, EntityTrack> entities = new LinkedHashMap<>();
        /** Pistas cerradas porque la entidad cambió de equipo. */
        public final List<EntityTrack> entidadesCerradas = new ArrayList<>();
        public final List<String> uuidsExcluidos = new ArrayList<>();
        /** Secciones marcadas por avisos de bloque, pendientes de revisar. */
        public final Set<Long> seccionesSucias = ConcurrentHashMap.newKeySet();
        public int recapturasPorAviso;
        public int seccionesDescargadas;
        /** Secciones de las que todavía no se capturó su primera versión de malla. */
        final ArrayDeque<SectionTrack> altasPendientes = new ArrayDeque<>();

        /** Altas capturadas en vivo, su costo acumulado, las que llegaron al cierre y las que se perdieron. */
        public int altasCapturadas;
        long nanosAltas;
        public int altasEnCierre;
        public int altasDescartadas;
        /** Máximo de secciones sucias acumuladas al empezar un tick. */
        public int suciasMaximas;
        /** Versiones de sección que resultaron idénticas a la anterior y no se agregaron. */
        public int versionesIguales;
        /** Versiones que volvieron a un estado visto antes y se reusó ese Buffers. */
        public int versionesReusadas;
        /** Bloques animados: muestras con malla nueva y muestras que reusaron la anterior. */
        public int muestrasBloqueNuevas;
        public int muestrasBloqueReusadas;
        /** Última malla vista por bloque animado: un estado visto de nuevo reusa su Buffers. */
        final Map<BlockPos, Buffers> ultimaMallaBloque = new HashMap<>();
        /** Nivel al empezar la sesión: los pendientes pueden capturarse al salir del mundo. */
        ClientLevel nivel;
        int minY;

        public final List<float[]> camera = new ArrayList<>();
        public float fps;
        public float maxSeconds;
        public Predicate<Entity> filtroEntidades;
        /** Inicio de la toma en ticks del mundo; negativo hasta la primera muestra de render. */
        double startTicks = -1;
        /** Reloj de la escena en ticks: solo avanza, aunque el del mundo retroceda. */
        double relojEscena;

        double ultimoReloj = Double.NaN;
        int retrocesosDeReloj;
        /** Huecos sin muestras: ticks del mundo en los que no se dibujó ningún cuadro. */
        int muestrasVistas;
        long ultimoTickMundo = Long.MIN_VALUE;
        int ticksSinMuestra;
        int huecosSinCuadros;
        int ticksEnHuecos;

        /** El .move grabado en ESTA toma, ligado a la escena; {@code null} si move no estaba. */
        java.nio.file.Path archivoMove;

        /** De esta escena es el que se va grabando (lo inició esta toma), no uno que ya estaba encendido. */
        boolean moveDeEstaEscena;

        /** Carpeta de la foto del mundo de esta toma; {@code null} si la foto no está activa. */
        java.nio.file.Path carpetaFoto;
        /**
         * Target scene time in seconds for the next render sample.
         */
        double nextSample;
        /**
         * Round-robin index into sections for the fixed per-tick sweep.
         */
        int scanCursor;
        public int sectionRecaptures;
        final Map<SectionPos, SectionTrack> bySection = new HashMap<>();
        public final Map<Long, LodTile> lod = new LinkedHashMap<>();
        /** Carriles de zona: {tiempo, ordinal de ZonaDetector.Zona} al entrar a cada una. */
        public final List<float[]> zonas = new ArrayList<>();
        public ResourceKey<Level> dimension;
        int ticks;

        /** Zona actual del sujeto. */
        ZonaDetector.Zona zonaActual;
        /** Radio máximo pedido para la toma. */
        public int radioMax;

        boolean capturandoDh;
        int radioDetalleDh;
        /** Hasta dónde cubre el LOD propio: con DH, hasta su plano cercano. */
        int limiteLodPropio = Integer.MAX_VALUE;

        public byte[] atlasDh;
        /** Columnas y chunks reales grabados, para recortarles el LOD. */
        final Set<Long> columnasGrabadas = new HashSet<>();
        final Set<Long> chunksReales = new HashSet<>();
        final Set<Long> chunksLodPropio = new HashSet<>();
    }

    public static void prepararDh() {
        if (dhInstalado()) DhLodPuente.armarAlEntrar();
    }

    /** Lo que Distant Horizons dibuja AHORA, para el mapa. */
    public static java.util.List<SeccionDh> areasDh() {
        if (!dhInstalado()) return java.util.List.of();
        // Any error from the DH bridge gives the map an empty list instead of propagating.
        try {
            return DhLodPuente.areasDh();
        } catch (Throwable t) {
            return java.util.List.of();
        }
    }

    /**
     * Read once when the class loads. Changing the properties later has no effect.
     */
    private static final int RADIO_ENTIDADES = Integer.getInteger("welvezo.radioEntidades", 80);
    private static final int MAX_ENTIDADES = Integer.getInteger("welvezo.maxEntidades", 60);
    /** Horizonte para Distant Horizons al grabar (propiedad welvezo.dh.horizonte). */
    public static final int HORIZONTE_DH = Integer.getInteger("welvezo.dh.horizonte", 1024);

    public static boolean dhInstalado() {
        // ModList.get() can be null early in loading, and then DH counts as absent.
        return ModList.get() != null && ModList.get().isLoaded("distanthorizons");
    }

    public static final class LodTile {
        public final int tx;
        public final int tz;
        public final float start;
        public final List<float[]> verts;
        public final int celda;
        public boolean texturado;
        public final boolean dh;
        public boolean transparente;

        LodTile(int tx, int tz, float start, List<float[]> verts, int celda) {
            this(tx, tz, start, verts, celda, false);
        }

        public LodTile(int tx, int tz, float start, List<float[]> verts, int celda, boolean dh) {
            this.tx = tx;
            this.tz = tz;
            this.start = start;
            this.verts = verts;
            this.celda = celda;
            this.dh = dh;
        }
    }

    /**
     * Radios por zona: detalle, abajo, arriba, LOD y si la altura sigue al suelo.
     * Las propiedades welvezo.detalle y welvezo.lod la fuerzan.
     */
    public record Politica(int detalle, int abajo, int arriba, int lod, boolean relativoAlSuelo) {
        public static Politica para(ZonaDetector.Zona z) {
            int forzarDetalle = Integer.getInteger("welvezo.detalle", 0);
            int forzarLod = Integer.getInteger("welvezo.lod", 0);
            // A forced detail overrides every zone. welvezo.lod applies only together with it, and
            // the LOD defaults to 256 otherwise.
            if (forzarDetalle > 0) {
                return new Politica(forzarDetalle, 24, 48, forzarLod > 0 ? forzarLod : 256, true);
            }
            // With no zone, detail is 32 and the take's own LOD is off.
            if (z == null) return new Politica(32, 24, 32, 0, false);
            return switch (z) {
                case SUPERFICIE, SUBMARINO -> new Politica(48, 24, 48, 256, true);
                case CIELO -> new Politica(48, 16, 64, 320, true);
                case CUEVA -> new Politica(24, 16, 16, 0, false);
                case CUEVA_PROFUNDA -> new Politica(20, 14, 14, 0, false);
                case INFIERNO -> new Politica(64, 48, 48, 0, false);
                case END -> new Politica(48, 32, 48, 256, false);
                case OTRA_DIMENSION -> new Politica(32, 24, 24, 0, false);
            };
        }
    }

    private static Session current;
    private static int numeroToma;
    private static Consumer<Path> onDone;

    private static final int SECTIONS_PER_TICK = 32;

    /** Número de tomas empezadas desde que arrancó el juego. */
    public static int numeroToma() {
        return numeroToma;
    }

    /**
     * Tiempo de trabajo de secciones por tick (propiedad en milisegundos), no un
     * número fijo de secciones por tick.
     */
    private static final long PRESUPUESTO_NS = Long.getLong("welvezo.secciones.msPorTick", 12) * 1_000_000L;

    /**
     * Aviso de bloque: solo MARCA secciones sucias; el tick las revisa dentro de
     * su presupuesto. Fuera de sesión, no hace nada.
     */
    public static void bloqueCambio(BlockPos pos) {
        Session s = current;
        if (s == null) return;
        SectionPos sp = SectionPos.of(pos);
        s.seccionesSucias.add(sp.asLong());
        // Una celda en el borde de la sección afecta a la vecina también.
        int lx = pos.getX() & 15, ly = pos.getY() & 15, lz = pos.getZ() & 15;
        // else-if because a coordinate cannot be both 0 and 15. A corner edit marks its own
        // section plus up to three face neighbours, and diagonal neighbours are not marked.
        if (lx == 0) s.seccionesSucias.add(SectionPos.asLong(sp.x() - 1, sp.y(), sp.z()));
        else if (lx == 15) s.seccionesSucias.add(SectionPos.asLong(sp.x() + 1, sp.y(), sp.z()));
        if (ly == 0) s.seccionesSucias.add(SectionPos.asLong(sp.x(), sp.y() - 1, sp.z()));
        else if (ly == 15) s.seccionesSucias.add(SectionPos.asLong(sp.x(), sp.y() + 1, sp.z()));
        if (lz == 0) s.seccionesSucias.add(SectionPos.asLong(sp.x(), sp.y(), sp.z() - 1));
        else if (lz == 15) s.seccionesSucias.add(SectionPos.asLong(sp.x(), sp.y(), sp.z() + 1));
    }

    private WorldRecorder() {
    }

    public static boolean busy() {
        return current != null;
    }

    /** Chunks XZ que la toma cubrió. */
    public static Set<Long> chunksDeLaToma() {
        Session s = current;
        if (s == null) return Set.of();
        Set<Long> out = new HashSet<>();
        for (SectionPos sp : s.bySection.keySet())
            out.add(((long) sp.x() << 32) ^ (sp.z() & 0xffff_ffffL));
        return out;
    }

    public static void start(int radius, float fps, float maxSeconds, Consumer<Path> done) {
        start(radius, fps, maxSeconds, done, null);
    }

    public static void start(int radius, float fps, float maxSeconds, Consumer<Path> done,
                             Predicate<Entity> filtroEntidades) {
        Minecraft mc = Minecraft.getInstance();
        // Returns without a message if there is no world or player, or if a take is already
        // running.
        if (mc.level == null || mc.player == null || current != null) return;
        if (exportando != null) {
            mc.player.displayClientMessage(Component.literal(
                "Todavia se esta exportando la escena anterior"), false);
            return;
        }
        // Lo guardado se lee ANTES de usarse.
        OpcionesGrabacion.asegurarLeido();
        Session s = new Session();
        BlockPos c = mc.player.blockPosition();
        // Snap a múltiplo de 16: así coincide con las secciones.
        s.min = new BlockPos(c.getX() & ~15, c.getY() & ~15, c.getZ() & ~15);
        s.fps = fps;
        s.maxSeconds = maxSeconds;
        s.filtroEntidades = filtroEntidades;
        s.dimension = mc.level.dimension();
        s.nivel = mc.level;
        s.minY = mc.level.getMinBuildHeight();
        s.radioMax = radius;

        ZonaDetector.Lectura lect = ZonaDetector.leer(mc.level, mc.player.getEyePosition());
        WelveZo.LOG.info("zona al empezar: {} en {} (chunk cargado={}, suelo={}, profundidad={}, "
                + "techo={}, apertura={})", lect.zona(), mc.player.blockPosition().toShortString(),
            WorldCapture.chunkReal(mc.level, mc.player.getBlockX() >> 4, mc.player.getBlockZ() >> 4) != null,
            lect.suelo(), lect.profundidad(), lect.techo(), lect.apertura());
        WelveZo.LOG.info("chunks cargados en el cliente: {} (distancia de render {}), radio pedido {}",
            mc.level.getChunkSource().getLoadedChunksCount(), mc.options.getEffectiveRenderDistance(), radius);
        ModsCompat.revisarEntorno();
        if (Seleccion.actual() != null)
            WelveZo.LOG.info("zona del mapa activa: se graba solo {}", Seleccion.actual());
        else if (Seleccion.marcada() != null)
            WelveZo.LOG.info("zona del mapa en espera (es de otra dimension): {}; se graba sin recorte",
                Seleccion.marcada());
        else
            WelveZo.LOG.info("sin zona del mapa: se graba todo lo cargado");

        // Con DH disponible se graban sus tiles; el LOD propio llega solo hasta
        // el plano cercano de DH.
        boolean conDh = OpcionesGrabacion.incluirDh && dhInstalado()
            && Politica.para(ZonaDetector.leer(mc.level, mc.player.getEyePosition()).zona()).lod() > 0;

        int cercaDh = -1;
        if (conDh) {
            cercaDh = DhLodPuente.planoCercano(mc.getTimer().getGameTimeDeltaPartialTick(false));
            // Si el plano aún no se lee, el borde de render lo acota igual.
            if (cercaDh <= 0) cercaDh = mc.options.getEffectiveRenderDistance() * 16;
            s.limiteLodPropio = cercaDh;
        }

        // Alta inicial completa: secciones anotadas y LOD sin tope de tiles.
        // Las secciones se capturan en vivo, de a poco, sin parar el tick.
        long t0 = System.nanoTime();
        // Runs before current is set, so block notices during this call are ignored. Each section
        // hash is read only when the section is captured.
        expandir(mc, s, 0f, Integer.MAX_VALUE);
        WelveZo.LOG.info("alta inicial: {} secciones anotadas y {} tiles LOD en {} ms; las "
                + "secciones se capturan de a poco, {} ms por tick",
            s.sections.size(), s.lod.size(), (System.nanoTime() - t0) / 1_000_000,
                PRESUPUESTO_NS / 1_000_000);

        if (conDh) {
            // Stays false when DH is not armed and arming fails. Then stop() does not dump DH
            // tiles.
            s.capturandoDh = DhLodPuente.yaArmada() || DhLodPuente.armar();
            s.radioDetalleDh = cercaDh;
            WelveZo.LOG.info("DH: plano cercano de DH a {} bloques; LOD propio hasta ahi, DH desde ahi", cercaDh);
        }

        MallaBase.abrir(s);

        // Contadores a cero al empezar: las lecturas del log salen comparables entre tomas.
        PartNamer.tomarMedicion();
        LodBuilder.olvidarColores();
        // Limpieza de fotos VIEJAS (carpetas foto-<ts> de tomas anteriores que no
        // se exportaron).
        Path tmp = mc.gameDirectory.toPath().resolve("welvezo-exports").resolve("tmp");
        // Must run before FotoMundo.empezar, because limpiarFotosViejas does nothing while a photo
        // is active.
        limpiarFotosViejas(tmp);

        Glb.carpetaTemporal = tmp;
        java.nio.file.Path carpetaFoto = tmp.resolve("foto-" + System.currentTimeMillis());
        FotoMundo.empezar(carpetaFoto);
        // carpetaFoto stays null unless the photo actually started.
        if (FotoMundo.activa()) s.carpetaFoto = carpetaFoto;

        // Si move YA estaba grabando aparte, esa pista no se ata a esta escena.
        if (!GrabadorMove.grabando()) {
            // The .move is tied to this scene only if this take started it and it returned a file.
            s.moveDeEstaEscena = GrabadorMove.empezar() != null;
        } else {
            WelveZo.LOG.info("move ya estaba grabando aparte: esa pista no va dentro de la escena");
        }
        // Published last, so bloqueCambio and the tick handlers only see a fully prepared session.
        current = s;
        numeroToma++;
        onDone = done;
        WelveZo.LOG.info("grabacion de mundo en {}: zona {}, {} secciones ({} por capturar), {} tiles LOD",
            s.dimension.location(), s.zonaActual, s.sections.size(), s.altasPendientes.size(), s.lod.size());
    }

    public static void stop() {
        // current is cleared first. Later calls from onTick or onLevelUnload return early, and
        // bloqueCambio stops marking.
        Session s = current;
        current = null;
        if (s == null) return;
        // El .move de esta escena se cierra primero.
        if (s.moveDeEstaEscena) s.archivoMove = GrabadorMove.terminar();

        WelveZo.LOG.info("secciones: {} recapturas, {} por aviso de bloque y {} por la barrida; {} visitas "
                + "a secciones con el chunk descargado (se dejan como estaban)", s.sectionRecaptures,
            s.recapturasPorAviso, s.sectionRecaptures - s.recapturasPorAviso, s.seccionesDescargadas);

        // Un hueco abierto al final nunca llegó a cerrarse por el camino.
        cerrarHueco(s);
        long[] pn = PartNamer.tomarMedicion();
        // Guarded by pn[0] > 0 so the average never divides by zero.
        if (pn[0] > 0) WelveZo.LOG.info("PartNamer: {} instalaciones, {} ms en total ({} us cada una)", pn[0],
            pn[1] / 1_000_000, String.format("%.1f", (pn[1] / 1000.0) / pn[0]));

        // Ticks del mundo sin fotogramas: el juego dejo de DIBUJAR el mundo (ventana minimizada u
        // oculta con Dynamic FPS), no de simularlo; la escena salta en ese tramo.
        if (s.huecosSinCuadros > 0)
            WelveZo.LOG.warn("la toma tuvo {} huecos sin fotogramas, {} s en total",
                s.huecosSinCuadros, String.format("%.1f", s.ticksEnHuecos / 20f));
        if (s.retrocesosDeReloj > 0)
            WelveZo.LOG.info("el reloj del mundo retrocedio {} veces durante la toma; la escena quedo monotona",
                s.retrocesosDeReloj);

        WelveZo.LOG.info("altas: {} capturadas grabando en {} ms ({} ms promedio), {} pendientes "
                + "para la exportacion; avisos acumulados como maximo {}",
            s.altasCapturadas, s.nanosAltas / 1_000_000,
            s.altasCapturadas == 0 ? "0" : String.format("%.2f", s.nanosAltas / 1e6 / s.altasCapturadas),
            s.altasPendientes.size(), s.suciasMaximas);

        // Versiones de malla evitadas por ser iguales a la anterior o reusadas.
        WelveZo.LOG.info("mallas: {} versiones de seccion iguales a la anterior (no se agregaron), "
                + "{} reusadas; bloques animados {} muestras con malla nueva y {} reusando la anterior",
            s.versionesIguales, s.versionesReusadas, s.muestrasBloqueNuevas, s.muestrasBloqueReusadas);
        FotoMundo.terminar();
        s.ultimaMallaBloque.clear();

        Minecraft mc = Minecraft.getInstance();
        // Cierre de DH: se vuelcan los tiles de lo que DH dibujaba.
        if (s.capturandoDh) {
            // Falls back to the session origin when there is no player, for example after leaving
            // the world.
            int n = DhLodPuente.volcar(s, s.minY, mc.player != null ? mc.player.blockPosition() : s.min);
            WelveZo.LOG.info("DH: {} tiles capturados de lo que Distant Horizons dibujaba", n);
        }

        // Exportar por lotes: el render NO se frena; cada tick se procesa un lote.
        exportando = new ExportPorLotes(s);
        // A screen is opened only when none is showing. The choose-mobs screen is opened later by
        // avanzarExportacion if it is still needed.
        if (mc.screen == null) {
            // Si hay que elegir mobs, primero esa pantalla; si no, directo a exportar.
            mc.setScreen(exportando.esperandoEleccion()
                    ? new PantallaElegirMobs(exportando)
                    : new PantallaExportando(exportando));
        }
    }

    // ===== exportación no bloqueante (un lote por tick) =====

    /** La exportación en curso, que avanza de a un lote por tick para no congelar el juego. */
    private static ExportPorLotes exportando;

    /** ¿Se está exportando la escena anterior? (no se puede grabar otra escena hasta que termine). */
    public static boolean exportando() { return exportando != null; }

    /** Lo llama el ClientTickEvent.Post: procesa un lote y, al terminar, libera. */
    private static void avanzarExportacion(Minecraft mc) {
        ExportPorLotes e = exportando;
        if (e == null) return;
        // Falta elegir mobs y no hay pantalla abierta: se abre la de elegir.
        if (e.esperandoEleccion() && mc.screen == null) {
            mc.setScreen(new PantallaElegirMobs(e));
        }
        // Returns false while batches remain. The exporter is released only once it reports it is
        // finished.
        if (!e.paso()) return; // todavía hay lote: el render sigue libre
        exportando = null;
        // The done callback receives null when the export failed.
        java.nio.file.Path dir = (e.error() == null) ? e.resultado() : null;
        // La pantalla de progreso se cierra al terminar (haya pasado lo que haya pasado).
        if (mc.screen instanceof PantallaExportando
                || mc.screen instanceof PantallaElegirMobs) {
            mc.setScreen(null);
        }
        if (mc.player != null) {
            mc.player.displayClientMessage(Component.literal(
                    dir != null ? ("Escena grabada: "
                            + (e.archivoMcscene() != null ? e.archivoMcscene() : dir))
                                : ("Fallo la exportacion: " + e.error().getMessage())), false);
        }
        if (onDone != null) onDone.accept(dir);
    }

    /**
     * Anota el carril de zona y las secciones nuevas del cubo alrededor del sujeto
     * (jugador o la entidad vigilada), y agrega tiles LOD.
     *
     * @param maxLod tope de tiles LOD a capturar ESTA tanda.
     *               {@code Integer.MAX_VALUE} = sin tope (alta inicial).
     */
    private static void expandir(Minecraft mc, Session s, float t, int maxLod) {
        Entity suj = ZonaCliente.sujeto(mc);
        if (suj == null) return;

        // Carril de zona: al cambiar se anota el instante y la zona nueva.
        ZonaDetector.Zona z = ZonaCliente.zona();
        if (z == null) z = ZonaDetector.leer(mc.level, suj.getEyePosition()).zona();
        // On the first call zonaActual is null, so the lane always gets an entry for the starting
        // zone.
        if (z != s.zonaActual) {
            s.zonaActual = z;
            s.zonas.add(new float[]{ t, z.ordinal() });
            WelveZo.LOG.info("zona: {} (t={})", z.nombre, t);
        }
        Politica pol = Politica.para(z);

        // El radio pedido acota el detalle de la política.
        int det = OpcionesGrabacion.radioEfectivo(Math.min(pol.detalle(), s.radioMax));
        BlockPos p = suj.blockPosition();
        // El cubo de ALTURA sigue al SUELO si la política lo pide; si no, al pie del sujeto.
        int yBase = pol.relativoAlSuelo() ? ZonaDetector.suelo(mc.level, p.getX(), p.getZ()) : p.getY();
        int hondo = OpcionesGrabacion.abajoEfectivo(pol.abajo());
        int alto = OpcionesGrabacion.arribaEfectivo(pol.arriba());
        // The range spans both the feet and the base height and is clamped to the build limits.
        // With feet at 70, ground at 64, 24 below and 48 above, it covers 40..118.
        int yMin = Math.max(mc.level.getMinBuildHeight(), Math.min(p.getY(), yBase) - hondo);
        int yMax = Math.min(mc.level.getMaxBuildHeight() - 1, Math.max(p.getY(), yBase) + alto);

        // --- anotación barata (sin mesherear): las capturas las hace el presupuesto del tick ---
        int nuevas = 0;
        List<SectionTrack> altas = new ArrayList<>();
        // >> 4 is an arithmetic shift, so it floors to the section index for negative coordinates
        // too.
        for (int sx = (p.getX() - det) >> 4; sx <= (p.getX() + det) >> 4; sx++) {
                for (int sz = (p.getZ() - det) >> 4; sz <= (p.getZ() + det) >> 4; sz++) {
                // Only loaded chunks are annotated. Columns that are not loaded are retried on the
                // next expansion.
                if (WorldCapture.chunkReal(mc.level, sx, sz) == null) continue;
                // La selección del mapa corta acá: un chunk afuera no se anota.
                if (!Seleccion.entraChunk(sx, sz)) continue;
                for (int sy = yMin >> 4; sy <= yMax >> 4; sy++) {
                    SectionPos sp = SectionPos.of(sx, sy, sz);
                    if (s.bySection.containsKey(sp)) continue;
                    // Read on every iteration. Once the cap is reached, no section is added
                    // anywhere for the rest of the take.
                    if (s.sections.size() >= Integer.getInteger("welvezo.maxSecciones", 6000)) continue;
                    SectionTrack tr = new SectionTrack(sp);
                    tr.pendiente = true;
                    altas.add(tr);
                    s.sections.add(tr);
                    s.bySection.put(sp, tr);
                    s.columnasGrabadas.add(ChunkPos.asLong(sp.x(), sp.z()));
                    s.chunksReales.add(((long) sp.x() << 32) ^ (sp.z() & 0xffff_ffffL));
                    nuevas++;
                }
            }
        }
        // Lo más cercano primero: lo que rodea al sujeto sale completo antes que lo lejano.
        final int px = p.getX(), py = p.getY(), pz = p.getZ();
        // Squared distance from each section centre (origin + 8) to the subject's block. Ordering
        // applies only within this batch, which is queued behind earlier ones.
        altas.sort(Comparator.comparingDouble(a -> {
            double dx = a.pos.minBlockX() + 8 - px, dy = a.pos.minBlockY() + 8 - py, dz = a.pos.minBlockZ() + 8 - pz;
            return dx * dx + dy * dy + dz * dz;
        }));
        s.altasPendientes.addAll(altas);

        // --- LOD propio: con tope de tiles por tanda y hasta el límite que deja DH ---
        int lodR = OpcionesGrabacion.lodPropio ? Math.min(pol.lod(), s.limiteLodPropio) : 0;
        int hechos = 0;
        if (lodR > 0) {
            // Tiles are 64 blocks wide. floorDiv rounds toward negative infinity, so block -1
            // falls in tile -1, not tile 0 as plain division would give.
            int t0x = Math.floorDiv(p.getX() - lodR, 64), t1x = Math.floorDiv(p.getX() + lodR, 64);
            int t0z = Math.floorDiv(p.getZ() - lodR, 64), t1z = Math.floorDiv(p.getZ() + lodR, 64);
            // The cap ends both loops. Tiles skipped by the cap are picked up on later expansions
            // because their keys are still absent.
            for (int tx = t0x; tx <= t1x && hechos < maxLod; tx++) {
                for (int tz = t0z; tz <= t1z && hechos < maxLod; tz++) {
                    // Tile coordinates packed like the chunk keys, with z masked so negative
                    // values keep x intact.
                    long key = ((long) tx << 32) ^ (tz & 0xffff_ffffL);
                    if (s.lod.containsKey(key)) continue;
                    double d = Math.hypot(tx * 64 + 32.0 - p.getX(), tz * 64 + 32.0 - p.getZ());
                    // A 64-block tile has a half diagonal of 64·√2/2 ≈ 45.3, so a tile whose
                    // centre lies just past lodR can still overlap the radius.
                    if (d > lodR + 45) continue; // margen: media diagonal de un tile
                    if (!Seleccion.entra(tx * 64 + 32, tz * 64 + 32)) continue;
                    List<float[]> v = LodBuilder.tile(mc.level, tx, tz, s.min, p, det, s.chunksLodPropio, s.chunksReales);
                    s.lod.put(key, new LodTile(tx, tz, t, v, LodBuilder.celda(d)));
                    hechos++;
                }
            }
        }
        if (nuevas > 0 || hechos > 0)
            WelveZo.LOG.debug("expandir: +{} secciones, +{} tiles LOD", nuevas, hechos);
    }

    private static void captureSection(Minecraft mc, Session s, SectionTrack t, float time) {
        if (t.hash == 0) return;           // sección sin chunk real: no se captura
        if (t.hash == 1) { anotarVacia(s, t, time); return; } // solo aire

        BlockPos from = t.pos.origin();
        BlockPos to = from.offset(15, 15, 15);
        Buffers mesh = WorldCapture.staticMesh(mc.level, from, to, s.min, s.luces);
        // A mesh with no vertices is stored like an all-air section, so it compares equal to
        // earlier empty versions.
        if (mesh.vertexCount() == 0) { anotarVacia(s, t, time); return; }
        agregarMalla(s, t, time, mesh);
    }

    /** Anota "sección vacía" sin repetir si ya estaba vacía su última versión. */
    private static void anotarVacia(Session s, SectionTrack t, float time) {
        int n = t.versions.size();
        // Consecutive empty versions collapse into one.
        if (n > 0 && t.versions.get(n - 1).mesh == null) {
            s.versionesIguales++;
            return;
        }
        t.versions.add(new Version(time, null));
    }

    private static void agregarMalla(Session s, SectionTrack t, float time, Buffers mesh) {
        // Misma geometría que la última versión: no se agrega.
        int n = t.versions.size();
        if (n > 0 && iguales(t.versions.get(n - 1).mesh, mesh)) {
            s.versionesIguales++;
            return;
        }
        // Volvió a un estado visto hace poco (antorcha que va y viene): se reusa
        // el Buffers ya agregado.
        for (int i = n - 2; i >= Math.max(0, n - 1 - VERSIONES_A_COMPARAR); i--) {
            Buffers vieja = t.versions.get(i).mesh;
            if (iguales(vieja, mesh)) {
                // The same Buffers instance can be referenced by several versions, so it must not
                // be mutated once added.
                t.versions.add(new Version(time, vieja));
                s.versionesReusadas++;
                return;
            }
        }
        t.versions.add(new Version(time, mesh));
    }

    /** Comparación por bits de los vértices. null = sección vacía. */
    static boolean iguales(Buffers a, Buffers b) {
        // Two nulls, meaning two empty sections, are equal. Just one null is not.
        if (a == b) return true;
        if (a == null || b == null || a.sinks.size() != b.sinks.size()) return false;
        for (Map.Entry<RenderType, Sink> e : a.sinks.entrySet()) {
            Sink o = b.sinks.get(e.getKey());
            if (o == null) return false;
            List<float[]> va = e.getValue().vertices, vb = o.vertices;
            if (va.size() != vb.size()) return false;
            for (int i = 0; i < va.size(); i++) {
                float[] x = va.get(i), y = vb.get(i);
                if (x.length != y.length) return false;
                for (int k = 0; k < x.length; k++)
                    if (Float.floatToRawIntBits(x[k]) != Float.floatToRawIntBits(y[k])) return false;
            }
        }
        return true;
    }

    /**
     * The hash is read at capture time. Changes made between annotation and capture are not
     * missed.
     */
    private static void capturarAlta(Minecraft mc, Session s, SectionTrack st, float t) {
        long t0 = System.nanoTime();
        st.pendiente = false;
        st.hash = WorldCapture.sectionHash(mc.level, st.pos);
        captureSection(mc, s, st, t);
        s.altasCapturadas++;
        s.nanosAltas += System.nanoTime() - t0;
    }

    /**
     * Vacía la cola de altas pendientes dentro de un presupuesto de tiempo y
     * vuelve cuántas quedan, sin recorrer las secciones ya capturadas.
     *
     * Con el nivel ya descargado (o cambiado) las pendientes ya no se pueden capturar:
     * se registran como perdidas y se vacía la cola.
     */
    static int capturarPendientes(Session s, long presupuestoNs, float t) {
        Minecraft mc = Minecraft.getInstance();
        // Sections of a level that is gone or was replaced cannot be meshed. Only the ones still
        // pending count as discarded, and the count shown is cumulative for the session.
        if (mc.level == null || mc.level != s.nivel) {
            for (SectionTrack st : s.altasPendientes) if (st.pendiente) s.altasDescartadas++;
            if (s.altasDescartadas > 0)
                WelveZo.LOG.warn("{} secciones anotadas no se llegaron a capturar: ya no se esta en ese mundo",
                    s.altasDescartadas);
            s.altasPendientes.clear();
            return 0;
        }
        // With a zero budget this may capture nothing. The remaining count is returned for the
        // caller to account for.
        long fin = System.nanoTime() + presupuestoNs;
        while (!s.altasPendientes.isEmpty() && System.nanoTime() < fin) {
            SectionTrack st = s.altasPendientes.poll();
            // Entries already captured as dirty sections stay in the queue and are dropped here.
            if (!st.pendiente) continue; // ya se capturó por otro camino
            capturarAlta(mc, s, st, t);
            s.altasEnCierre++;
        }
        return s.altasPendientes.size();
    }

    /**
     * Borra las fotos del mundo y los temporales de .glb de tomas anteriores que
     * nunca se exportaron (crash, cancelada). Con una foto activa no se toca nada.
     */
    private static void limpiarFotosViejas(Path tmp) {
        if (FotoMundo.activa() || !Files.isDirectory(tmp)) return;
        int n = 0;
        try (Stream<Path> hijos = Files.list(tmp)) {
            for (Path p : (Iterable<Path>) hijos::iterator) {
                String nombre = p.getFileName().toString();
                if (nombre.startsWith("foto-")) {
                    borrarCarpeta(p);
                    n++;
                } else if (nombre.startsWith("welvezo-glb-") && nombre.endsWith(".bin")) {
                    try {
                        Files.deleteIfExists(p);
                        WelveZo.LOG.info("se borro un temporal de .glb de una exportacion anterior: {}", p);
                    } catch (IOException e) {
                        WelveZo.LOG.warn("no se pudo borrar el temporal {}", p, e);
                    }
                }
            }
        } catch (IOException e) {
            WelveZo.LOG.warn("no se pudieron revisar las fotos viejas en {}", tmp, e);
        }
        if (n > 0) WelveZo.LOG.info("se borraron {} fotos del mundo de tomas anteriores que no se exportaron", n);
    }

    static void borrarCarpeta(Path p) {
        if (p == null || !java.nio.file.Files.exists(p)) return;
        try (java.util.stream.Stream<Path> todo = java.nio.file.Files.walk(p)) {
            todo.sorted(Comparator.reverseOrder()).forEach(q -> q.toFile().delete());
        } catch (IOException e) {
            WelveZo.LOG.warn("no se pudo borrar {}", p, e);
        }
    }

    private static float now(Minecraft mc, float partial) {
        Session s = current;
        // Reloj DEL JUEGO (gameTime + partial), en segundos de escena. Si el servidor
        // corrige la hora y el gameTime retrocede, la escena no retrocede: se queda
        // quieta hasta que el reloj vuelva a avanzar.
        double ahora = mc.level.getGameTime() + partial;
        // The first call seeds the last reading, so d is 0 and the scene clock starts at 0 instead
        // of jumping by the whole game time.
        if (Double.isNaN(s.ultimoReloj)) {
            s.ultimoReloj = ahora;
        }
        double d = ahora - s.ultimoReloj;
        // relojEscena only grows. Version and sample times are therefore non-decreasing across the
        // take. 40 ticks of advance give 2.0 s.
        if (d > 0) {
            s.relojEscena += d;
        } else if (d < 0) {
            s.retrocesosDeReloj++;
            // Only the first three backward jumps are logged, and the counter keeps counting.
            if (s.retrocesosDeReloj <= 3) WelveZo.LOG.info("el reloj del mundo retrocedio {} ticks "
                + "(el servidor corrigio la hora); la escena no retrocede", String.format("%.1f", -d));
        }
        s.ultimoReloj = ahora;
        return (float) (s.relojEscena / 20.0);
    }

    /**
     * Tope de tiempo para capturar las altas que queden pendientes justo antes de
     * perder el nivel. Las que no entran en el tope se cuentan como descartadas.
     */
    private static final long CIERRE_MAX_NS = Long.getLong("welvezo.cierre.msMax", 30000L) * 1_000_000L;

    /**
     * Al descargarse el nivel de la toma, se cierra con lo grabado: las altas
     * pendientes se intentan capturar ahora (dentro de {@link #CIERRE_MAX_NS}) y
     * el resto se descarta.
     */
    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        Session s = current;
        if (s == null || event.getLevel() != s.nivel) return;
        int antes = s.altasPendientes.size();
        long t0 = System.nanoTime();
        // Se intenta capturar lo pendiente dentro del tope.
        int quedan = capturarPendientes(s, CIERRE_MAX_NS, now(Minecraft.getInstance(), 0f));
        WelveZo.LOG.info("el nivel de la toma se descarga: {} secciones pendientes capturadas en {} ms "
                + "antes de perderlo ({} no entraron en el tope)",
            antes - quedan, (System.nanoTime() - t0) / 1_000_000, quedan);
        if (quedan > 0) {
            // Sections that did not fit within CIERRE_MAX_NS are counted and dropped, so stop()
            // exports only what was captured.
            s.altasDescartadas += quedan;
            s.altasPendientes.clear();
        }
        stop(); // exporta lo grabado
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Session s = current;
        Minecraft mc = Minecraft.getInstance();

        // Si una exportación está en curso, SIEMPRE avanzarla (aunque ya no se grabe).
        avanzarExportacion(mc);

        if (s == null) return;
        // Salió del mundo grabando (menú, desconexión): se cierra la toma con lo capturado.
        if (mc.level == null) {
            WelveZo.LOG.info("salio del mundo grabando: se cierra la escena con lo que se llego a grabar");
            stop();
            return;
        }
        // Hasta la primera muestra de render el reloj de la escena no arrancó.
        if (s.startTicks < 0) return;

        float t = now(mc, 0);

        // Cambio de dimensión durante la grabación: es como salir del mundo.
        if (mc.level.dimension() != s.dimension) {
            WelveZo.LOG.info("cambio de dimension: se cierra la escena");
            stop();
            return;
        }

        vigilarHuecos(s, mc.level.getGameTime());

        s.ticks++;

        // Cada 10 ticks se amplía el área alrededor del sujeto, con tope de 6 tiles LOD.
        if (s.ticks % 10 == 0) expandir(mc, s, t, 6);

        // Presupuesto de tiempo real para trabajo de secciones: primero las sucias,
        // después las altas pendientes.
        long fin = System.nanoTime() + PRESUPUESTO_NS;

        // Bloques cambiados. Se saca del set AL tomar cada una: un aviso que llegue
        // mientras se mesherea vuelve a marcarla para la vuelta siguiente.
        s.suciasMaximas = Math.max(s.suciasMaximas, s.seccionesSucias.size());
        if (!s.seccionesSucias.isEmpty()) {
            boolean primera = true;
            // Iterates a snapshot. Keys that arrive during the loop, including ones re-marked by a
            // mesh in progress, stay in the set for the next tick.
            for (Long clave : new ArrayList<>(s.seccionesSucias)) {
                // La primera SIEMPRE se procesa, aunque el presupuesto ya se haya ido.
                if (!primera && System.nanoTime() >= fin) break;
                primera = false;
                s.seccionesSucias.remove(clave);
                SectionTrack st = s.bySection.get(SectionPos.of(clave));
                if (st == null) continue;                   // sección fuera de la toma
                // This gives the section its first capture now. Its entry stays in altasPendientes
                // and is skipped there because pendiente is already false.
                if (st.pendiente) { capturarAlta(mc, s, st, t); continue; } // sin primera captura aún
                long h = WorldCapture.sectionHash(mc.level, st.pos);
                // An unreal chunk (0) or an unchanged hash keeps the last version. The dirty mark
                // has already been removed, so it is not retried.
                if (h == 0 || h == st.hash) continue;
                st.hash = h;
                captureSection(mc, s, st, t);
                s.sectionRecaptures++;
                s.recapturasPorAviso++;
            }
        }

        // Altas pendientes (secciones recién entradas al área): también en el presupuesto.
        while (!s.altasPendientes.isEmpty() && System.nanoTime() < fin) {
            SectionTrack st = s.altasPendientes.poll();
            if (!st.pendiente) continue; // la captura de sucias ya la tomó
            capturarAlta(mc, s, st, t);
        }

        // Barrida fija de secciones por tick, fuera del presupuesto: re-captura lo
        // que cambió de hash.
        int barrida = Math.min(SECTIONS_PER_TICK, s.sections.size());
        for (int i = 0; i < barrida; i++) {
            SectionTrack st = s.sections.get(s.scanCursor);
            // sections is only ever appended to, so a cursor wrapped by the current size always
            // stays a valid index.
            s.scanCursor = (s.scanCursor + 1) % s.sections.size();
            if (st.pendiente) continue; // la cola de altas la atiende
            // Chunk descargado: la sección se deja como estaba.
            if (WorldCapture.chunkReal(mc.level, st.pos.x(), st.pos.z()) == null) {
                s.seccionesDescargadas++;
                continue;
            }
            long h = WorldCapture.sectionHash(mc.level, st.pos);
            if (h == 0) {
                s.seccionesDescargadas++;
                continue;
            }
            if (h != st.hash) {
                st.hash = h;
                captureSection(mc, s, st, t);
                s.sectionRecaptures++;
            }
        }

        // The time limit is checked after this tick's section work, so the last tick's captures
        // are kept.
        if (t >= s.maxSeconds) stop();
    }

    /**
     * El juego dejó de dibujar el mundo durante la toma (ventana minimizada u oculta con Dynamic
     * FPS); el tick sigue. Cuenta un hueco cuando los ticks del mundo pasan sin
     * ninguna muestra de cuadro, y cierra el hueco al retomar el render.
     */
    private static void vigilarHuecos(Session s, long tickMundo) {
        int n = s.sampleTimes.size();
        // Any new sample means rendering resumed. The open gap is evaluated and reset.
        if (n != s.muestrasVistas) {
            cerrarHueco(s);              // llegó alguna muestra nueva: el render volvió
            s.muestrasVistas = n;
        } else if (tickMundo != s.ultimoTickMundo && s.ultimoTickMundo != Long.MIN_VALUE) {
            s.ticksSinMuestra++;         // el mundo avanzó y no hubo ningún cuadro
        }
        s.ultimoTickMundo = tickMundo;
    }

    private static void cerrarHueco(Session s) {
        // Threshold in world ticks. Three take frames at fps f last 3/f s, which is 60/f ticks,
        // and 40 ticks are 2 s at 20 ticks per second. At 30 fps that gives max(40, 2) = 40. At 1
        // fps it gives 60, and at 0.5 fps it gives 120. The 0.1 floor keeps a zero fps from
        // dividing by zero.
        int umbral = Math.max(40, (int) Math.ceil(60f / Math.max(0.1f, s.fps))); // 2 s o tres cuadros de la toma, lo mayor
        if (s.ticksSinMuestra >= umbral) {
            s.huecosSinCuadros++;
            s.ticksEnHuecos += s.ticksSinMuestra;
            WelveZo.LOG.warn("{} ticks del mundo ({} s) sin fotogramas en la toma: el juego no dibujo "
                + "el mundo (ventana oculta o minimizada? Dynamic FPS deja de dibujarlo). La escena "
                + "salta en ese tramo", s.ticksSinMuestra, String.format("%.1f", s.ticksSinMuestra / 20f));
        }
        s.ticksSinMuestra = 0;
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        Session s = current;
        if (s == null || event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        if (s.startTicks < 0) {
            // Primera muestra de render: arranca el reloj de la escena.
            s.startTicks = mc.level.getGameTime() + partial;
            // The first render call seeds the clock in now(), so t is 0 here and this sample is
            // taken.
            s.nextSample = 0;   // la PRIMERA muestra sale al tiempo local 0
        }
        float t = now(mc, partial);
        if (t < s.nextSample) return;
        // Se avanza de a paso fijo, no desde t: los retrasos no se acumulan como error.
        s.nextSample += 1.0 / s.fps;

        int idx = s.sampleTimes.size();
        s.sampleTimes.add(t);
        // Hora del día del mundo en esta muestra.
        s.worldTicks.add(mc.level.getDayTime());

        Camera cam = mc.gameRenderer.getMainCamera();
        Vec3 cp = cam.getPosition();
        float fov = (float) mc.gameRenderer.getFov(cam, partial, true);
        // Cámara: tiempo, posición relativa a min, yaw, pitch, fov y roll.
        s.camera.add(new float[]{ t, (float) (cp.x - s.min.getX()), (float) (cp.y - s.min.getY()),
            (float) (cp.z - s.min.getZ()), cam.getYRot(), cam.getXRot(), fov,
            ReplayBridge.roll(mc.getCameraEntity()) });

        // Block entities de las columnas grabadas, dentro de las secciones de la toma, por muestra.
        for (Long col : s.columnasGrabadas) {
            int cx = ChunkPos.getX(col), cz = ChunkPos.getZ(col);
            LevelChunk chunk = WorldCapture.chunkReal(mc.level, cx, cz);
            if (chunk == null) continue;
            for (BlockEntity be : chunk.getBlockEntities().values()) {
                BlockPos bp = be.getBlockPos();
                // Only block entities inside sections of the take are sampled, even within
                // recorded columns.
                if (!s.bySection.containsKey(SectionPos.of(bp))) continue;
                Buffers b = WorldCapture.blockEntity(be, partial, s.min);
                if (b != null) {
                    BlockPos clave = bp.immutable();
                    // Malla igual a la última del mismo bloque: se reusa ese Buffers.
                    Buffers ultima = s.ultimaMallaBloque.get(clave);
                    // A block's first sample compares against null and always counts as a new
                    // mesh.
                    if (iguales(ultima, b)) {
                        b = ultima;
                        s.muestrasBloqueReusadas++;
                    } else {
                        s.ultimaMallaBloque.put(clave, b);
                        s.muestrasBloqueNuevas++;
                    }
                    // One entry per sample index. Samples in which a block entity produced no mesh
                    // leave no entry.
                    s.blockEntities.computeIfAbsent(bp.immutable(), k -> new LinkedHashMap<>()).put(idx, b);
                }
            }
        }

        // Entidades: cerca de la cámara y dentro de las secciones de la toma.
        double camX = cp.x, camY = cp.y, camZ = cp.z;
        double radio2 = (double) RADIO_ENTIDADES * RADIO_ENTIDADES;
        int capturadas = 0;
        for (Entity e : mc.level.entitiesForRendering()) {
            if (e.isRemoved()) continue;
            // Filtro pedido por la pantalla "elegir mobs".
            if (s.filtroEntidades != null && !s.filtroEntidades.test(e)) continue;
            // La cámara de Replay Mod no es un actor.
            if (e.getClass().getName().contains("replaymod.replay.camera")) continue;
            // Posición interpolada a este partial.
            double x = Mth.lerp(partial, e.xo, e.getX());
            double y = Mth.lerp(partial, e.yo, e.getY());
            double z = Mth.lerp(partial, e.zo, e.getZ());
            // An entity must stand inside an annotated section. The test uses the interpolated
            // position, not the tick position.
            if (!s.bySection.containsKey(SectionPos.of(BlockPos.containing(x, y, z)))) continue;
            if (!Seleccion.entra(Mth.floor(x), Mth.floor(z))) continue;
            double dx = x - camX, dy = y - camY, dz = z - camZ;
            if (dx * dx + dy * dy + dz * dz > radio2) continue;
            // Entities past the cap are skipped, not captured, in the order entitiesForRendering
            // returns them. The count includes frames whose capture later fails.
            if (capturadas >= MAX_ENTIDADES) continue;
            capturadas++;
            // EntityCulling deja sin tick a las entidades que no ve dibujar: la grabación
            // no pasa por render(), así que sin esto la animación queda congelada.
            ModsCompat.tickCompleto(e);

            // Diagnóstico automático: a la muestra 60, solo para el jugador.
            if (e == mc.player && idx == 60) ExportService.pedirDiagnostico();

            // ¿Cambió el equipo? Hace falta verlo 3 cuadros SEGUIDOS para no cortar por una
            // lectura suelta. Al confirmarse se CIERRA la pista vieja y la misma entidad
            // arranca otra nueva con la base nueva.
            long equipo = claveEquipo(e);
            EntityTrack tr = s.entities.get(e.getUUID());
            boolean cambio = false;
            // An equipment change is only tracked once the track has a base model. Until then
            // tr.equipo stays at the value it was created with.
            if (tr != null && tr.base != null && tr.equipo != equipo) {
                if (tr.equipoPendiente == equipo) tr.cuadrosPendiente++;
                else { tr.equipoPendiente = equipo; tr.cuadrosPendiente = 1; }
                // Three consecutive frames with the same new signature confirm the change. A
                // sequence A, B, A resets the count on the third frame, so a one-frame flicker
                // never closes a track.
                cambio = tr.cuadrosPendiente >= 3;
            } else if (tr != null) {
                tr.cuadrosPendiente = 0;   // volvió el equipo previo: el cambio fue un flash
            }
            if (cambio) {
                s.entidadesCerradas.add(tr);
                s.entities.remove(e.getUUID());
                // The old track moves to entidadesCerradas and a fresh one is created below under
                // the same UUID. Its base is null, so capturarCuadro is asked for a new base on
                // this very frame.
                tr = null;
            }
            if (tr == null) {
                tr = new EntityTrack(e);
                tr.equipo = equipo;
                s.entities.put(e.getUUID(), tr);
            }
            try {
                // A base model is requested only while the track has none. Later frames capture
                // just the pose.
                ExportService.Cuadro c = ExportService.capturarCuadro(e, partial, tr.base == null);
                if (c.base() != null) tr.base = c.base();
                tr.poses.agregar(c.pose());
                tr.times.add(t);
                // Máximos del diagnóstico.
                if (!Float.isNaN(c.rotModelo())) tr.rotModeloMax = Math.max(tr.rotModeloMax, c.rotModelo());
                tr.rotPoseMax = Math.max(tr.rotPoseMax, c.rotPose());

                // Raíz de la entidad: posición relativa a min y giro del cuerpo.
                float body = (e instanceof LivingEntity le)
                        ? Mth.rotLerp(partial, le.yBodyRotO, le.yBodyRot) : e.getYRot();
                tr.root.add(new float[]{ (float)(x - s.min.getX()), (float)(y - s.min.getY()),
                        (float)(z - s.min.getZ()), body });

                // Caminata: extremos de position(partial) y speed máxima.
                if (e instanceof LivingEntity le) {
                    float swing = le.walkAnimation.position(partial);
                    // swingMin starts as NaN, so this marks the first sampled frame of the entity.
                    if (Float.isNaN(tr.swingMin)) tr.swingMin = swing;
                    tr.swingMax = swing;
                    tr.amountMax = Math.max(tr.amountMax, le.walkAnimation.speed(partial));
                }

                if (e.isPassenger()) tr.cuadrosMontado++;
            } catch (RuntimeException ex) {
                WelveZo.LOG.debug("captura fallida de {}", e, ex);
            }
        }
    }

    /**
     * Firma del equipo de la entidad: el ítem de cada ranura, con tinte y adorno.
     * {@code 0} para una entidad que no es LivingEntity.
     */
    private static long claveEquipo(Entity e) {
        // Entities that are not LivingEntity always give 0, so they never change equipment.
        if (!(e instanceof LivingEntity le)) return 0;
        long h = 1125899906842597L;
        for (EquipmentSlot eq : EquipmentSlot.values()) {
            ItemStack is = le.getItemBySlot(eq);
            // identityHashCode of the Item is stable for one run. The signature is compared only
            // within a session. Empty slots add 0.
            h = h * 31L + (is.isEmpty() ? 0 : System.identityHashCode(is.getItem()));
            Object tinte = is.get(DataComponents.DYED_COLOR);   // componente ausente = null
            Object adorno = is.get(DataComponents.TRIM);
            h = h * 31L + (tinte == null ? 0 : tinte.hashCode());
            h = h * 31L + (adorno == null ? 0 : adorno.hashCode());
        }
        return h;
    }
}
