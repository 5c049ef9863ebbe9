// Stand-in for Distant Horizons' BlockTextureRegistry (not served by any registry): a 16x16 RGBA tile per block met, from its texture.
package com.seibel.distanthorizons.core.dataObjects.render.textures;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.level.block.Block;

public final class BlockTextureRegistry {
    public static final BlockTextureRegistry INSTANCE = new BlockTextureRegistry();

    /** Index 0: no texture. */
    private final ArrayList<byte[]> tilePixelsById = new ArrayList<>();
    private final Map<Block, Integer> ids = new HashMap<>();

    private BlockTextureRegistry() { tilePixelsById.add(null); }

    /** The block's tile id, read from minecraft:textures/block/<id>.png the first time (0 if it has none). */
    public int getTileId(Block block) {
        Integer id = ids.get(block);
        if (id != null) return id;
        ResourceLocation k = BuiltInRegistries.BLOCK.getKey(block);
        var res = Minecraft.getInstance().getResourceManager()
                .getResource(ResourceLocation.fromNamespaceAndPath(k.getNamespace(), "textures/block/" + k.getPath() + ".png"));
        id = res.isEmpty() ? 0 : tilePixelsById.size();
        if (id > 0) tilePixelsById.add(tile(res.get()));
        ids.put(block, id);
        return id;
    }

    /** The texture's first 16x16 frame (scaled if smaller), ABGR pixels to RGBA bytes. */
    private static byte[] tile(Resource r) {
        try (InputStream in = r.open(); NativeImage img = NativeImage.read(in)) {
            byte[] px = new byte[16 * 16 * 4];
            for (int i = 0; i < 256; i++) {
                int c = img.getPixelRGBA((i & 15) * Math.min(16, img.getWidth()) / 16, (i >> 4) * Math.min(16, img.getHeight()) / 16);
                for (int b = 0; b < 4; b++) px[i * 4 + b] = (byte) (c >> 8 * b);
            }
            return px;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
