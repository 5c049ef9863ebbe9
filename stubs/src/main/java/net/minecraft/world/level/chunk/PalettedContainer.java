// Stand-in for Minecraft's PalettedContainer (not served by any registry): a cube of values as a palette plus indices,
// written to NBT as {palette:[...], data:[L;...]} with the bits per entry that the palette needs.
package net.minecraft.world.level.chunk;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.IdMap;

public class PalettedContainer<T> implements PalettedContainerRO<T> {
    /** Cube side (as a power of two) and the fewest bits per entry on disk. */
    public enum Strategy {
        SECTION_STATES(4, 4), SECTION_BIOMES(2, 1);

        final int sideBits;
        final int minBits;

        Strategy(int sideBits, int minBits) {
            this.sideBits = sideBits;
            this.minBits = minBits;
        }

        int size() { return 1 << sideBits * 3; }
    }

    private final Strategy strategy;
    private final List<T> palette = new ArrayList<>();
    private final Map<T, Integer> index = new IdentityHashMap<>();
    /** Palette index per entry; null while every entry is palette[0]. */
    private short[] data;

    /**
     * The registry is ignored: values always live in a local palette, where Minecraft switches to
     * registry ids once the palette outgrows the strategy's limit.
     */
    public PalettedContainer(IdMap<T> registry, T initial, Strategy strategy) {
        this(strategy, initial);
    }

    private PalettedContainer(Strategy strategy, T initial) {
        this.strategy = strategy;
        slot(initial);
    }

    private int slot(T v) {
        return index.computeIfAbsent(v, k -> {
            palette.add(k);
            return palette.size() - 1;
        });
    }

    private int at(int x, int y, int z) {
        int b = strategy.sideBits;
        return (y << b | z) << b | x;
    }

    @Override public T get(int x, int y, int z) {
        return palette.get(data == null ? 0 : data[at(x, y, z)]);
    }

    /** Sets the entry and returns the one it replaced. */
    public T getAndSet(int x, int y, int z, T v) {
        // No threading check guards this write here; Minecraft's getAndSet acquires the container
        // and throws when another thread modifies it at the same time.
        int i = at(x, y, z);
        T old = palette.get(data == null ? 0 : data[i]);
        if (old == v) return old;
        int s = slot(v);
        if (data == null) data = new short[strategy.size()];
        data[i] = (short) s;
        return old;
    }

    /** Number of entries satisfying the test. */
    public int count(java.util.function.Predicate<T> test) {
        if (data == null) return test.test(palette.get(0)) ? strategy.size() : 0;
        int n = 0;
        for (short s : data) if (test.test(palette.get(s))) n++;
        return n;
    }

    public PalettedContainer<T> copy() {
        PalettedContainer<T> c = new PalettedContainer<>(strategy, palette.get(0));
        for (T v : palette) c.slot(v);
        if (data != null) c.data = data.clone();
        return c;
    }

    public static <T> Codec<PalettedContainer<T>> codecRW(IdMap<T> registry, Codec<T> codec, Strategy strategy, T defaultValue) {
        return codec(codec, strategy);
    }

    public static <T> Codec<PalettedContainerRO<T>> codecRO(IdMap<T> registry, Codec<T> codec, Strategy strategy, T defaultValue) {
        return codec(codec, strategy).xmap(c -> c, ro -> (PalettedContainer<T>) ro);
    }

    private static <T> Codec<PalettedContainer<T>> codec(Codec<T> codec, Strategy strategy) {
        return Codec.of(new Codec.Encoder<>() {
            @Override public <O> O encode(DynamicOps<O> ops, PalettedContainer<T> c) {
                // Only the values in use, in order of first use.
                Map<T, Integer> used = new LinkedHashMap<>();
                int n = strategy.size();
                int[] ids = new int[n];
                for (int i = 0; i < n; i++) {
                    T v = c.palette.get(c.data == null ? 0 : c.data[i]);
                    ids[i] = used.computeIfAbsent(v, k -> used.size());
                }
                List<O> pal = new ArrayList<>();
                for (T v : used.keySet()) pal.add(codec.encodeStart(ops, v).getOrThrow());
                Map<String, O> m = new LinkedHashMap<>();
                m.put("palette", ops.createList(pal));
                if (used.size() > 1) m.put("data", ops.createLongArray(pack(ids, bits(used.size(), strategy))));
                return ops.createMap(m);
            }
        }, new Codec.Decoder<>() {
            @Override public <O> PalettedContainer<T> decode(DynamicOps<O> ops, O o) {
                List<T> pal = new ArrayList<>();
                for (O e : ops.getList(ops.get(o, "palette").getOrThrow()).getOrThrow()) pal.add(codec.parse(ops, e).getOrThrow());
                PalettedContainer<T> c = new PalettedContainer<>(strategy, pal.get(0));
                if (pal.size() > 1) {
                    long[] packed = ops.getLongArray(ops.get(o, "data").getOrThrow()).getOrThrow();
                    int bits = bits(pal.size(), strategy), per = 64 / bits, mask = (1 << bits) - 1;
                    c.data = new short[strategy.size()];
                    for (int i = 0; i < c.data.length; i++) {
                        c.data[i] = (short) c.slot(pal.get((int) (packed[i / per] >>> (i % per) * bits) & mask));
                    }
                }
                return c;
            }
        });
    }

    private static int bits(int paletteSize, Strategy s) {
        return Math.max(s.minBits, 32 - Integer.numberOfLeadingZeros(paletteSize - 1));
    }

    /** Entries packed low bits first, never spanning two longs. */
    private static long[] pack(int[] ids, int bits) {
        int per = 64 / bits;
        long[] out = new long[(ids.length + per - 1) / per];
        for (int i = 0; i < ids.length; i++) out[i / per] |= (long) ids[i] << (i % per) * bits;
        return out;
    }
}
