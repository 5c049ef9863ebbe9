// Stand-in for Blaze3D's RenderSystem (not served by any registry): the "GPU" texture memory, by texture id, and the bound texture.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.NativeImage;
import java.util.HashMap;
import java.util.Map;

public final class RenderSystem {
    private static final Map<Integer, NativeImage> TEXTURES = new HashMap<>();
    private static int bound;

    private RenderSystem() {}

    public static void bindTexture(int id) { bound = id; }

    /** The pixels uploaded to the bound texture, or null. */
    public static NativeImage boundImage() { return TEXTURES.get(bound); }

    /** Uploads a copy of {@code img} as texture {@code id} (like glTexImage2D). */
    public static void upload(int id, NativeImage img) {
        NativeImage t = TEXTURES.get(id);
        if (t == null || t.getWidth() != img.getWidth() || t.getHeight() != img.getHeight())
            TEXTURES.put(id, t = new NativeImage(img.getWidth(), img.getHeight(), false));
        t.copyFrom(img);
    }

    public static void deleteTexture(int id) {
        NativeImage t = TEXTURES.remove(id);
        if (t != null) t.close();
    }
}
