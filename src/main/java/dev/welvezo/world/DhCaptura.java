package dev.welvezo.world;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.objects.DhApiResult;
import com.seibel.distanthorizons.core.pos.DhSectionPos;

import dev.welvezo.WelveZo;
import dev.welvezo.mapa.OpcionesGrabacion;
import dev.welvezo.mapa.SeccionDh;
import dev.welvezo.mapa.Seleccion;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.BiPredicate;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/**
 * Captura propia del terreno lejano de DH, sección por sección.
 *
 * Formato de cada vértice de los buffers: 16 bytes, little-endian, 4 vértices por cara:
 *   +0  short x relativo a la sección
 *   +2  short y (minY sumado aparte)
 *   +4  short z relativo a la sección
 *   +8..11 color en bytes R, G, B, A
 *   +13 byte índice de normal (Down, Up, North, South, West, East)
 *   +14 short casilla del material en el atlas
 */
public final class DhCaptura {
    private DhCaptura() {}

    /** Una sección ya copiada a memoria: buffers opacos y transparentes. */
    public record Seccion(long pos, int x0, int z0, byte detalle, int ancho,
                          List<byte[]> opacos, List<byte[]> transparentes,
                          /* chunks (x>>4, z>>4) que tocan alguna cara de esta sección */
                          long[] celdas) {}

    /** Chunks tocados por las caras de los buffers. Cada cara son 4 vértices:
     * promediamos sus 4 esquinas en X y Z y marcamos el chunk de ese punto. */
    private static long[] celdasDeCaras(int x0, int z0, List<byte[]> opacos, List<byte[]> transparentes) {
        var out = new HashSet<Long>();
        for (List<byte[]> lista : List.of(opacos, transparentes))
            for (byte[] b : lista) {
                ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
                // Integer division drops a trailing partial vertex: a 100-byte buffer gives 6
                // vertices, one whole face plus 2 that are ignored.
                int verts = b.length / BYTES_POR_VERTICE;
                // Only complete groups of four count; leftover vertices at the end add no chunk.
                for (int v = 0; v + 3 < verts; v += 4) {
                    float cx = 0, cz = 0;
                    for (int k = 0; k < 4; k++) {
                        int o = (v + k) * BYTES_POR_VERTICE;
                        cx += x0 + bb.getShort(o);
                        cz += z0 + bb.getShort(o + 4);
                    }
                    // Floor keeps negative centers in the right block: cx = -0.5 gives block -1
                    // and chunk -1, where a cast alone would give 0.
                    out.add(chunk((int) Math.floor(cx / 4), (int) Math.floor(cz / 4)));
                }
            }
        // The array has no duplicates and no particular order.
        long[] a = new long[out.size()];
        int i = 0;
        for (long c : out) a[i++] = c;
        return a;
    }

    /**
     * Every offset read in this class assumes this stride; it must match the layout in the class
     * comment.
     */
    private static final int BYTES_POR_VERTICE = 16;

    /** Normal por índice de dirección (Down, Up, North, South, West, East). */
    private static final float[][] NORMALES = {
        {0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0},
    };

    /** Tope de memoria para las secciones capturadas (-Dwelvezo.dh.limiteMb, por defecto 400).
     * Al pasarlo se descartan primero las más gruesas y las más lejanas hasta bajar al 90%. */
    private static final long LIMITE_BYTES = Long.getLong("welvezo.dh.limiteMb", 400) << 20;
    /**
     * Kept equal to the sum of pesar() over secciones: every put or remove adjusts it by the size
     * change.
     */
    private static final AtomicLong bytesUsados = new AtomicLong();
    /**
     * Volatile so uploads on other threads see arming without taking the lock.
     */
    private static volatile boolean armada = false;

    public static boolean armada() { return armada; }

    /**
     * One entry per DH section position; a new upload of the same position replaces the earlier
     * copy.
     */
    private static final Map<Long, Seccion> secciones = new ConcurrentHashMap<>();

    /** Lecturas concurrentes (alSubir) con escritura exclusiva (armar):
     * así el conteo no se mezcla con un reinicio. */
    private static final ReentrantReadWriteLock CUENTA = new ReentrantReadWriteLock();

