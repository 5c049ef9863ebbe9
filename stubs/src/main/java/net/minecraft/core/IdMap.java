// Stand-in for Minecraft's IdMap (not served by any registry): values numbered by int ids.
package net.minecraft.core;

public interface IdMap<T> extends Iterable<T> {
    int getId(T value);

    T byId(int id);

    int size();
}
