// Stand-in for Minecraft's Mth (not served by any registry): the math helpers the mod calls.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    public static int floor(double v) {
        int i = (int) v;
        return v < i ? i - 1 : i;
    }

    public static int floor(float v) { return floor((double) v); }

    public static double lerp(double k, double a, double b) { return a + k * (b - a); }

    public static float lerp(float k, float a, float b) { return a + k * (b - a); }

    public static float wrapDegrees(float d) {
        float r = d % 360f;
        if (r >= 180f) r -= 360f;
        if (r < -180f) r += 360f;
        return r;
    }

    public static double wrapDegrees(double d) {
        double r = d % 360.0;
        if (r >= 180.0) r -= 360.0;
        if (r < -180.0) r += 360.0;
        return r;
    }

    public static float rotLerp(float k, float a, float b) { return a + k * wrapDegrees(b - a); }

    public static double rotLerp(double k, double a, double b) { return a + k * wrapDegrees(b - a); }

    public static double length(double x, double y, double z) { return Math.sqrt(x * x + y * y + z * z); }

    public static float clamp(float v, float lo, float hi) { return v < lo ? lo : Math.min(v, hi); }

    public static int clamp(int v, int lo, int hi) { return v < lo ? lo : Math.min(v, hi); }

    /**
     * Computed exactly with Math.sin, whereas Minecraft's Mth.sin reads a lookup table, so results
     * can differ slightly.
     */
    public static float sin(float v) { return (float) Math.sin(v); }

    public static float cos(float v) { return (float) Math.cos(v); }
}
