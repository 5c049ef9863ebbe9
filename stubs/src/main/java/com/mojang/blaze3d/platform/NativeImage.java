// Stand-in for Blaze3D's NativeImage (not served by any registry): an RGBA image in the game's 0xAABBGGRR int layout, read and written as PNG.
package com.mojang.blaze3d.platform;

import com.mojang.blaze3d.systems.RenderSystem;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;

/**
 * Keeps pixels in a Java int array in 0xAABBGGRR order and reads and writes PNG through ImageIO,
 * where Minecraft's NativeImage keeps them in native memory.
 */
public final class NativeImage implements AutoCloseable {
    private final int width, height;
    private int[] pixels;

    /**
     * The clear flag is ignored, since a new Java array always starts zeroed; in Minecraft it
     * chooses zeroed or uncleared native memory.
     */
    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        pixels = new int[width * height];
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public int getPixelRGBA(int x, int y) { return pixels[y * width + x]; }

    public void setPixelRGBA(int x, int y, int abgr) { pixels[y * width + x] = abgr; }

    /** Copies the pixels of an image of the same size. */
    public void copyFrom(NativeImage o) { System.arraycopy(o.pixels, 0, pixels, 0, pixels.length); }

    /** Swaps red and blue: 0xAABBGGRR <-> 0xAARRGGBB. */
    public static int swapRB(int c) { return c & 0xFF00FF00 | (c & 0xFF) << 16 | c >> 16 & 0xFF; }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage b = ImageIO.read(in);
        if (b == null) throw new IOException("not an image");
        NativeImage img = new NativeImage(b.getWidth(), b.getHeight(), false);
        b.getRGB(0, 0, img.width, img.height, img.pixels, 0, img.width);
        for (int i = 0; i < img.pixels.length; i++) img.pixels[i] = swapRB(img.pixels[i]);
        return img;
    }

    private void write(OutputStream out) throws IOException {
        BufferedImage b = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int[] argb = new int[pixels.length];
        for (int i = 0; i < argb.length; i++) argb[i] = swapRB(pixels[i]);
        b.setRGB(0, 0, width, height, argb, 0, width);
        ImageIO.write(b, "png", out);
    }

    public void writeToFile(Path file) throws IOException {
        try (OutputStream out = Files.newOutputStream(file)) { write(out); }
    }

    public byte[] asByteArray() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out);
        return out.toByteArray();
    }

    /** Reads back the texture bound with RenderSystem.bindTexture (level 0 only); opaque forces alpha to 255. */
    public void downloadTexture(int level, boolean opaque) {
        NativeImage src = RenderSystem.boundImage();
        for (int y = 0; y < Math.min(height, src.height); y++)
            for (int x = 0; x < Math.min(width, src.width); x++)
                pixels[y * width + x] = src.getPixelRGBA(x, y) | (opaque ? 0xFF000000 : 0);
    }

    @Override public void close() { pixels = null; }
}
