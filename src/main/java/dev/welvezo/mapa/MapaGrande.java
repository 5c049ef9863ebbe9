package dev.welvezo.mapa;

import com.mojang.blaze3d.platform.NativeImage;

import dev.welvezo.WelveZo;
import dev.welvezo.world.WorldCapture;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

/** Mapa acumulativo del mundo: cada chunk que carga el cliente se pinta en la textura de 256x256 de su region.
 *
 * <p>Escala: un pixel son 2 bloques y una region 512 bloques, asi una region entera es una textura de 256x256.</p>
 *
 * <p>Disco: una textura por region, {@code .minecraft/welvezo-mapa/<mundo>/<dimension>/r.X.Z.png}.
 * Las regiones sucias se guardan cada 60 s y al cerrar (descargar nivel, cambio de mundo o dimension).</p>
 *
 * <p>Memoria: como mucho {@link #MAX_EN_MEMORIA} regiones a la vez; al pasarlo se descarta la menos
 * usada, guardandola antes si estaba sucia.</p> */
@EventBusSubscriber(modid = "welvezo2", value = Dist.CLIENT)
public final class MapaGrande {

    public static final int LADO_REGION = 512; // bloques que cubre una region (32 chunks)
    public static final int BLOQUES_POR_PIXEL = 2; // bloques por lado de cada pixel
    public static final int PIXELES = LADO_REGION / BLOQUES_POR_PIXEL; // 256: lado de la textura de una region

    /** Tiempo maximo de pintado por tick. */
    private static final long NS_POR_TICK = Long.getLong("welvezo.mapaGrande.msPorTick", 2) * 1_000_000L;
    /** Techo de regiones en memoria a la vez: al pasarlo se descarta la menos usada. */
    private static final int MAX_EN_MEMORIA = Integer.getInteger("welvezo.mapaGrande.maxRegiones", 300);
    private static final long GUARDAR_CADA_MS = 60_000;

    /**
     * Una region del mapa: su textura dinamica de 256x256 y la id con la que esta registrada.
     */
    public static final class Region {
        public final int rx, rz;
        final DynamicTexture tex;
        public final ResourceLocation id;
        boolean sucia;   // dibujada en memoria y aun no escrita a disco
        boolean sinSubir;// cambiada desde la ultima subida a GPU

        Region(int rx, int rz, NativeImage img) {
            this.rx = rx;
            this.rz = rz;
            this.tex = new DynamicTexture(img);
            // liberar releases this id, so it must be the one the texture manager returned.
            this.id = Minecraft.getInstance().getTextureManager().register("welvezo_mapa_grande", tex);
        }

        /** Sube a la GPU si cambio; si no, no hace nada. */
        public void subir() {
            if (sinSubir) {
                tex.upload();
                sinSubir = false;
            }
        }

        void liberar() {
            Minecraft.getInstance().getTextureManager().release(id);
            tex.close();
        }
    }

    // las regiones en memoria, LRU por orden de acceso.
    private static final LinkedHashMap<Long, Region> regiones = new LinkedHashMap<>(64, 0.75f, true);
    /** Regiones ya escritas a disco de ESTE mundo (sin abrir los archivos para responder eso). */
    private static final Set<Long> enDisco = new HashSet<>();
    /** Regiones pintadas en ESTA partida. */
    private static final Set<Long> deEstaPartida = new HashSet<>();

    /** Los chunks se pintan en el orden en que cargan. */
    private static final ArrayDeque<Long> cola = new ArrayDeque<>();
    private static final Set<Long> encolados = new HashSet<>();

    private static String clave; // {@code <mundo>/<dimension>} del mapa abierto
    private static Path carpeta;
    private static long ultimoGuardado;

    private static long chunksPintados;
    private static long nsPintando;

    private MapaGrande() {
    }

    private static long k(int rx, int rz) {
        // Packs rx into the high 32 bits and rz into the low 32. The mask stops a negative rz from
        // sign-extending over rx; for example rx=-1, rz=2 gives 0xFFFFFFFF00000002. The same key
        // packs chunk coordinates in cola, which are decoded with c >> 32 and (int) c.
        return ((long) rx << 32) ^ (rz & 0xffffffffL);
    }

