// Stand-in for Minecraft's Registry (not served by any registry): ids, keys, holders and tags of one kind of value.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class Registry<T> implements IdMap<T>, HolderLookup<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new HashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    @SafeVarargs
    public final Holder.Reference<T> register(ResourceKey<T> k, T value, TagKey<T>... tags) {
        Holder.Reference<T> h = new Holder.Reference<>(k, value);
        h.tags.addAll(List.of(tags));
        // Nothing rejects a key or value given twice here: the lookups are overwritten and a
        // second id is appended. Minecraft's registries throw on a duplicate instead.
        byId.add(h);
        byLocation.put(k.location(), h);
        byValue.put(value, h);
        return h;
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    public ResourceLocation getKey(T value) {
        Holder.Reference<T> h = byValue.get(value);
        return h == null ? null : h.key().location();
    }

    public T get(ResourceLocation id) {
        Holder.Reference<T> h = byLocation.get(id);
        return h == null ? null : h.value();
    }

    public Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(get(id)); }

    @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> k) { return Optional.ofNullable(byLocation.get(k.location())); }

    public Holder.Reference<T> getHolderOrThrow(ResourceKey<T> k) {
        return get(k).orElseThrow(() -> new IllegalStateException("Missing key in " + key + ": " + k));
    }

    @Override public int getId(T value) {
        Holder.Reference<T> h = byValue.get(value);
        return h == null ? -1 : byId.indexOf(h);
    }

    @Override public T byId(int id) { return id >= 0 && id < byId.size() ? byId.get(id).value() : null; }

    @Override public int size() { return byId.size(); }

    @Override public Iterator<T> iterator() { return byId.stream().map(Holder.Reference::value).iterator(); }

    /** The holders, numbered like the values. */
    public IdMap<Holder<T>> asHolderIdMap() {
        return new IdMap<>() {
            @Override public int getId(Holder<T> h) { return byId.indexOf(h); }

            // In this stub an id outside 0 to size()-1 throws, while Minecraft's holder id map
            // gives null for it.
            @Override public Holder<T> byId(int id) { return byId.get(id); }

            @Override public int size() { return byId.size(); }

            @Override public Iterator<Holder<T>> iterator() { return new ArrayList<Holder<T>>(byId).iterator(); }
        };
    }

    /** Holders written as their id string. */
    public Codec<Holder<T>> holderByNameCodec() {
        return Codec.of(new Codec.Encoder<>() {
            @Override public <O> O encode(DynamicOps<O> ops, Holder<T> h) {
                return ops.createString(h.unwrapKey().orElseThrow().location().toString());
            }
        }, new Codec.Decoder<>() {
            @Override public <O> Holder<T> decode(DynamicOps<O> ops, O o) {
                Holder.Reference<T> h = byLocation.get(ResourceLocation.parse(ops.getStringValue(o).getOrThrow()));
                if (h == null) throw new IllegalArgumentException("unknown id in " + key.location() + ": " + o);
                return h;
            }
        });
    }
}