    /** Llamado al subir cada sección de DH: copia sus buffers a memoria. */
    public static void alSubir(long pos, ArrayList<ByteBuffer> opacos,
                               ArrayList<ByteBuffer> transparentes) {
        // Before armar() nothing is copied.
        if (!armada) return;
        // con lo de DH apagado del todo no se copia nada
        if (OpcionesGrabacion.dhApagadoDelTodo()) return;
        try {
            // fuera de la zona elegida no se guarda
            var sel = Seleccion.actual();
            if (sel != null && !sel.cruzaArea(
                    DhSectionPos.getMinCornerBlockX(pos),
                    DhSectionPos.getMinCornerBlockZ(pos),
                    DhSectionPos.getBlockWidth(pos))) return;
            int sx0 = DhSectionPos.getMinCornerBlockX(pos);
            int sz0 = DhSectionPos.getMinCornerBlockZ(pos);
            // Copying and scanning happen before the lock, so only the map update and the counter
            // change wait on armar.
            List<byte[]> op = copiar(opacos), tr = copiar(transparentes);
            Seccion nueva = new Seccion(pos, sx0, sz0, DhSectionPos.getDetailLevel(pos),
                    DhSectionPos.getBlockWidth(pos), op, tr, celdasDeCaras(sx0, sz0, op, tr));
            // bajo el candado de lectura (muchas entran a la vez); armar toma el de escritura
            CUENTA.readLock().lock();
            try {
                // Put and counter change together under the read lock, so a reset in armar cannot
                // fall between them; subtracting the previous weight keeps a re-upload from
                // counting twice.
                Seccion previa = secciones.put(pos, nueva);
                bytesUsados.addAndGet(pesar(nueva) - pesar(previa));
            } finally { CUENTA.readLock().unlock(); }
            // Several uploads may pass this check at once; podar is synchronized and re-checks, so
            // only the first one prunes.
            if (bytesUsados.get() > LIMITE_BYTES) podar(); // fuera del candado
        } catch (Throwable t) {
            WelveZo.LOG.debug("DH: no se pudo copiar la seccion {}", pos, t);
        }
    }

    private static long pesar(Seccion s) {
        if (s == null) return 0;
        long n = 0;
        for (byte[] b : s.opacos()) n += b.length;
        for (byte[] b : s.transparentes()) n += b.length;
        return n;
    }

    /** Se pasó del tope: descarta las más gruesas y, a igual grosor,
     * las más lejanas del jugador, hasta bajar al 90%. */
    private static synchronized void podar() {
        // Another thread may already have pruned below the limit.
        if (bytesUsados.get() <= LIMITE_BYTES) return;
        var mc = Minecraft.getInstance();
        // Without a player, distance is measured from 0, 0.
        double px = mc.player != null ? mc.player.getX() : 0;
        double pz = mc.player != null ? mc.player.getZ() : 0;
        List<Seccion> orden = new ArrayList<>(secciones.values());
        // Widest first through the negated width, then farthest: a 128-wide section goes before
        // any 64-wide one whatever their distances.
        orden.sort(Comparator
            .comparingInt((Seccion sec) -> -sec.ancho())
            .thenComparingDouble(sec -> -Math.hypot(sec.x0() + sec.ancho() / 2.0 - px,
                                                    sec.z0() + sec.ancho() / 2.0 - pz)));
        int tiradas = 0;
        for (Seccion sec : orden) {
            // Stops at 90% of the limit to leave room before the next prune: with the default 400
            // MB (419,430,400 bytes) it stops at 377,487,360.
            if (bytesUsados.get() <= LIMITE_BYTES * 9 / 10) break;
            // Null if armar cleared the map meanwhile; only the weight of what was actually
            // removed is subtracted.
            Seccion fuera = secciones.remove(sec.pos());
            if (fuera != null) { bytesUsados.addAndGet(-pesar(fuera)); tiradas++; }
        }
        WelveZo.LOG.info("DH: tope de memoria alcanzado, se descartaron {} secciones gruesas o lejanas", tiradas);
    }

