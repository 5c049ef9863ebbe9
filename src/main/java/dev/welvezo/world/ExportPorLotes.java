package dev.welvezo.world;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.welvezo.WelveZo;
import dev.welvezo.export.ExportService;
import dev.welvezo.export.MallaBase;
import dev.welvezo.export.Textures;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

/**
 * La exportacion del mundo resumible en lotes.
 *
 * <p>{@link #paso} hace un tramo corto de trabajo de la etapa actual y devuelve, para que
 * el caller lo vuelva a llamar hasta que termine.
 */
public final class ExportPorLotes {

  public enum Etapa {
    PREPARANDO("Preparando"),
    TERRENO_PENDIENTE("Terminando de capturar el terreno"),
    TERRENO("Terreno"),
    TERRENO_LEJANO("Terreno lejano"),
    BLOQUES_ANIMADOS("Bloques animados"),
    ESCRIBIENDO_MUNDO("Escribiendo el mundo"),
    ELIGIENDO("Esperando que elijas los mobs"),
    ENTIDADES("Entidades"),
    MANIFIESTO("Manifiesto"),
    EMPAQUETANDO("Empaquetando"),
    LISTO("Listo");

    public final String texto;

    Etapa(String texto) {
      this.texto = texto;
    }
  }

  private final WorldRecorder.Session s;
  private final WorldExporter ex = new WorldExporter();
  private Path dir;
  private OutputStream salidaMundo;
  private Etapa etapa = Etapa.PREPARANDO;
  private final JsonArray ents = new JsonArray();
  // tope de trabajo por llamada a paso(), en ns (la propiedad va en ms)
  private static final long NS_POR_PASO =
      Long.getLong("welvezo.export.msPorTick", 40) * 1_000_000L;
  private List<WorldRecorder.EntityTrack> pendientes;
  private int entidadesHechas;
  private int entidadesTotal;
  private final Textures texturas = new Textures();
  private long nanosEntidades;
  private int nombreN;
  private int sectionMeshes;
  private int[] lod = {0, 0};
  private int[] be = {0, 0};
  private Path archivo;
  private IOException error;

  public ExportPorLotes(WorldRecorder.Session s) {
    this.s = s;
    // cero mobs a elegir no es ninguna decision que tomar: la etapa corre sola sin pausas
    eleccionHecha = !preguntar() || s.filtroEntidades != null || candidatasDe(s) == 0;
  }

  public Etapa etapa() {
    return etapa;
  }

  /** Avance 0..1, pensado para la barra del monitor. */
  public float avance() {
    if (etapa == Etapa.ENTIDADES && entidadesTotal > 0) {
      // Example: 3 of 10 entities gives 0.3.
      return (float) entidadesHechas / entidadesTotal;
    }
    return switch (etapa) {
      case PREPARANDO -> 0f;
      case TERRENO_PENDIENTE -> 0.05f;
      case TERRENO -> 0.1f;
      case TERRENO_LEJANO -> 0.3f;
      case BLOQUES_ANIMADOS -> 0.45f;
      // Goes from 0.55 to 0.85 as the .glb is copied; half copied gives 0.70.
      case ESCRIBIENDO_MUNDO -> 0.55f + 0.30f * ex.glb.fraccionCopiada();
      case ELIGIENDO -> 0.86f;
      case MANIFIESTO -> 0.9f;
      case EMPAQUETANDO -> 0.95f;
      default -> 1f;
    };
  }

  /** Linea de progreso para mostrar debajo de la etapa. */
  public String detalle() {
    if (etapa == Etapa.ENTIDADES) return (entidadesHechas + " de " + entidadesTotal);
    if (etapa == Etapa.ESCRIBIENDO_MUNDO) {
      return ex.glb.mbCopiados() + " de " + ex.glb.mbTotales() + " MB";
    }
    return "";
  }

  /**
   * Si hay que mostrar la pantalla de eleccion de mobs. Las propiedades de test la saltean,
   * salvo la que la pide a proposito.
   */
  private static boolean preguntar() {
    if (Boolean.getBoolean("welvezo.export.sinPreguntar")) return false;
    if (Boolean.getBoolean("welvezo.dhtest.elegir")) return true; // para el test de la pantalla en si
    for (var p : new String[] {
        "welvezo.worldtest", "welvezo.dhtest", "welvezo.recorridotest",
        "welvezo.zonatest", "welvezo.selftest"}) {
      if (Boolean.getBoolean(p)) return false;
    }
    if (System.getProperty("welvezo.mundotest") != null) return false;
    return true;
  }

