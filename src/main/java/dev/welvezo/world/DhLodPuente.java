package dev.welvezo.world;

import com.seibel.distanthorizons.api.DhApi;

import dev.welvezo.WelveZo;
import dev.welvezo.mapa.OpcionesGrabacion;
import dev.welvezo.mapa.SeccionDh;
import dev.welvezo.mapa.Seleccion;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

/**
 * Puente entre {@link WorldRecorder} y la captura propia de DH
 * ({@code DhCaptura}/{@code DhTexturas}).
 */
final class DhLodPuente {
    private DhLodPuente() {}

    static List<SeccionDh> areasDh() {
        return DhCaptura.areasConColumna();
    }

    /** Si la captura ya está armada. */
    static boolean yaArmada() {
        return DhCaptura.armada();
    }

    /** Arma y reinicia el caché de DH. */
    static boolean armar() {
        return DhCaptura.armar();
    }

    /** Al entrar al mundo se arma sin reiniciar el caché. */
    static boolean armarAlEntrar() {
        return DhCaptura.armar(false);
    }

    /** Distancia al plano de corte cercano de DH, en bloques (-1 si no se pudo leer). */
    static int planoCercano(float partial) {
        try {
            // Any error from DH gives -1 instead of propagating.
            return Math.round(DhApi.Delayed.renderProxy.getNearClipPlaneDistanceInBlocks(partial));
        } catch (Throwable t) {
            return -1;
        }
    }

    /** Vuelca las secciones capturadas como tiles LOD de la sesión (texturados si hay
     * atlas, si no color puro). Devuelve cuántos tiles generó. */
    static int volcar(WorldRecorder.Session s, int minY, BlockPos jugador) {
        // copia de lo capturado
        Map<Long, DhCaptura.Seccion> cap = DhCaptura.desarmar();
        // solo los niveles elegidos
        int antes = cap.size();
        // The level is the column, width/64: 64 → 1, 256 → 4.
        cap.values().removeIf(sec ->
            !OpcionesGrabacion.dhIncluye(sec.ancho() / 64));
        if (cap.size() != antes)
            WelveZo.LOG.info("DH: {} de {} secciones quedan con los niveles elegidos",
                cap.size(), antes);
        int n = 0;
        // Each tile takes the next key, starting at Long.MIN_VALUE.
        long k = Long.MIN_VALUE;
        // columna más fina por celda, para descartar caras tapadas
        var cob = DhCaptura.cobertura(cap.values());
        // chunks con terreno real grabado
        Set<Long> reales = new HashSet<>();
        // SectionPos x and z are chunk coordinates, packed like DhCaptura.chunk().
        for (SectionPos sp : s.bySection.keySet()) reales.add(((long) sp.x() << 32) ^ (sp.z() & 0xffffffffL));
        // atlas de texturas de DH, si lo hay
        DhTexturas.Atlas atlas = DhTexturas.png();
        s.atlasDh = atlas != null ? atlas.png() : null;
        for (DhCaptura.Seccion sec : cap.values()) {
            // Distance from the player to the nearest point of the square, 0 inside: player at x =
            // 100 and a section from 0 to 64 give dx = 36.
            double dx = Math.max(0, Math.max(sec.x0() - jugador.getX(), jugador.getX() - (sec.x0() + sec.ancho())));
            double dz = Math.max(0, Math.max(sec.z0() - jugador.getZ(), jugador.getZ() - (sec.z0() + sec.ancho())));
            if (Math.hypot(dx, dz) > WorldRecorder.HORIZONTE_DH) continue;
            // descartar lo que cae afuera de la zona elegida
            Seleccion sel = Seleccion.actual();
            // Checked again because the selection may have changed since the section was captured.
            if (sel != null && !sel.cruzaArea(sec.x0(), sec.z0(), sec.ancho())) continue;
            for (boolean trans : new boolean[] { false, true }) {
                // por sección y tipo: caras en color liso (v) y caras con textura (vt)
                List<float[]> v = new ArrayList<>();
                List<float[]> vt = new ArrayList<>();
                DhCaptura.traducir(sec, trans, minY, s.min,
                    (x, z) -> s.chunksLodPropio.contains(((long) (x >> 4) << 32) ^ ((z >> 4) & 0xffffffffL))
                           || reales.contains(((long) (x >> 4) << 32) ^ ((z >> 4) & 0xffffffffL))
                           // cerca del jugador también se considera real
                           || Math.hypot(x - jugador.getX(), z - jugador.getZ()) < 32,
                    cob, v, vt, atlas,
                    // textura solo dentro del radio elegido alrededor del jugador
                    Math.hypot(sec.x0() + sec.ancho() / 2.0 - jugador.getX(),
                               sec.z0() + sec.ancho() / 2.0 - jugador.getZ())
                        < OpcionesGrabacion.dhRadioTextura);
                // Pass 0 holds plain-color faces, pass 1 textured ones; an empty list adds no
                // tile, so a section adds at most four.
                for (int paso = 0; paso < 2; paso++) {
                    List<float[]> lista = paso == 0 ? v : vt;
                    if (lista.isEmpty()) continue;
                    var t = new WorldRecorder.LodTile(sec.x0(), sec.z0(), 0, lista, sec.ancho() / 64, true);
                    t.transparente = trans;
                    t.texturado = paso == 1;
                    s.lod.put(k++, t);
                    n++;
                }
            }
        }
        return n;
    }
}