    /** Copia cada ByteBuffer a un array; si venía en big-endian, da vuelta los
     * shorts de cada vértice para que todo se lea en little-endian. */
    private static List<byte[]> copiar(ArrayList<ByteBuffer> bufs) {
        List<byte[]> out = new ArrayList<>();
        if (bufs == null) return out;
        for (ByteBuffer b : bufs) {
            if (b == null) continue;
            // The duplicate leaves the caller's position untouched; only the bytes from position
            // to limit are copied.
            ByteBuffer d = b.duplicate().order(b.order());
            byte[] bytes = new byte[d.remaining()];
            d.get(bytes);
            // Little-endian input is kept as is; big-endian is swapped so every later read can use
            // little-endian.
            if (b.order() == ByteOrder.BIG_ENDIAN) bytes = aLittleEndian(bytes);
            out.add(bytes);
        }
        return out;
    }

    private static byte[] aLittleEndian(byte[] v) {
        // Swaps in place on the fresh copy, whole 16-byte vertices only; trailing bytes stay as
        // they are.
        for (int i = 0; i + BYTES_POR_VERTICE <= v.length; i += BYTES_POR_VERTICE) {
            // los shorts de +0, +2, +4, +6 y +14; color y normal no se tocan
            for (int off : new int[] {0, 2, 4, 6, 14}) {
                byte t = v[i + off]; v[i + off] = v[i + off + 1]; v[i + off + 1] = t;
            }
        }
        return v;
    }

    /** Arma la captura y reinicia el caché de render de DH. */
    @SuppressWarnings("deprecation")
    public static boolean armar() { return armar(true); }

    /** @param limpiar true reinicia el caché de render de DH; false lo deja como está. */
    public static boolean armar(boolean limpiar) {
        // The write lock waits for uploads in progress, so none of them adds a weight after the
        // counter is set to zero.
        CUENTA.writeLock().lock();
        try { secciones.clear(); bytesUsados.set(0); } finally { CUENTA.writeLock().unlock(); }
        // The capture stays armed even if the cache reset below fails or throws; only the return
        // value reports that.
        armada = true;
        if (!limpiar) {
            WelveZo.LOG.info("DH: captura armada (sin reiniciar la cache)");
            return true;
        }
        try {
            DhApiResult<Boolean> r = DhApi.Delayed.renderProxy.clearRenderDataCache();
            WelveZo.LOG.info("DH: captura armada, cache de render reiniciada ({})", r.success ? "ok" : r.message);
            return r.success;
        } catch (Throwable t) {
            WelveZo.LOG.warn("DH: no se pudo reiniciar la cache de render", t);
            return false;
        }
    }

    /** Devuelve una copia de lo capturado y registra un resumen. */
    public static Map<Long, Seccion> desarmar() {
        // Index is log2(width/64), capped at 15: 64 → 0, 128 → 1, 256 → 2; widths under 128 all
        // count at 0.
        int[] todas = new int[16]; // por exponente de ancho/64
        long bytes = 0;
        for (Seccion sec : secciones.values()) {
            todas[Math.min(15, Integer.numberOfTrailingZeros(Math.max(1, sec.ancho() / 64)))]++;
            for (byte[] b : sec.opacos()) bytes += b.length;
            for (byte[] b : sec.transparentes()) bytes += b.length;
        }
        WelveZo.LOG.info("DH: {} secciones capturadas ({} MB); por ancho de columna (1,2,4,8... bloques): {}",
            secciones.size(), bytes >> 20, Arrays.toString(todas));
        // The returned map is separate from the live one; the capture itself stays armed and
        // filled.
        return new HashMap<>(secciones);
    }

    // ════════════════════════════════════════════════════════════════════════════
    // Los cuadrados de captura, con su columna. Se identifican por su esquina
    // mínima + ancho.
    // ════════════════════════════════════════════════════════════════════════════
    public static List<SeccionDh> areasConColumna() {
        List<SeccionDh> out = new ArrayList<>();
        for (Seccion sec : secciones.values()) {
            out.add(new SeccionDh(sec.x0(), sec.z0(), sec.ancho(), columna(sec), sec.celdas()));
        }
        return out;
    }

    /** La columna de una captura a partir de su tamaño: ancho/64, como mínimo 1. */
    public static int columna(Seccion s) {
        // 64 → 1, 256 → 4; any width under 128 gives 1.
        return Math.max(1, s.ancho() / 64);
    }

