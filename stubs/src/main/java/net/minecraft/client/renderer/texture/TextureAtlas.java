// Stand-in for Minecraft's TextureAtlas (not served by any registry): every block's texture stitched into one image, each block's sprite a 16x16 cell of it.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public class TextureAtlas extends DynamicTexture {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    private static TextureAtlas blocks;
    private final Map<Block, float[]> sprites = new HashMap<>();

    private TextureAtlas(NativeImage img) { super(img); }

    /** {u0, v0, u1, v1} of the block's sprite; the atlas is stitched and registered on first use. */
    public static synchronized float[] sprite(Block block) {
        if (blocks == null) blocks = stitch();
        return blocks.sprites.get(block);
    }

    private static TextureAtlas stitch() {
        List<Block> all = new ArrayList<>();
        for (Block b : BuiltInRegistries.BLOCK) if (b.properties().shape != Block.Shape.NONE) all.add(b);
        int cols = 1;
        while (cols * cols < all.size()) cols *= 2;
        float size = cols * 16;
        TextureAtlas atlas = new TextureAtlas(new NativeImage(cols * 16, cols * 16, true));
        Minecraft mc = Minecraft.getInstance();
        for (int i = 0; i < all.size(); i++) {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(all.get(i));
            int x = i % cols * 16, y = i / cols * 16;
            ResourceLocation tex = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "textures/block/" + id.getPath() + ".png");
            // A block with no texture file fails the whole stitch, unlike Minecraft, which
            // substitutes the missing-texture sprite.
            try (InputStream in = mc.getResourceManager().getResource(tex).orElseThrow().open(); NativeImage t = NativeImage.read(in)) {
                for (int py = 0; py < 16; py++)
                    for (int px = 0; px < 16; px++)
                        atlas.getPixels().setPixelRGBA(x + px, y + py, t.getPixelRGBA(px * t.getWidth() / 16, py * t.getHeight() / 16));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            atlas.sprites.put(all.get(i), new float[]{x / size, y / size, (x + 16) / size, (y + 16) / size});
        }
        atlas.upload();
        mc.getTextureManager().register(LOCATION_BLOCKS, atlas);
        return atlas;
    }
}
