package dev.welvezo.export;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.welvezo.WelveZo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

/** Resolutor de texturas para el exportador: dado un {@code ResourceLocation} ({@code "textures/entity/skeleton/skeleton.png"})
 * lee el PNG que esta encima (el normal, el de parche de bioma, el de un mod... lo que este).
 * Cache en memoria: el mismo PNG alimenta todos los recortes de todas las piezas.
 */
public final class Textures implements GlbExporter.TextureSource {

    private final Map<String, byte[]> cache = new HashMap<>();
    private final Map<String, GlbExporter.Recorte> recortes = new HashMap<>();
    /** Metricas de la sesion de export. */
    public int bajadasGpu;
    public int recortesHechos;
    /** Recortes reutilizados en vez de remuestreados (cache compartida entre piezas). */
    public int recortesReusados;

    @Override
    public GlbExporter.Recorte recorte(String clave) {
        GlbExporter.Recorte r = recortes.get(clave);
        // Only hits are counted. A miss returns null and counts nothing.
        if (r != null) recortesReusados++;
        return r;
    }

    @Override
    public void guardarRecorte(String clave, GlbExporter.Recorte r) {
        recortes.put(clave, r);
        // Every store is counted, including one that replaces an existing key.
        recortesHechos++;
    }
    /** Solo las texturas que se usaron, para volcarlas sueltas junto al glb. */
    private final Map<String, byte[]> used = new LinkedHashMap<>();

    @Override
    public byte[] read(String texture) throws IOException {
        // A null or empty name returns null instead of throwing, so callers must handle null.
        if (texture == null || texture.isEmpty()) return null;
        // On a cache hit the texture is still recorded as used. Putting an existing key again
        // keeps its first position in the LinkedHashMap, so writeLoose writes textures in order of
        // first use.
        byte[] cached = cache.get(texture);
        if (cached != null) {
            used.put(texture, cached);
            return cached;
        }

        ResourceLocation loc = ResourceLocation.tryParse(texture);
        // A malformed name becomes an IOException, the same error type callers get for a missing
        // texture.
        if (loc == null) throw new IOException("ruta de textura invalida: " + texture);

        Minecraft mc = Minecraft.getInstance();
        // Primero el resource manager.
        Optional<Resource> res = mc.getResourceManager().getResource(loc);
        if (res.isEmpty()) {
            // No esta en el resource manager: se intenta bajar de la textura ya subida a la GPU.
            byte[] png = fromGpu(mc, loc);
            // Counted before the null check, so bajadasGpu counts GPU attempts, including failed
            // ones.
            bajadasGpu++;
            if (png == null) {
                throw new IOException("no existe en el resource manager ni en la GPU: " + loc);
            }
            cache.put(texture, png);
            used.put(texture, png);
            return png;
        }
        try (InputStream in = res.get().open()) {
            byte[] png = in.readAllBytes();
            cache.put(texture, png);
            used.put(texture, png);
            return png;
        }
    }

    /** Baja de la GPU el PNG que ya esta subido a un AbstractTexture. */
    private static byte[] fromGpu(Minecraft mc, ResourceLocation loc) throws IOException {
        AbstractTexture tex = mc.getTextureManager().getTexture(loc, null);
        if (tex == null) return null;
        // The level-parameter queries and downloadTexture read whichever texture is bound, so the
        // bind must come first. The texture stays bound afterwards.
        RenderSystem.bindTexture(tex.getId());
        // 3553 = GL_TEXTURE_2D, 4096 = GL_TEXTURE_WIDTH, 4097 = GL_TEXTURE_HEIGHT
        int w = GlStateManager._getTexLevelParameter(3553, 0, 4096);
        int h = GlStateManager._getTexLevelParameter(3553, 0, 4097);
        // A zero or negative size means level 0 holds no image, which is treated like a missing
        // texture.
        if (w <= 0 || h <= 0) return null;
        // try-with-resources frees the native image buffer even when encoding throws.
        try (NativeImage img = new NativeImage(w, h, false)) {
            img.downloadTexture(0, false);
            return img.asByteArray();
        }
    }

    /** Vuelca las texturas usadas como archivos sueltos junto al glb, con el nombre de su recurso ({@code nether_planks.png}). */
    public int writeLoose(Path dir) {
        int written = 0;
        Set<String> nombres = new HashSet<>();
        for (var e : used.entrySet()) {
            String name = e.getKey();
            // los atlas se saltan: no son una textura, son muchas pegadas
            if (name.contains("/atlas/")) continue;
            int slash = name.lastIndexOf('/');
            String file = slash >= 0 ? name.substring(slash + 1) : name;
            // otra textura ya tomo ese nombre: esta va con su recurso entero
            if (!nombres.add(file.toLowerCase())) file = name.replace(':', '_').replace('/', '_');
            // For example "foo" becomes "foo.png".
            if (!file.toLowerCase().endsWith(".png")) file = file + ".png";
            try {
                Files.write(dir.resolve(file), e.getValue());
                written++;
            } catch (IOException ex) {
                WelveZo.LOG.warn("no se pudo escribir la textura {}", file, ex);
            }
        }
        return written;
    }

    /**
     * Includes atlas entries that writeLoose skips, so this can be larger than writeLoose's
     * result.
     */
    public int count() {
        return used.size();
    }
}