  /** Entidades que valen la pena mostrar: al menos dos cuadros de movimiento. */
  public List<WorldRecorder.EntityTrack> candidatas() {
    var out = new ArrayList<WorldRecorder.EntityTrack>();
    // Closed tracks come first, then live ones, the same order used for pendientes.
    for (var tr : s.entidadesCerradas) if (tr.poses.cuadros() >= 2) out.add(tr);
    for (var tr : s.entities.values()) if (tr.poses.cuadros() >= 2) out.add(tr);
    return out;
  }

  private static int candidatasDe(WorldRecorder.Session s) {
    int n = 0;
    for (var tr : s.entidadesCerradas) n += tr.poses.cuadros() >= 2 ? 1 : 0;
    for (var tr : s.entities.values()) n += tr.poses.cuadros() >= 2 ? 1 : 0;
    return n;
  }

  /** Entidades que el usuario dejo afuera de la exportacion. */
  private final Set<WorldRecorder.EntityTrack> fuera = Collections.newSetFromMap(new IdentityHashMap<>());

  /**
   * Written by elegir() and read by paso(), possibly on different threads, hence volatile.
   */
  private volatile boolean eleccionHecha;

  private long bytesAntes; // acumulado al cerrar la etapa anterior, para medir cada una sola

  /** La etapa ELIGIENDO espera mientras esto sea true. */
  public boolean esperandoEleccion() {
    // A finished or failed export no longer waits for a choice.
    return !eleccionHecha && !terminado();
  }

  public void elegir(Collection<WorldRecorder.EntityTrack> dejarAfuera) {
    fuera.clear();
    fuera.addAll(dejarAfuera);
    // The flag is set after fuera is filled: a paso() that reads the volatile true also sees the
    // full set.
    eleccionHecha = true;
  }

  public boolean terminado() {
    return etapa == Etapa.LISTO || error != null;
  }

  public IOException error() {
    return error;
  }

  public Path resultado() {
    return dir;
  }

  public Path archivoMcscene() {
    return archivo;
  }

