// Stand-in for Minecraft's RandomSource (not served by any registry): a seedable random source.
package net.minecraft.util;

import java.util.Random;

/**
 * A final class over java.util.Random, whereas Minecraft's RandomSource is an interface.
 */
public final class RandomSource {
    private final Random random;

    private RandomSource(long seed) { random = new Random(seed); }

    public static RandomSource create(long seed) { return new RandomSource(seed); }

    public static RandomSource create() { return new RandomSource(System.nanoTime()); }

    public void setSeed(long seed) { random.setSeed(seed); }

    public int nextInt(int bound) { return random.nextInt(bound); }

    public float nextFloat() { return random.nextFloat(); }

    public double nextDouble() { return random.nextDouble(); }

    public long nextLong() { return random.nextLong(); }
}
