package dev.welvezo.move;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Lee los mensajes de los canales propios de los mods.
 *
 * Se lee todo por reflexion plana: el nombre y el valor de cada componente
 * simple del mensaje, sin saber nada del mod que lo manda. El mensaje queda
 * marcado con su canal.
 */
public final class CanalesMods {

    private CanalesMods() {}

    /** Lo que se logro sacar de un mensaje. */
    public record Lectura(String canal, int entidad, String resumen) {}

    /**
     * Field lists are cached per payload class and built only once. A class whose inspection fails
     * caches an empty list, so it is never inspected again.
     */
    private static final Map<Class<?>, List<Field>> CAMPOS = new ConcurrentHashMap<>();

    /**
     * Canales cuyos mensajes llevan el id de la entidad en el primer entero.
     */
    private static boolean entidadEnElPrimerEntero(String canal) {
        return canal.startsWith("geckolib:")
            || canal.startsWith("lionfishapi:")
            || canal.startsWith("ntgl:");
    }

    public static Lectura leer(CustomPacketPayload payload) {
        String canal;
        try {
            canal = payload.type().id().toString();
        } catch (RuntimeException e) {
            // If the type id cannot be read, the payload's class name is used as the channel.
            canal = payload.getClass().getName();
        }

        StringBuilder sb = new StringBuilder();
        int entidad = -1;
        boolean primerEntero = true;

        // The summary looks like "name=value;name=value". Fields that fail to read are skipped and
        // leave no separator.
        for (Field f : campos(payload.getClass())) {
            Object v;
            try {
                v = f.get(payload);
            } catch (ReflectiveOperationException | RuntimeException e) {
                continue;
            }
            if (sb.length() > 0) sb.append(';');
            sb.append(f.getName()).append('=').append(texto(v));

            // en estos canales el primer entero es el id de la entidad
            if (primerEntero && v instanceof Integer i) {
                // Only the first Integer value is considered, on every channel, and entidad stays
                // -1 otherwise. Primitive int fields come back boxed as Integer, but short or long
                // fields never count.
                primerEntero = false;
                if (entidadEnElPrimerEntero(canal)) entidad = i;
            }
        }
        return new Lectura(canal, entidad, sb.toString());
    }

    private static String texto(Object v) {
        if (v == null) return "";
        if (v instanceof byte[] b) {
            // se deja en hex, hasta 2048 bytes
            StringBuilder hex = new StringBuilder(b.length * 2);
            for (int i = 0; i < b.length && i < 2048; i++) {
                // The mask after the shift undoes sign extension, so byte -1 (0xFF) gives digits
                // 15 and 15, "ff". At most 2048 bytes are written, which is 4096 characters.
                hex.append(Character.forDigit((b[i] >> 4) & 0xF, 16));
                hex.append(Character.forDigit(b[i] & 0xF, 16));
            }
            return hex.toString();
        }
        String s = String.valueOf(v);
        // Every other value is cut to 512 characters.
        return s.length() > 512 ? s.substring(0, 512) : s;
    }

    private static List<Field> campos(Class<?> c) {
        return CAMPOS.computeIfAbsent(c, k -> {
            List<Field> lista = new ArrayList<>();
            try {
                if (k.isRecord()) {
                    // Each record component is looked up as the declared field of the same name,
                    // in component order.
                    for (RecordComponent rc : k.getRecordComponents()) agregar(lista, k, rc.getName());
                } else {
                    // Only fields declared on this class itself are read. Inherited fields are
                    // not.
                    for (Field f : k.getDeclaredFields()) {
                        if (Modifier.isStatic(f.getModifiers())) continue;
                        agregar(lista, k, f.getName());
                    }
                }
            } catch (RuntimeException e) {
                return List.of();
            }
            return List.copyOf(lista);
        });
    }

    private static void agregar(List<Field> lista, Class<?> c, String nombre) {
        try {
            Field f = c.getDeclaredField(nombre);
            Class<?> t = f.getType();
            // Only scalar-like types are kept, so the summary never walks into nested objects.
            boolean util = t.isPrimitive() || t == String.class || t == byte[].class
                || Number.class.isAssignableFrom(t) || t == Boolean.class
                || t == ResourceLocation.class || t.isEnum();
            if (!util) return;
            f.setAccessible(true);
            lista.add(f);
        } catch (ReflectiveOperationException | RuntimeException ignorado) {
        }
    }
}
