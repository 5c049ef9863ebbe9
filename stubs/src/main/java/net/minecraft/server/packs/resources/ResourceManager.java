// Stand-in for Minecraft's ResourceManager (not served by any registry): assets/<ns>/<path> from the class path, and a placeholder PNG for any other texture.
package net.minecraft.server.packs.resources;

import com.mojang.blaze3d.platform.NativeImage;
import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public class ResourceManager {
    public Optional<Resource> getResource(ResourceLocation id) {
        URL u = Thread.currentThread().getContextClassLoader().getResource("assets/" + id.getNamespace() + "/" + id.getPath());
        if (u != null) return Optional.of(u::openStream);
        String p = id.getPath();
        // Atlases are stitched at run time, never a resource.
        if (!p.startsWith("textures/") || !p.endsWith(".png") || p.startsWith("textures/atlas/")) return Optional.empty();
        return Optional.of(() -> new ByteArrayInputStream(placeholder(id)));
    }

    /** Opaque two-colour checker of 4 px cells, colours from the id's hash; 16x16 for blocks and items, else 64x64. */
    private static byte[] placeholder(ResourceLocation id) throws java.io.IOException {
        String p = id.getPath();
        int s = p.startsWith("textures/block/") || p.startsWith("textures/item/") ? 16 : 64;
        int a = 0xFF000000 | id.toString().hashCode() & 0xFFFFFF, b = 0xFF000000 | (a & 0xFEFEFE) >> 1;
        try (NativeImage img = new NativeImage(s, s, false)) {
            for (int y = 0; y < s; y++) for (int x = 0; x < s; x++) img.setPixelRGBA(x, y, (x / 4 + y / 4) % 2 == 0 ? a : b);
            return img.asByteArray();
        }
    }
}
