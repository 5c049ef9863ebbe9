package dev.welvezo.move;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Identifica un estado de bloque como {@code namespace:path[prop=valor,...]}, con
 * las propiedades en orden alfabetico, para que la misma clave salga igual sin
 * importar el orden en que las exponga el bloque.
 */
public final class ClaveEstado {

    private ClaveEstado() {}

    public static String de(BlockState st) {
        String nombre = BuiltInRegistries.BLOCK.getKey(st.getBlock()).toString();
        // A state with no properties gives just the block id, with no brackets.
        if (st.getValues().isEmpty()) return nombre;
        // The map is sorted by property name, so waterlogged and facing always come out as
        // [facing=...,waterlogged=...].
        Map<String, String> props = new TreeMap<>();
        for (Map.Entry<Property<?>, Comparable<?>> e : st.getValues().entrySet()) {
            props.put(e.getKey().getName(), valor(e.getKey(), e.getValue()));
        }
        StringBuilder sb = new StringBuilder(nombre).append('[');
        boolean primero = true;
        for (Map.Entry<String, String> e : props.entrySet()) {
            if (!primero) sb.append(',');
            sb.append(e.getKey()).append('=').append(e.getValue());
            primero = false;
        }
        return sb.append(']').toString();
    }

    /**
     * Raw types let getName take a value whose type matches the wildcard property.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static String valor(Property p, Comparable v) {
        return p.getName(v);
    }
}