    /** Por celda de 64×64 bloques (x>>6, z>>6), la columna mínima de todas las
     * secciones cuyo cuadrado cae ahí. */
    public static Map<Long, Integer> cobertura(Collection<Seccion> secs) {
        Map<Long, Integer> m = new HashMap<>();
        for (Seccion s : secs) {
            int c = columna(s);
            // Cells run from x0>>6 up to, not including, (x0+ancho)>>6, with arithmetic shifts for
            // negatives: x0 = -128, width 128 marks cells -2 and -1. A section narrower than 64
            // inside one cell marks nothing.
            for (int x = s.x0() >> 6; x < (s.x0() + s.ancho()) >> 6; x++)
                for (int z = s.z0() >> 6; z < (s.z0() + s.ancho()) >> 6; z++)
                    m.merge(((long) x << 32) ^ (z & 0xffffffffL), c, Math::min);
        }
        return m;
    }

    /** Columna máxima (-Dwelvezo.dh.columnaTextura, por defecto 4) con la que una cara
     * se parte con textura; por encima queda en color liso. */
    private static final int MAX_COLUMNA_TEXTURA =
        Integer.getInteger("welvezo.dh.columnaTextura", 4);

    /**
     * Traduce las caras de una sección a vértices relativos a {@code origen}
     * (x,y,z,u,v,nx,ny,nz,color). Se recortan a la selección y se descartan las tapadas
     * por una captura más fina o por el mundo real. Las que se pueden texturar van a
     * {@code conTextura}; el resto, en color liso, a {@code out}.
     */
    public static void traducir(Seccion s, boolean transparentes, int minY,
            BlockPos origen,
            BiPredicate<Integer, Integer> real,
            Map<Long, Integer> cobertura,
            List<float[]> out, List<float[]> conTextura, DhTexturas.Atlas atlas,
            boolean permitirTextura) {
        int propia = columna(s);
        Seleccion zona = Seleccion.actual();
        // With the default limit of 4, a 256-wide section (column 4) can be textured and a
        // 512-wide one (column 8) cannot.
        boolean texturar = permitirTextura && atlas != null && conTextura != null
            && propia <= MAX_COLUMNA_TEXTURA;
        for (byte[] b : (transparentes ? s.transparentes() : s.opacos())) {
            ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
            int verts = b.length / BYTES_POR_VERTICE;
            // Reused per face, but each slot gets a new array before use, so faces already added
            // to the output are never changed later.
            float[][] quad = new float[4][];     // x,y,z,u,v,nx,ny,nz,color
            float[][] mundo = new float[4][];    // x,y,z
            for (int v = 0; v + 3 < verts; v += 4) {
                float cx = 0, cz = 0;
                // Normal, material and color end up taken from the last of the four vertices.
                int ni = 1, casilla = 0; float[] n = NORMALES[1]; float colorBits = 0;
                for (int k = 0; k < 4; k++) {
                    int o = (v + k) * BYTES_POR_VERTICE;
                    float x = s.x0() + bb.getShort(o);
                    float y = minY + bb.getShort(o + 2);
                    float z = s.z0() + bb.getShort(o + 4);
                    // color RGBA de la cara
                    int r = b[o + 8] & 0xFF, g = b[o + 9] & 0xFF, bl = b[o + 10] & 0xFF, a = b[o + 11] & 0xFF;
                    ni = b[o + 13] & 0xFF;
                    casilla = bb.getShort(o + 14) & 0xFFFF;
                    // An index above 5 falls back to Up for the normal; the raw index still goes
                    // to partirConTextura.
                    n = ni < NORMALES.length ? NORMALES[ni] : NORMALES[1];
                    // color empaquetado como 0xAARRGGBB en los bits de un float
                    colorBits = Float.intBitsToFloat(a << 24 | r << 16 | g << 8 | bl);
                    mundo[k] = new float[] { x, y, z };
                    quad[k] = new float[] { x - origen.getX(), y - origen.getY(),
                        z - origen.getZ(), 0, 0, n[0], n[1], n[2], colorBits };
                    cx += x; cz += z;
                }
                cx /= 4; cz /= 4;
                int icx = (int) Math.floor(cx), icz = (int) Math.floor(cz);
                // fuera de la selección se descarta; si la cara cruza el borde se
                // recortan sus vértices a ella
                if (zona != null) {
                    // A face is kept or dropped by its center alone; only kept faces are clamped
                    // to the selection.
                    if (!zona.tieneBloque(icx, icz)) continue;
                    // The chunk maximum is inclusive, so +1 gives the outer edge: chunks 0 to 1
                    // span blocks 0 to 32.
                    float zx0 = zona.chunkMinX * 16, zx1 = (zona.chunkMaxX + 1) * 16;
                    float zz0 = zona.chunkMinZ * 16, zz1 = (zona.chunkMaxZ + 1) * 16;
                    for (int k = 0; k < 4; k++) {
                        mundo[k][0] = Math.max(zx0, Math.min(zx1, mundo[k][0]));
                        mundo[k][2] = Math.max(zz0, Math.min(zz1, mundo[k][2]));
                        quad[k][0] = mundo[k][0] - origen.getX();
                        quad[k][2] = mundo[k][2] - origen.getZ();
                    }
                }
                // tapada por una captura de columna más fina en su celda
                Integer fina = cobertura.get(((long) (icx >> 6) << 32) ^ ((icz >> 6) & 0xffffffffL));
                // Only a strictly finer column hides a face; the section's own cells and those of
                // equal columns never do.
                if (fina != null && fina < propia) continue;
                // tapada por el mundo real
                if (tocaBloquesReales(mundo, real)) continue;
                // textura: la cara se parte en cuadrados de un bloque sobre su plano y cada
                // uno se dibuja con su pedazo del atlas. Si no se puede (cara muy grande o
                // degenerada), queda en color liso.
                if (!texturar || casilla == 0 || !partirConTextura(
                        mundo, ni, n, casilla, colorBits, origen, atlas, conTextura)) {
                    for (float[] q : quad) out.add(q);
                }
            }
        }
    }

