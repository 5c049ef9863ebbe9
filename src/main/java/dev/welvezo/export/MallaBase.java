package dev.welvezo.export;

import dev.welvezo.model.MobModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Las mallas base de las grabaciones en curso, compartidas por firma de captura: dos mobs iguales en la misma
 * posición comparten su {@link MobModel} base en vez de armarlo dos veces.
 *
 * <p>Cada grabación que las usa se anota como dueña con {@link #abrir} y se borra con {@link #cerrar}; los dueños se
 * comparan por identidad. Cuando no queda ninguno, el buffer de mallas se suelta.
 */
public final class MallaBase {

    private MallaBase() {}

    private static final List<Object> duenos = new ArrayList<>();
    private static final Map<Long, MobModel> porFirma = new HashMap<>();

    public static synchronized void abrir(Object dueno) {
        for (Object d : duenos) if (d == dueno) return;
        duenos.add(dueno);
    }

    /** Puede llegar más de una vez para el mismo dueño: la segunda no hace nada. */
    public static synchronized void cerrar(Object dueno) {
        duenos.removeIf(d -> d == dueno);
        if (duenos.isEmpty()) porFirma.clear();
    }

    /** La malla base de esa firma: la ya armada si hay una grabación abierta que la guardó, si no se arma. */
    static synchronized MobModel obtener(long firma, Supplier<MobModel> armar) {
        if (duenos.isEmpty()) return armar.get();
        return porFirma.computeIfAbsent(firma, f -> armar.get());
    }
}
