package dev.welvezo.mapa;

import dev.welvezo.WelveZo;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * Zona del mapa marcada, una selección rectangular de chunks en una dimensión.
 *
 * <p><b>Nunca es global.</b> La selección va atada a la dimensión en la que se marcó: en otra dimensión queda en
 * espera y {@link #actual()} no la devuelve. Al salir del mundo se borra.
 */
@EventBusSubscriber(modid = "welvezo2", value = Dist.CLIENT)
public final class Seleccion {

    /** Zona marcada. {@code null} si no hay ninguna. */
    private static volatile Seleccion actual;
    /** Dimensión en la que se está, o {@code null} fuera de un mundo. */
    private static volatile String dimensionActual;

    /**
     * Dimension key as built by nombreDimension; actual() compares it with equals against the
     * current dimension.
     */
    public final String dimension;
    /** Esquina de abajo a la izquierda (mínimos) y de arriba a la derecha (máximos), en chunks, ya ordenadas. */
    public final int chunkMinX, chunkMinZ, chunkMaxX, chunkMaxZ;

    /**
     * Corners are sorted here, so any two opposite corners work: (5, 2, -3, 8) gives X -3..5 and Z
     * 2..8.
     */
    public Seleccion(String dimension, int chunkMinX, int chunkMinZ, int chunkMaxX, int chunkMaxZ) {
        this.dimension = dimension;
        this.chunkMinX = Math.min(chunkMinX, chunkMaxX);
        this.chunkMinZ = Math.min(chunkMinZ, chunkMaxZ);
        this.chunkMaxX = Math.max(chunkMinX, chunkMaxX);
        this.chunkMaxZ = Math.max(chunkMinZ, chunkMaxZ);
    }

    /** La selección vigente, o null si no hay ninguna o ya no corresponde a la dimensión en la que se está. */
    public static Seleccion actual() {
        // The volatile field is read once, so the null check and the dimension compare use the
        // same object even if another thread clears it.
        Seleccion s = actual;
        // Outside a world dimensionActual is null, equals gives false, and the selection stays
        // hidden.
        return (s != null && s.dimension.equals(dimensionActual)) ? s : null;
    }

    /** La zona marcada, en CUALQUIER dimensión, o null si no hay ninguna. {@link #actual()} en cambio la oculta
     *  cuando se está en otra dimensión. */
    public static Seleccion marcada() {
        return actual;
    }

    public static void fijar(Seleccion s) { actual = s; }

    public static void limpiar() { actual = null; }

    public static String nombreDimension(ClientLevel level) {
        return level.dimension().location().toString();
    }

    /** En cada {@link ClientLevel} nuevo se anota su dimensión; una zona de otra dimensión no se descarta, queda en
     *  espera hasta volver a ella. */
    @SubscribeEvent
    public static void onLevelLoad(LevelEvent.Load event) {
        if (event.getLevel() instanceof ClientLevel cl) {
            dimensionActual = nombreDimension(cl);
            Seleccion s = actual;
            if (s != null && !s.dimension.equals(dimensionActual))
                WelveZo.LOG.info("zona del mapa en espera: es de {} y ahora se esta en {}", s.dimension, dimensionActual);
        }
    }

    /** Al salir del mundo vuelve todo a normal y se borra la zona, sin dejarla atrás. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        dimensionActual = null;
        if (actual != null) {
            WelveZo.LOG.info("zona del mapa borrada al salir del mundo ({})", actual);
            actual = null;
        }
    }

    /** Cuántos chunks cubre. */
    public int chunks() {
        // Bounds are inclusive, hence the +1: X 0..2 and Z 0..1 cover 3 * 2 = 6 chunks.
        return (chunkMaxX - chunkMinX + 1) * (chunkMaxZ - chunkMinZ + 1);
    }

    public boolean tieneChunk(int cx, int cz) {
        return cx >= chunkMinX && cx <= chunkMaxX && cz >= chunkMinZ && cz <= chunkMaxZ;
    }

    public boolean tieneBloque(int x, int z) {
        // The shift rounds toward minus infinity, so block -1 falls in chunk -1, not chunk 0 as
        // division by 16 would give.
        return tieneChunk(x >> 4, z >> 4);
    }

    /** Si el área cuadrada de lado {@code ancho} que empieza en {@code (x0,z0)} cruza la selección. */
    public boolean cruzaArea(int x0, int z0, int ancho) {
        // The last block of the area is x0 + ancho - 1. For example x0 = 10 and ancho = 8 cover
        // blocks 10..17, chunks 0..1. The area crosses when its max reaches the selection min and
        // its min does not pass the selection max, on both axes.
        return (x0 + ancho - 1) >> 4 >= chunkMinX && (x0 >> 4) <= chunkMaxX
                && (z0 + ancho - 1) >> 4 >= chunkMinZ && (z0 >> 4) <= chunkMaxZ;
    }

    /** Si una sección vertical del chunk está dentro. */
    public boolean tieneSeccion(SectionPos sp) {
        // Only X and Z are checked, so every vertical section of a selected chunk counts as
        // inside.
        return tieneChunk(sp.x(), sp.z());
    }

    public boolean tienePos(BlockPos p) {
        return tieneBloque(p.getX(), p.getZ());
    }

    /** Si el bloque dado entra en la selección vigente. Sin selección todo entra, que es el modo normal. */
    public static boolean entra(int x, int z) {
        // Goes through actual(), so a selection from another dimension lets everything in.
        Seleccion s = actual();
        return s == null || s.tieneBloque(x, z);
    }

    /** Idem con coordenadas de chunk. */
    public static boolean entraChunk(int cx, int cz) {
        Seleccion s = actual();
        return s == null || s.tieneChunk(cx, cz);
    }

    @Override
    public String toString() {
        return dimension + ", chunks X " + chunkMinX + ".." + chunkMaxX + ", Z " + chunkMinZ + ".." + chunkMaxZ
                + " (" + chunks() + " chunks, " + ((chunkMaxX - chunkMinX + 1) * 16) + "x" + ((chunkMaxZ - chunkMinZ + 1) * 16) + " bloques)";
    }
}