    /** Parte una cara en cuadrados de un bloque sobre su plano y los emite con la
     * porción de la textura de su casilla en el atlas.
     * @return false si la cara es degenerada o demasiado grande. */
    private static boolean partirConTextura(float[][] mundo, int ni, float[] n, int casilla,
            float colorBits, BlockPos origen, DhTexturas.Atlas atlas,
            List<float[]> out) {
        // Plane axes: West/East (4, 5) lie in Z–Y, Down/Up (0, 1) in X–Z, the rest in X–Y; the
        // fixed axis is the remaining one, since 0 + 1 + 2 = 3.
        int ejeU = (ni == 4 || ni == 5) ? 2 : 0;
        int ejeV = (ni == 0 || ni == 1) ? 2 : 1;
        int ejeFijo = 3 - ejeU - ejeV;
        float u0 = Float.MAX_VALUE, u1 = -Float.MAX_VALUE, v0 = Float.MAX_VALUE, v1 = -Float.MAX_VALUE;
        for (float[] m : mundo) {
            u0 = Math.min(u0, m[ejeU]); u1 = Math.max(u1, m[ejeU]);
            v0 = Math.min(v0, m[ejeV]); v1 = Math.max(v1, m[ejeV]);
        }
        // Read from the first corner alone; the face is taken as flat along that axis.
        float fijo = mundo[0][ejeFijo];
        // cara degenerada: queda en color liso
        if (u1 - u0 < 0.001f || v1 - v0 < 0.001f) return false;
        // Above 1024 square blocks; a 32×32 face is the largest square one that still gets a
        // texture.
        if ((u1 - u0) * (v1 - v0) > 1024) return false; // cara demasiado grande: color liso
        float escalaU = (float) DhTexturas.CASILLA / atlas.ancho(), escalaV = (float) DhTexturas.CASILLA / atlas.alto();
        // Tiles run row by row, POR_FILA per row: casilla = row × POR_FILA + column.
        float baseU = (casilla % DhTexturas.POR_FILA) * escalaU, baseV = (casilla / DhTexturas.POR_FILA) * escalaV;
        // The 0.001 margin keeps an edge like 3.0005 from adding an almost empty strip.
        for (float su = (float) Math.floor(u0); su < u1 - 0.001f; su += 1) {
            for (float sv = (float) Math.floor(v0); sv < v1 - 0.001f; sv += 1) {
                // Edge pieces are clipped to the face: u from 0.5 to 2 gives pieces [0.5, 1] and
                // [1, 2].
                float a0 = Math.max(su, u0), a1 = Math.min(su + 1, u1);
                float b0 = Math.max(sv, v0), b1 = Math.min(sv + 1, v1);
                float[][] esquinas = { {a0, b0}, {a1, b0}, {a1, b1}, {a0, b1} };
                for (float[] e : esquinas) {
                    float[] p = new float[3];
                    p[ejeU] = e[0]; p[ejeV] = e[1]; p[ejeFijo] = fijo;
                    // UV a partir de la posición local del punto dentro de su bloque
                    float locU = e[0] - su, locV = e[1] - sv;
                    float lx = ejeU == 0 ? locU : (ejeV == 0 ? locV : 0);
                    float ly = ejeU == 1 ? locU : (ejeV == 1 ? locV : 0);
                    float lz = ejeU == 2 ? locU : (ejeV == 2 ? locV : 0);
                    float[] uv = DhTexturas.caraUv(ni, lx, ly, lz);
                    out.add(new float[] { p[0] - origen.getX(), p[1] - origen.getY(), p[2] - origen.getZ(),
                        baseU + uv[0] * escalaU, baseV + uv[1] * escalaV, n[0], n[1], n[2], colorBits });
                }
            }
        }
        return true;
    }

