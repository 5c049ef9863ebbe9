// Stand-in for Blaze3D's RenderTarget (not served by any registry): the window's frame as an in-memory ARGB image.
package com.mojang.blaze3d.pipeline;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;

public class RenderTarget {
    public final int width, height;
    public final BufferedImage image;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    /** The frame's pixels, 0xAARRGGBB, row by row. */
    public int[] pixels() { return ((DataBufferInt) image.getRaster().getDataBuffer()).getData(); }

    public void clear(int argb) { Arrays.fill(pixels(), argb); }
}
