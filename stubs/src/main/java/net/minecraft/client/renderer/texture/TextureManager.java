// Stand-in for Minecraft's TextureManager (not served by any registry): textures by id, loaded from the resource manager's PNGs on first use.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class TextureManager {
    private final ResourceManager resources;
    private final Map<ResourceLocation, AbstractTexture> byId = new HashMap<>();
    private final Map<String, Integer> dynamicCount = new HashMap<>();

    public TextureManager(ResourceManager resources) { this.resources = resources; }

    /** Registers under {@code minecraft:dynamic/<prefix>_<n>}, n counting from 1 per prefix. */
    public ResourceLocation register(String prefix, DynamicTexture tex) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace("dynamic/" + prefix + "_" + dynamicCount.merge(prefix, 1, Integer::sum));
        register(id, tex);
        return id;
    }

    public void register(ResourceLocation id, AbstractTexture tex) {
        AbstractTexture old = byId.put(id, tex);
        // Only the old id is released; the game's TextureManager also closes the replaced texture.
        if (old != null && old != tex) old.releaseId();
    }

    /** The registered texture, else the resource's PNG (a magenta-black checker when it can't be read), registered. */
    public AbstractTexture getTexture(ResourceLocation id) {
        AbstractTexture t = byId.get(id);
        // Each missing id gets its own checker here; the game shares one missing texture.
        if (t == null) register(id, t = new DynamicTexture(load(id)));
        return t;
    }

    public AbstractTexture getTexture(ResourceLocation id, AbstractTexture fallback) { return byId.getOrDefault(id, fallback); }

    public void release(ResourceLocation id) {
        AbstractTexture t = byId.remove(id);
        if (t != null) t.releaseId();
    }

    private NativeImage load(ResourceLocation id) {
        Optional<Resource> r = resources.getResource(id);
        if (r.isPresent()) {
            try (InputStream in = r.get().open()) {
                return NativeImage.read(in);
            } catch (IOException ignored) {
                // falls to the missing texture, as the game does
            }
        }
        NativeImage img = new NativeImage(16, 16, false);
        for (int i = 0; i < 256; i++) img.setPixelRGBA(i % 16, i / 16, (i / 8 + i / 128) % 2 == 0 ? 0xFFFF00FF : 0xFF000000);
        return img;
    }
}
