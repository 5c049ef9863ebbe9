// Stand-in for Minecraft's DataLayer (not served by any registry): 4-bit light values of one section (2048 bytes).
package net.minecraft.world.level.chunk;

import java.util.Arrays;

public class DataLayer {
    /** null while every value equals {@link #fill}. */
    private byte[] data;
    private final int fill;

    public DataLayer() {
        this(0);
    }

    public DataLayer(int fill) {
        this.fill = fill;
    }

    public DataLayer(byte[] data) {
        this.data = data;
        this.fill = 0;
    }

    public int get(int x, int y, int z) {
        if (data == null) return fill;
        int i = y << 8 | z << 4 | x;
        return data[i >> 1] >> ((i & 1) << 2) & 15;
    }

    public void set(int x, int y, int z, int v) {
        if (data == null) {
            if (v == fill) return;
            data = getData();
        }
        int i = y << 8 | z << 4 | x, shift = (i & 1) << 2;
        data[i >> 1] = (byte) (data[i >> 1] & ~(15 << shift) | (v & 15) << shift);
    }

    public byte[] getData() {
        if (data != null) return data;
        byte[] b = new byte[2048];
        Arrays.fill(b, (byte) (fill | fill << 4));
        return b;
    }

    /** No light at all in the section. */
    public boolean isEmpty() { return data == null ? fill == 0 : allZero(data); }

    private static boolean allZero(byte[] b) {
        for (byte x : b) if (x != 0) return false;
        return true;
    }

    public DataLayer copy() { return data == null ? new DataLayer(fill) : new DataLayer(data.clone()); }
}
