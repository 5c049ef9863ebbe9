package dev.welvezo.mapa;

/**
 * Un bloque de datos de DH: origen {@code (x0,z0)}, ancho, columna y las celdas empaquetadas.
 */
public record SeccionDh(int x0, int z0, int ancho, int columna, long[] celdas) {}