  /** false mientras haya trabajo. */
  public boolean paso() {
    // Once finished or failed it does no more work and keeps returning true.
    if (terminado()) return true;
    try {
      switch (etapa) {
        case PREPARANDO -> {
          var mc = Minecraft.getInstance();
          String stamp = LocalDateTime.now()
              .format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
          dir = mc.gameDirectory.toPath().resolve("welvezo-exports").resolve("escenas").resolve("escena-" + stamp);
          Files.createDirectories(dir.resolve("entidades"));
          // The end time is the last sample time, or 0 when nothing was sampled.
          ex.total = s.sampleTimes.isEmpty() ? 0 : s.sampleTimes.get(s.sampleTimes.size() - 1);
          etapa = Etapa.TERRENO_PENDIENTE;
        }
        case TERRENO_PENDIENTE -> {
          // 0 means nothing is left to capture; until then each call spends up to 40 ms and the
          // stage repeats.
          if (WorldRecorder.capturarPendientes(s, 40_000_000L, ex.total) == 0) {
            if (s.altasEnCierre > 0) {
              WelveZo.LOG.info("se terminaron de capturar {} secciones en la exportacion", s.altasEnCierre);
            }
            etapa = Etapa.TERRENO;
          }
        }
        case TERRENO -> {
          sectionMeshes = ex.buildSections(s);
          medir("secciones");
          etapa = Etapa.TERRENO_LEJANO;
        }
        case TERRENO_LEJANO -> {
          lod = ex.buildLod(s);
          medir("terreno lejano (LOD propio y DH)");
          s.lod.clear(); // los arreglos de cubos ya viven en el buffer: el resto se va al GC
          etapa = Etapa.BLOQUES_ANIMADOS;
        }
        case BLOQUES_ANIMADOS -> {
          be = ex.buildBlockEntities(s);
          medir("bloques animados");
          ex.finishScene();
          // el tracker de bloques animados ya no se usa en todo lo que queda
          s.blockEntities.clear();
          etapa = Etapa.ESCRIBIENDO_MUNDO;
        }
        case ESCRIBIENDO_MUNDO -> {
          // el .glb se copia por bloques, con tope de tiempo por llamada
          if (salidaMundo == null) {
            salidaMundo = new BufferedOutputStream(
                Files.newOutputStream(dir.resolve("mundo.glb")), 1 << 20);
            ex.glb.empezarEscritura(salidaMundo);
          }
          // copiarBloque returns false while data remains; the stage is then repeated, and false
          // comes back unless an error was stored.
          if (!ex.glb.copiarBloque(NS_POR_PASO)) return terminado();
          salidaMundo.close();
          salidaMundo = null;
          // ELIGIENDO and ENTIDADES depend on this list, which exists only from here on.
          pendientes = new ArrayList<>(s.entidadesCerradas);
          pendientes.addAll(s.entities.values());
          etapa = Etapa.ELIGIENDO;
        }
        case ELIGIENDO -> {
          // Stays here returning false until elegir() runs or the constructor decided no choice is
          // needed.
          if (!eleccionHecha) return false; // esperando al usuario
          int antes = pendientes.size();
          pendientes.removeIf(tr -> {
            if (!fuera.contains(tr)) return false;
            // A dropped mob keeps its UUID in uuidsExcluidos, and its poses are freed right away.
            s.uuidsExcluidos.add(tr.entity.getUUID().toString());
            tr.poses.limpiar();
            return true;
          });
          if (antes != pendientes.size()) {
            WelveZo.LOG.info("mobs: el usuario dejo afuera {} de {} entidades",
                antes - pendientes.size(), antes);
          }
          entidadesTotal = pendientes.size();
          etapa = Etapa.ENTIDADES;
        }
        case ENTIDADES -> {
          long t0 = System.nanoTime();
          long fin = t0 + NS_POR_PASO;
          if (!pendientes.isEmpty()) {
            // do/while exports at least one entity per call, so the stage moves forward even when
            // one entity takes longer than the budget.
            do {
              exportarEntidad(pendientes.remove(0));
              entidadesHechas++;
            } while (!pendientes.isEmpty() && System.nanoTime() < fin);
          }
          // Counts only time spent inside paso(), not the gaps between calls.
          nanosEntidades += System.nanoTime() - t0;
          if (pendientes.isEmpty()) {
            WelveZo.LOG.info("entidades: {} exportadas en {} ms de trabajo; texturas bajadas de la GPU {}, recortes de atlas hechos {} y reusados {}",
                entidadesHechas, nanosEntidades / 1_000_000, texturas.bajadasGpu,
                texturas.recortesHechos, texturas.recortesReusados);
            etapa = Etapa.MANIFIESTO;
          }
        }
        case MANIFIESTO -> {
          ex.escribirManifiesto(s, dir, ents, sectionMeshes, lod, be);
          var py = dir.resolve("importar_escena.py");
          try (InputStream in = WorldExporter.class.getResourceAsStream("/welvezo/importar_escena.py")) {
            // If the script resource is missing, the copy is skipped and the export goes on.
            if (in != null) Files.copy(in, py, StandardCopyOption.REPLACE_EXISTING);
          }
          etapa = Etapa.EMPAQUETANDO;
        }
        case EMPAQUETANDO -> {
          archivo = WorldExporter.packageMcscene(dir);
          WelveZo.LOG.info("escena empaquetada para el addon: {}", archivo);
          MallaBase.cerrar(s); // el .glb ya es un archivo en disco: el buffer ya no se usa
          etapa = Etapa.LISTO;
        }
        default -> { }
      }
    } catch (IOException e) {
      error = e;
      fallo(e);
    } catch (RuntimeException e) {
      error = new IOException(e);
      fallo(e);
    } catch (OutOfMemoryError e) {
      // se suelta todo lo capturado para recuperar memoria antes de informar el error
      soltarTodo();
      error = new IOException("la escena no entra en memoria: bajá el detalle, el alto/hondo, o el terreno lejano de Distant Horizons", e);
      fallo(e);
    }
    return terminado();
  }

  private void medir(String que) throws IOException {
    long b = ex.glb.bytes();
    WelveZo.LOG.info("glb: {} suman {} MB (total {} MB)",
        que, (b - bytesAntes) >> 20, b >> 20);
    bytesAntes = b;
    // Checked after each build stage, so a scene that is too large fails before mundo.glb is
    // written.
    if (b > Glb.TOPE) {
      throw new IOException("la escena ya no entra en un .glb despues de " + que + ": "
          + (b >> 20) + " MB, y el formato tope es 4 GB. Baja el detalle, el alto/hondo, o el terreno lejano de Distant Horizons.");
    }
  }

