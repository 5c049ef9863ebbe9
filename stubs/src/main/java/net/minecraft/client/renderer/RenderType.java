// Stand-in for Minecraft's RenderType (not served by any registry): a named render pass with its texture, one instance each.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

/**
 * A render pass reduced to a name and a texture, kept as one instance per pair; the game's
 * RenderType also carries vertex format, draw mode and shader state, which this stub leaves out.
 */
public final class RenderType {
    private static final Map<String, RenderType> CACHE = new ConcurrentHashMap<>();
    private final String name;
    private final ResourceLocation texture;

    private RenderType(String name, ResourceLocation texture) {
        this.name = name;
        this.texture = texture;
    }

    private static RenderType of(String name, ResourceLocation texture) {
        return CACHE.computeIfAbsent(name + "|" + texture, k -> new RenderType(name, texture));
    }

    public static RenderType solid() { return of("solid", TextureAtlas.LOCATION_BLOCKS); }

    public static RenderType cutout() { return of("cutout", TextureAtlas.LOCATION_BLOCKS); }

    public static RenderType cutoutMipped() { return of("cutout_mipped", TextureAtlas.LOCATION_BLOCKS); }

    public static RenderType translucent() { return of("translucent", TextureAtlas.LOCATION_BLOCKS); }

    public static RenderType entityCutoutNoCull(ResourceLocation tex) { return of("entity_cutout_no_cull", tex); }

    public static RenderType entityCutout(ResourceLocation tex) { return of("entity_cutout", tex); }

    @Override public boolean equals(Object o) {
        return o instanceof RenderType r && r.name.equals(name) && Objects.equals(r.texture, texture);
    }

    @Override public int hashCode() { return Objects.hash(name, texture); }

    @Override public String toString() {
        return "RenderType[" + name + ":CompositeState[texture[" + Optional.ofNullable(texture) + "]]]";
    }
}
