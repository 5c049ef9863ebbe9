// Stand-in for Minecraft's Property (not served by any registry): a named block state property with its values.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

public class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;
    private final Function<T, String> names;

    public Property(String name, List<T> values, Function<T, String> names) {
        this.name = name;
        this.values = values;
        this.names = names;
    }

    /**
     * There is no range check here, unlike Minecraft's IntegerProperty, which rejects a negative
     * min or a max not above min.
     */
    public static Property<Integer> integer(String name, int min, int max) {
        return new Property<>(name, java.util.stream.IntStream.rangeClosed(min, max).boxed().toList(), String::valueOf);
    }

    public static <E extends Enum<E>> Property<E> enumeration(String name, Class<E> type) {
        return new Property<>(name, List.of(type.getEnumConstants()), e -> e.name().toLowerCase(java.util.Locale.ROOT));
    }

    public String getName() { return name; }

    public String getName(T value) { return names.apply(value); }

    public List<T> getPossibleValues() { return values; }

    public Optional<T> getValue(String text) {
        return values.stream().filter(v -> names.apply(v).equals(text)).findFirst();
    }

    @Override public String toString() { return name; }
}
