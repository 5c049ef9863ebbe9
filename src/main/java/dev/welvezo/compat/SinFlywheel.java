package dev.welvezo.compat;

/**
 * Contador anidado de los tramos en que se dibuja sin Flywheel.
 */
public final class SinFlywheel {
    private SinFlywheel() {}

    private static int profundidad;

    /** True mientras haya algun {@link #entrar()} sin su {@link #salir()}. */
    public static boolean activo() {
        return profundidad > 0;
    }

    public static void entrar() {
        profundidad++;
    }

    public static void salir() {
        // Clamped at zero, so an unmatched salir cannot push the depth negative and hide the next
        // entrar.
        if (profundidad > 0) {
            profundidad--;
        }
    }
}