  /**
   * Releases the .glb buffer, the meshes and the open stream before it touches any folders.
   */
  private void fallo(Throwable e) {
    WelveZo.LOG.error("fallo la exportacion en la etapa {}", etapa, e);
    ex.glb.cerrar();
    MallaBase.cerrar(s);
    if (salidaMundo != null) {
      try { salidaMundo.close(); } catch (IOException c) { WelveZo.LOG.debug("no se pudo cerrar mundo.glb", c); }
      salidaMundo = null;
    }
    // la escena a medias no es importable: se renombra para que no parezca una completa
    if (dir != null && Files.isDirectory(dir)) {
      // escena-<stamp> becomes escena-<stamp>-fallida next to it.
      var rota = dir.resolveSibling(dir.getFileName() + "-fallida");
      try {
        Files.move(dir, rota);
        WelveZo.LOG.warn("la escena a medias quedo en {} (no sirve para importar)", rota);
      } catch (IOException | RuntimeException m) {
        WelveZo.LOG.warn("no se pudo renombrar la escena a medias {}; NO sirve para importar", dir, m);
      }
    }
    // la foto del mundo de la toma que fallo se mueve a la carpeta "fallidas"
    var foto = s.carpetaFoto;
    if (foto != null && Files.isDirectory(foto)) {
      try {
        // From .../x/y/<foto> the photo goes to .../x/fallidas/<foto>.
        var dest = foto.getParent().getParent().resolve("fallidas").resolve(foto.getFileName());
        Files.createDirectories(dest.getParent());
        Files.move(foto, dest);
        WelveZo.LOG.warn("la foto del mundo de la toma fallida quedo en {}", dest);
      } catch (IOException | RuntimeException m) {
        WelveZo.LOG.warn("no se pudo guardar la foto de la toma fallida; queda en {}", foto, m);
      }
    }
  }

  private void soltarTodo() {
    s.lod.clear();
    s.blockEntities.clear();
    for (var st : s.sections) for (var v : st.versions) v.mesh = null;
    s.sections.clear();
    for (var tr : s.entities.values()) tr.poses.limpiar();
    for (var tr : s.entidadesCerradas) tr.poses.limpiar();
    s.entities.clear();
    s.entidadesCerradas.clear();
    MallaBase.cerrar(s);
  }

  private void exportarEntidad(WorldRecorder.EntityTrack tr) {
    // sin movimiento o sin modelo base con huesos no hay nada que exportar
    if (tr.poses.cuadros() < 2 || tr.base == null || tr.base.totalBones() == 0) {
      WelveZo.LOG.info("entidad descartada: {} ({} cuadros, {} huesos)",
          tr.entity.getType(), tr.poses.cuadros(), tr.base == null ? 0 : tr.base.totalBones());
      tr.poses.limpiar();
      return;
    }

    var times = new float[tr.times.size()];
    for (int i = 0; i < times.length; i++) times[i] = tr.times.get(i);
    var root = tr.root.toArray(new float[0][]);
    // el giro de la raiz se desenrolla para que no salte al cruzar los 180 grados
    for (int i = 1; i < root.length; i++) {
      // Example: 170 then -170 gives 170 + wrapDegrees(-340) = 190, not a jump of 340.
      root[i][3] = root[i - 1][3] + Mth.wrapDegrees(root[i][3] - root[i - 1][3]);
    }

    ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(tr.entity.getType());
    // A counter suffix keeps files of the same type apart (zombie_1, zombie_2); it also advances
    // when an export fails.
    String name = ExportService.safeName(id.getPath()) + "_" + (++nombreN);
    var file = dir.resolve("entidades").resolve(name + ".glb");

    try {
      var r = ExportService.exportAnimatedTo(file, tr.base, tr.poses, times, root, texturas);

      var o = new JsonObject();
      o.addProperty("archivo", "entidades/" + name + ".glb");
      o.addProperty("tipo", id.toString());
      o.addProperty("aparece", times[0]);
      o.addProperty("desaparece", times[times.length - 1]);
      o.addProperty("huesos", r.bones());
      o.addProperty("es_jugador", tr.entity instanceof Player);
      o.addProperty("uuid", tr.entity.getUUID().toString());
      // NaN swingMin means no swing was recorded, so the range is written as 0.
      o.addProperty("limb_swing", Float.isNaN(tr.swingMin) ? 0f : (tr.swingMax - tr.swingMin));
      o.addProperty("limb_amount_max", tr.amountMax);
      o.addProperty("cuadros_montado", tr.cuadrosMontado);
      // Cuántos canales de hueso tienen animación para este mob
      o.addProperty("huesos_animados", r.canalesHueso());
      o.addProperty("rot_modelo_max", tr.rotModeloMax);
      o.addProperty("rot_pose_max", tr.rotPoseMax);
      ents.add(o);
    } catch (Exception e) {
      WelveZo.LOG.warn("no se pudo exportar {}", name, e);
    } finally {
      // con el GLB escrito las poses de este mob ya no hacen falta
      tr.poses.limpiar();
    }
  }
}