    /** ¿La cara cae sobre chunks que ya cubre el mundo real? Basta un chunk real bajo
     * la cara; si la cara está justo sobre el borde entre dos chunks, tienen que ser
     * reales los dos. */
    private static boolean tocaBloquesReales(float[][] mundo,
            BiPredicate<Integer, Integer> real) {
        float mnx = Float.MAX_VALUE, mxx = -Float.MAX_VALUE, mnz = Float.MAX_VALUE, mxz = -Float.MAX_VALUE;
        for (float[] m : mundo) {
            mnx = Math.min(mnx, m[0]); mxx = Math.max(mxx, m[0]);
            mnz = Math.min(mnz, m[2]); mxz = Math.max(mxz, m[2]);
        }
        // The ±0.01 pulls the edges inward so a face ending on a chunk boundary does not reach the
        // next chunk: x from 0 to 16 gives chunks 0 to 0, and a face flat at x = 16 gives 1 and 0.
        int cx0 = ((int) Math.floor(mnx + 0.01f)) >> 4, cx1 = ((int) Math.floor(mxx - 0.01f)) >> 4;
        int cz0 = ((int) Math.floor(mnz + 0.01f)) >> 4, cz1 = ((int) Math.floor(mxz - 0.01f)) >> 4;
        boolean bordeX = cx1 < cx0, bordeZ = cz1 < cz0; // cara plana sobre el borde entre dos chunks

        // Swapped so the loop covers both chunks of the boundary.
        if (bordeX) { int t = cx0; cx0 = cx1; cx1 = t; }
        if (bordeZ) { int t = cz0; cz0 = cz1; cz1 = t; }
        for (int cx = cx0; cx <= cx1; cx++)
            for (int cz = cz0; cz <= cz1; cz++) {
                // Tested at the chunk center: chunk -1 tests block -8.
                if (!real.test((cx << 4) + 8, (cz << 4) + 8)) continue; // hueco: hay que dibujar
                boolean huecoEnOtroLado =
                    (bordeX && !real.test(((cx == cx0 ? cx1 : cx0) << 4) + 8, (cz << 4) + 8))
                 || (bordeZ && !real.test((cx << 4) + 8, ((cz == cz0 ? cz1 : cz0) << 4) + 8));
                if (!huecoEnOtroLado) return true; // cubierta por el mundo real
            }
        // No real chunk under the face: it is drawn.
        return false;
    }

    /** Clave del chunk (x>>4, z>>4) que contiene el bloque (x, z). */
    public static long chunk(int x, int z) {
        // The shift is arithmetic, so block -1 is chunk -1; z is masked so a negative value does
        // not overwrite the x half: chunk(-1, -1) is all ones.
        return ((long) (x >> 4) << 32) ^ ((z >> 4) & 0xffffffffL);
    }

}
