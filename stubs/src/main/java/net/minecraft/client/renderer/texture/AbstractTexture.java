// Stand-in for Minecraft's AbstractTexture (not served by any registry): a texture with a unique id whose pixels live in RenderSystem's texture memory.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

public abstract class AbstractTexture implements AutoCloseable {
    private static int nextId = 1;
    private int id = -1;

    public int getId() {
        if (id == -1) id = nextId++;
        return id;
    }

    /** Uploads a copy of {@code img} as this texture's pixels. */
    protected void upload(NativeImage img) { RenderSystem.upload(getId(), img); }

    public void releaseId() {
        if (id != -1) RenderSystem.deleteTexture(id);
        id = -1;
    }

    @Override public void close() {}
}
