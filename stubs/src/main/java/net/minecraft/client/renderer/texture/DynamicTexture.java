// Stand-in for Minecraft's DynamicTexture (not served by any registry): a texture made from a NativeImage the caller keeps drawing on.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
        upload();
    }

    /** The image, null once closed. */
    public NativeImage getPixels() { return pixels; }

    /** Sends the image's current pixels to the texture. */
    public void upload() { upload(pixels); }

    @Override public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
            releaseId();
        }
    }
}
