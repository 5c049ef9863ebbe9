// Stand-in for Minecraft's MapColor (not served by any registry): a block's colour on maps, shaded by brightness.
package net.minecraft.world.level.material;

/**
 * Holds only a few of Minecraft's map colours and lacks its lookup of a colour by id, so any other
 * colour cannot be reached here.
 */
public final class MapColor {
    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor GRASS = new MapColor(1, 0x7FB238);
    public static final MapColor SAND = new MapColor(2, 0xF7E9A3);
    public static final MapColor FIRE = new MapColor(4, 0xFF0000);
    public static final MapColor ICE = new MapColor(5, 0xA0A0FF);
    public static final MapColor PLANT = new MapColor(7, 0x007C00);
    public static final MapColor SNOW = new MapColor(8, 0xFFFFFF);
    public static final MapColor DIRT = new MapColor(10, 0x976D4D);
    public static final MapColor STONE = new MapColor(11, 0x707070);
    public static final MapColor WATER = new MapColor(12, 0x4040FF);
    public static final MapColor WOOD = new MapColor(13, 0x8F7748);
    public static final MapColor COLOR_GREEN = new MapColor(27, 0x667F33);
    public static final MapColor COLOR_BROWN = new MapColor(26, 0x664C33);
    public static final MapColor NETHER = new MapColor(35, 0x700200);
    public static final MapColor TERRACOTTA_WHITE = new MapColor(36, 0xD1B1A1);
    public static final MapColor DEEPSLATE = new MapColor(59, 0x646464);

    public final int id;
    public final int col;

    private MapColor(int id, int col) {
        this.id = id;
        this.col = col;
    }

    /** The colour shaded by the brightness, in the 0xAABBGGRR layout of NativeImage. */
    public int calculateRGBColor(Brightness b) {
        if (this == NONE) return 0;
        int r = (col >> 16 & 0xFF) * b.modifier / 255, g = (col >> 8 & 0xFF) * b.modifier / 255, bl = (col & 0xFF) * b.modifier / 255;
        return 0xFF000000 | bl << 16 | g << 8 | r;
    }

    /**
     * Brightness carries no id of its own here, unlike Minecraft's, where each value also has its
     * index.
     */
    public enum Brightness {
        LOW(180), NORMAL(220), HIGH(255), LOWEST(135);

        public final int modifier;

        Brightness(int modifier) { this.modifier = modifier; }
    }
}
