// Stand-in for Minecraft's Util (not served by any registry): the clock the mod reads.
package net.minecraft;

public final class Util {
    private Util() {}

    public static long getMillis() { return System.nanoTime() / 1_000_000L; }
}
