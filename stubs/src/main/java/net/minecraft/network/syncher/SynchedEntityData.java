// Stand-in for Minecraft's SynchedEntityData (not served by any registry): an entity's values that the server sends
// to clients, with the ones changed since the last send marked dirty.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;

public class SynchedEntityData {
    private static final class Item<T> {
        final T initial;
        T value;
        boolean dirty;

        Item(T initial) {
            this.initial = initial;
            this.value = initial;
        }
    }

    private final TreeMap<Integer, Item<?>> items = new TreeMap<>();
    private boolean dirty;

    public <T> void define(EntityDataAccessor<T> key, T initial) { items.put(key.id(), new Item<>(initial)); }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> key) { return ((Item<T>) items.get(key.id())).value; }

    @SuppressWarnings("unchecked")
    public <T> void set(EntityDataAccessor<T> key, T value) {
        Item<T> it = (Item<T>) items.get(key.id());
        if (!Objects.equals(it.value, value)) {
            it.value = value;
            it.dirty = true;
            dirty = true;
        }
    }

    /** The changed values, clearing the marks; null when nothing changed. */
    public List<DataValue<?>> packDirty() {
        if (!dirty) return null;
        List<DataValue<?>> out = new ArrayList<>();
        items.forEach((id, it) -> {
            if (it.dirty) {
                out.add(new DataValue<>(id, it.value));
                it.dirty = false;
            }
        });
        dirty = false;
        return out;
    }

    /** The values that differ from their defaults (what a new watcher needs); null when none. */
    public List<DataValue<?>> getNonDefaultValues() {
        List<DataValue<?>> out = new ArrayList<>();
        items.forEach((id, it) -> {
            if (!Objects.equals(it.value, it.initial)) out.add(new DataValue<>(id, it.value));
        });
        return out.isEmpty() ? null : out;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void assignValues(List<DataValue<?>> values) {
        for (DataValue<?> v : values) {
            Item it = items.get(v.id());
            if (it != null) it.value = v.value();
        }
    }

    public record DataValue<T>(int id, T value) {}
}