    // Al cargar un chunk del nivel del cliente se encola para pintarlo.
    @SubscribeEvent
    public static void alCargarChunk(ChunkEvent.Load e) {
        Minecraft mc = Minecraft.getInstance();
        // Only chunks of the level the client is showing are queued; server-side and other levels
        // are ignored.
        if (!e.getLevel().isClientSide() || e.getLevel() != mc.level) return;
        if (!(e.getChunk() instanceof LevelChunk ch)) return;
        long c = k(ch.getPos().x, ch.getPos().z);
        // encolados keeps a pending chunk from being queued twice. A chunk that loads again after
        // being painted is queued again.
        if (encolados.add(c)) cola.add(c);
    }

    @SubscribeEvent
    public static void alDescargarNivel(LevelEvent.Unload e) {
        if (e.getLevel().isClientSide()) cerrar("se descarga el nivel");
    }

    @SubscribeEvent
    public static void alTick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // Runs every tick and returns early while the world is unchanged. It must run before
        // painting so that carpeta matches the current level.
        asegurarMundo(mc);

        long t0 = System.nanoTime();
        int hechos = 0;
        // The time budget is checked before each chunk, so only the last chunk of a tick can run
        // past it.
        while (!cola.isEmpty() && System.nanoTime() - t0 < NS_POR_TICK) {
            long c = cola.poll();
            // Cleared as soon as the chunk is taken from the queue, so if it reloads later it can
            // be queued again.
            encolados.remove(c);
            if (pintarChunk(mc.level, (int) (c >> 32), (int) c)) hechos++;
        }
        if (hechos > 0) {
            chunksPintados += hechos;
            // Time is only added on ticks that painted something, and it includes chunks that
            // failed in the same tick.
            nsPintando += System.nanoTime() - t0;
        }

        if (Util.getMillis() - ultimoGuardado > GUARDAR_CADA_MS) {
            ultimoGuardado = Util.getMillis();
            guardarSucias();
        }
    }

    /** Abre la carpeta del mundo/dimension actual; al cambiar, cierra y libera el mapa anterior. */
    private static void asegurarMundo(Minecraft mc) {
        String dim = mc.level.dimension().location().toString();
        String mundo;
        if (mc.getSingleplayerServer() != null) {
            mundo = mc.getSingleplayerServer().getWorldPath(LevelResource.ROOT).normalize().getFileName().toString();
        } else if (mc.getCurrentServer() != null) {
            mundo = "servidor_" + mc.getCurrentServer().ip;
        } else {
            mundo = "desconocido";
        }
        String nueva = limpio(mundo) + "/" + limpio(dim); // mundo, barra y luego dimension
        if (nueva.equals(clave)) return;

        // The old map is saved and freed before clave and carpeta change, because guardar writes
        // into carpeta.
        cerrar("cambio de mundo o dimension");
        clave = nueva;
        carpeta = mc.gameDirectory.toPath().resolve("welvezo-mapa").resolve(limpio(mundo)).resolve(limpio(dim));
        try {
            Files.createDirectories(carpeta);
            try (Stream<Path> archivos = Files.list(carpeta)) {
                archivos.forEach(p -> {
                    String n = p.getFileName().toString(); // r.X.Z.png
                    // For example "r.-3.5.png" splits into r, -3, 5, png. Other names are ignored,
                    // and non-numeric parts are skipped.
                    String[] parte = n.split("\\.");
                    if (parte.length == 4 && parte[0].equals("r") && parte[3].equals("png")) {
                        try {
                            enDisco.add(k(Integer.parseInt(parte[1]), Integer.parseInt(parte[2])));
                        } catch (NumberFormatException ignorar) {
                        }
                    }
                });
            }
        } catch (IOException ex) {
            WelveZo.LOG.warn("mapa grande: no se pudo leer {}", carpeta, ex);
        }
        // Resets the timer, so the first periodic save comes 60 s after opening.
        ultimoGuardado = Util.getMillis();
        WelveZo.LOG.info("mapa grande: {} ({} regiones en disco)", carpeta, enDisco.size());
    }

    /** Sustituye por {@code _} todo lo que no sea letra, digito, punto, guion o guion bajo. */
    private static String limpio(String s) {
        return s.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /** Desmonta el mundo actual: guarda sucias, libera memoria y estado. */
    private static void cerrar(String por) {
        // With nothing open this is a no-op, so repeated unloads do nothing.
        if (clave == null) return;
        int guardadas = guardarSucias();
        // GPU textures are released before the map is cleared; otherwise their registrations would
        // stay behind.
        for (Region r : regiones.values()) r.liberar();
        WelveZo.LOG.info("mapa grande: {}: {} regiones guardadas; {} chunks pintados en {} ms ({} us cada uno)",
                por, guardadas, chunksPintados, nsPintando / 1_000_000,
                chunksPintados == 0 ? 0 : (nsPintando / 1000) / chunksPintados);
        regiones.clear();
        enDisco.clear();
        deEstaPartida.clear();
        cola.clear();
        encolados.clear();
        chunksPintados = 0;
        nsPintando = 0;
        clave = null;
        carpeta = null;
    }

    private static int guardarSucias() {
        int n = 0;
        // Clean regions are not written. A failed save leaves the region dirty, so the next period
        // tries again.
        for (Region r : regiones.values()) if (r.sucia && guardar(r)) n++;
        return n;
    }

    /** PNG de la region a disco. Si falla (E/S, o la imagen o la carpeta ya no estan) se avisa y devuelve false. */
    private static boolean guardar(Region r) {
        try {
            // The NullPointerException covers getPixels returning null after the texture was
            // closed, and carpeta being null.
            r.tex.getPixels().writeToFile(carpeta.resolve("r." + r.rx + "." + r.rz + ".png"));
            r.sucia = false;
            enDisco.add(k(r.rx, r.rz));
            return true;
        } catch (IOException | NullPointerException ex) {
            WelveZo.LOG.warn("mapa grande: no se pudo guardar la region {} {}", r.rx, r.rz, ex);
            return false;
        }
    }

    /** Obtiene la region del cache, o de su PNG si existe. Si falta y {@code crear}, crea una vacia. */
    private static Region region(int rx, int rz, boolean crear) {
        long key = k(rx, rz);
        Region r = regiones.get(key);
        if (r != null) return r;

        NativeImage img = null;
        // Only regions listed in enDisco are read, so missing files never cost a filesystem probe.
        if (enDisco.contains(key)) {
            try (InputStream in = Files.newInputStream(carpeta.resolve("r." + rx + "." + rz + ".png"))) {
                img = NativeImage.read(in);
                // A PNG of the wrong size is dropped, and the blank image that replaces it
                // overwrites the file on the next save.
                if (img.getWidth() != PIXELES || img.getHeight() != PIXELES) {
                    img.close(); // tamaño distinto: se empieza de cero.
                    img = null;
                }
            } catch (IOException ex) {
                WelveZo.LOG.warn("mapa grande: no se pudo leer la region {} {}", rx, rz, ex);
            }
        }
        if (img == null) {
            // With crear false, a region missing from both memory and disk returns null without
            // allocating or evicting.
            if (!crear) return null;
            img = new NativeImage(PIXELES, PIXELES, true); // transparente: los chunks sin pintar no tapan nada
        }
        // Eviction runs before the put, so the map never holds more than MAX_EN_MEMORIA regions.
        if (regiones.size() >= MAX_EN_MEMORIA) {
            // sale la menos usada (LRU): a disco si estaba sucia.
            Iterator<Map.Entry<Long, Region>> it = regiones.entrySet().iterator();
            Region vieja = it.next().getValue();
            if (vieja.sucia) guardar(vieja);
            vieja.liberar();
            it.remove();
        }
        r = new Region(rx, rz, img);
        regiones.put(key, r);
        return r;
    }

    /** Pinta un chunk al mapa.
     * @return si se pinto (el chunk estaba cargado y la textura viva). */
    private static boolean pintarChunk(Level level, int cx, int cz) {
        if (WorldCapture.chunkReal(level, cx, cz) == null) return false;
        // Chunk to block is cx*16. floorDiv sends negative blocks to the right region, e.g. block
        // -16 to region -1.
        int bx0 = cx << 4, bz0 = cz << 4;
        int rx = Math.floorDiv(bx0, LADO_REGION), rz = Math.floorDiv(bz0, LADO_REGION);
        Region r = region(rx, rz, true);
        NativeImage img = r.tex.getPixels();
        if (img == null) return false; // textura ya liberada

        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos p2 = new BlockPos.MutableBlockPos();
        int[] altura = new int[1];

        // alturas de la fila de pixeles al norte, para sombrear la primera fila; NaN si ese chunk no esta cargado.
        // Como en pixel(): el bloque de arriba, uno por debajo de la altura del heightmap.
        // 8 columnas de pixeles por chunk
        final int lado = 16 / BLOQUES_POR_PIXEL;
        double[] previa = new double[lado];
        for (int ix = 0; ix < lado; ix++) {
            int x = bx0 + ix * BLOQUES_POR_PIXEL;
            // The sample two blocks north of the chunk falls in chunk cz-1; floorDiv keeps that
            // right for negative z.
            int zAtras = bz0 - BLOQUES_POR_PIXEL;
            previa[ix] = level.hasChunk(cx, Math.floorDiv(zAtras, 16))
                    ? level.getHeight(Heightmap.Types.WORLD_SURFACE, x, zAtras) - 1
                    : Double.NaN;
        }

        // posicion del chunk dentro de la textura de la region
        int px0 = Math.floorMod(bx0, LADO_REGION) / BLOQUES_POR_PIXEL;
        int pz0 = Math.floorMod(bz0, LADO_REGION) / BLOQUES_POR_PIXEL;
        for (int iz = 0; iz < lado; iz++) {
            for (int ix = 0; ix < lado; ix++) {
                int x = bx0 + ix * BLOQUES_POR_PIXEL;
                int z = bz0 + iz * BLOQUES_POR_PIXEL;
                // Parity uses texture pixel coordinates, so the checkerboard continues across
                // chunk borders.
                boolean damero = (((px0 + ix) + (pz0 + iz)) & 1) == 0;
                int color = pixel(level, x, z, previa[ix], damero, BLOQUES_POR_PIXEL, p, p2, altura);
                // Rows go south as iz grows, so this pixel's height is the northern neighbour for
                // the next row in the same column.
                previa[ix] = altura[0];
                img.setPixelRGBA(px0 + ix, pz0 + iz, color);
            }
        }
        // There are two flags because they are cleared at different times: sucia by the periodic
        // save, sinSubir by the upload in visibles.
        r.sucia = true;
        r.sinSubir = true;
        deEstaPartida.add(k(rx, rz));
        return true;
    }

    /** Color de un pixel del mapa. {@code previa} es la altura del pixel de atras contra el que se sombrea,
     *  o NaN si no se conoce. {@code altura[0]} devuelve la altura del pixel, que pasa a ser la siguiente previa. */
    static int pixel(Level level, int x, int z, double previa, boolean damero, int bloquesPorPixel,
                     BlockPos.MutableBlockPos p, BlockPos.MutableBlockPos p2, int[] altura) {
        // Baja desde la superficie hasta el primer bloque con color de mapa; si es fluido, mide su hondura.
        int minY = level.getMinBuildHeight();
        // Starts one above the surface because the loop decrements before reading. The loop stops
        // at minY even if nothing there has a colour.
        int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) + 1;
        BlockState st;
        do {
            p.set(x, --y, z);
            st = level.getBlockState(p);
        } while (st.getMapColor(level, p) == MapColor.NONE && y > minY);
        altura[0] = y;

        int hondura = 0;
        // Depth is only measured when a coloured block was found above minY.
        if (y > minY && !st.getFluidState().isEmpty()) {
            int yy = y - 1;
            BlockState abajo;
            do {
                p2.set(x, yy--, z);
                abajo = level.getBlockState(p2);
                hondura++;
            } while (yy > minY && !abajo.getFluidState().isEmpty());
        }

        MapColor color = st.getMapColor(level, p);
        if (color == MapColor.NONE) return 0; // nada con color hasta el fondo: pixel transparente

        MapColor.Brightness brillo;
        if (color == MapColor.WATER) {
            // el agua se sombrea por hondura
            double d = hondura * 0.1 + (damero ? 0.2 : 0);
            brillo = d < 0.5 ? MapColor.Brightness.HIGH : d > 0.9 ? MapColor.Brightness.LOW : MapColor.Brightness.NORMAL;
        } else {
            // el resto, por la diferencia de altura con el pixel de atras
            double ant = Double.isNaN(previa) ? y : previa;
            // With 2 blocks per pixel, a rise of 1 gives 4/6≈0.67. Adding ±0.2 gives 0.87 (HIGH)
            // on checker pixels and 0.47 (NORMAL) on the others; flat ground gives ±0.2, which is
            // always NORMAL.
            double d = (y - ant) * 4.0 / (bloquesPorPixel + 4) + ((damero ? 1 : 0) - 0.5) * 0.4;
            brillo = d > 0.6 ? MapColor.Brightness.HIGH : d < -0.6 ? MapColor.Brightness.LOW : MapColor.Brightness.NORMAL;
        }

        return color.calculateRGBColor(brillo);
    }

    /** Regiones con algo que dibujar en el rectangulo dado (bloques), ya subidas a GPU.
     * @param maxLecturas cuantas regiones de disco se leen esta vez: el resto se salta.*/
    public static List<Region> visibles(int x0, int z0, int x1, int z1, int maxLecturas) {
        List<Region> out = new ArrayList<>();
        if (clave == null) return out;
        int rx0 = Math.floorDiv(x0, LADO_REGION), rz0 = Math.floorDiv(z0, LADO_REGION);
        int rx1 = Math.floorDiv(x1, LADO_REGION), rz1 = Math.floorDiv(z1, LADO_REGION);
        // Si el rectangulo cubre mucho mas que el techo de memoria, solo se dibuja lo que ya esta en memoria.
        if ((long) (rx1 - rx0 + 1) * (rz1 - rz0 + 1) > 4L * MAX_EN_MEMORIA) {
            for (Region r : new ArrayList<>(regiones.values())) {
                if (r.rx >= rx0 && r.rx <= rx1 && r.rz >= rz0 && r.rz <= rz1) {
                    r.subir();
                    out.add(r);
                }
            }
            return out;
        }
        for (int rx = rx0; rx <= rx1; rx++) for (int rz = rz0; rz <= rz1; rz++) {
            long key = k(rx, rz);
            // This get() counts as use, so visible regions move to the end and are evicted last.
            Region r = regiones.get(key);
            // con la memoria llena de regiones de la lista, leer otra sacaria una ya puesta en ella
            if (r == null && enDisco.contains(key) && maxLecturas > 0 && out.size() < MAX_EN_MEMORIA) {
                maxLecturas--;
                // crear is false here, so regions with no file are never created just for viewing.
                r = region(rx, rz, false); // lee y cachea
            }
            if (r != null) {
                r.subir();
                out.add(r);
            }
        }
        return out;
    }

    /** Rectangulo en bloques ({@code [x0, z0, x1, z1]}) de las regiones pintadas en esta partida,
     *  o {@code null} si todavia no hubo ninguna. */
    public static int[] limitesDeEstaPartida() {
        if (deEstaPartida.isEmpty()) return null;
        int[] l = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (long key : deEstaPartida) {
            // (int) key keeps the low 32 bits, which restores rz with its sign.
            int rx = (int) (key >> 32), rz = (int) key;
            l[0] = Math.min(l[0], rx * LADO_REGION);
            l[1] = Math.min(l[1], rz * LADO_REGION);
            // The upper edge is exclusive: region 0 covers blocks 0 up to 512.
            l[2] = Math.max(l[2], (rx + 1) * LADO_REGION);
            l[3] = Math.max(l[3], (rz + 1) * LADO_REGION);
        }
        return l;
    }

    public static String estado() {
        return regiones.size() + " regiones en memoria, " + enDisco.size() + " en disco, "
                + deEstaPartida.size() + " de esta partida, " + cola.size() + " chunks en cola, "
                + chunksPintados + " pintados"
                + (chunksPintados == 0 ? "" : " (" + (nsPintando / 1000) / chunksPintados + " us cada uno)");
    }

    /** Guarda a disco AHORA las regiones sucias; devuelve cuantas se guardaron. */
    public static int guardarAhora() {
        return guardarSucias();
    }

    /** Copia de las regiones en memoria. */
    static Map<Long, Region> enMemoria() {
        // A HashMap copy: it loses the LRU order, and building it does not count as access.
        return new HashMap<>(regiones);
    }
}
