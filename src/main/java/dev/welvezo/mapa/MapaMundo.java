package dev.welvezo.mapa;

import com.mojang.blaze3d.platform.NativeImage;

import dev.welvezo.WelveZo;
import dev.welvezo.world.WorldCapture;
import dev.welvezo.world.WorldRecorder;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * El mapa del mundo alrededor del jugador, hecho con los chunks que ya tiene el cliente, mas
 * las secciones de DH que grabo el recorder. La textura se arma una vez al crearlo.
 */
public final class MapaMundo {

    /** Ancho y alto del mapa en pixeles (un pixel son bloquesPorPixel bloques); x0 y z0 son la
     * esquina en bloques. */
    public final int ancho, alto, bloquesPorPixel, x0, z0;
    private final DynamicTexture textura;
    private final ResourceLocation id;
    /** Los chunks de los que hay columnas reales (los del radio del jugador). */
    private final Set<Long> chunksConDatos = new HashSet<>();
    /** Las secciones de DH con celdas, de columna mas ancha a mas fina. */
    private final List<SeccionDh> tilesDh = new ArrayList<>();

    private MapaMundo(int x0, int z0, int ancho, int alto, int bloquesPorPixel, DynamicTexture textura, ResourceLocation id) {
        this.x0 = x0;
        this.z0 = z0;
        this.ancho = ancho;
        this.alto = alto;
        this.bloquesPorPixel = bloquesPorPixel;
        this.textura = textura;
        this.id = id;
    }

    public ResourceLocation textura() {
        return id;
    }

    /** El chunk tiene columnas reales (el barrido por el radio del jugador las trajo)? */
    public boolean hayDatos(int chunkX, int chunkZ) {
        // Key layout: chunkX in the high 32 bits, chunkZ in the low 32, masked so a negative Z
        // does not sign-extend over X. For example, chunk (1, -1) gives 0x1_FFFFFFFF. It must
        // match the packing used when filling the set and the unpacking in limites.
        return chunksConDatos.contains((long) chunkX << 32 ^ chunkZ & 0xFFFFFFFFL);
    }

    public int chunksConDatos() {
        return chunksConDatos.size();
    }

    public List<SeccionDh> tilesDh() {
        return tilesDh;
    }

    /** Los limites en bloques {xMin, zMin, xMax, zMax} de los chunks propios y las secciones de
     * DH; si no hay ninguno, el rectangulo del mapa. */
    public int[] limites() {
        // Starts inverted so the first chunk or cell always replaces it; if nothing was seen, xMin
        // stays above xMax.
        int[] l = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (long k : chunksConDatos) {
            int cx = (int) (k >> 32);
            // The cast keeps the low 32 bits, which restores a negative Z; the arithmetic shift
            // above restores X with its sign.
            int cz = (int) k;
            l[0] = Math.min(l[0], cx << 4);
            l[1] = Math.min(l[1], cz << 4);
            // The +16 makes the maximum the exclusive edge of the chunk, so chunk 2 spans 32..48.
            l[2] = Math.max(l[2], (cx << 4) + 16);
            l[3] = Math.max(l[3], (cz << 4) + 16);
        }
        for (SeccionDh t : tilesDh) {
            for (long k : t.celdas()) {
                int cx = (int) (k >> 32);
                int cz = (int) k;
                l[0] = Math.min(l[0], cx << 4);
                l[1] = Math.min(l[1], cz << 4);
                l[2] = Math.max(l[2], (cx << 4) + 16);
                l[3] = Math.max(l[3], (cz << 4) + 16);
            }
        }
        // No chunks and no DH cells, so fall back to the rectangle the image covers.
        if (l[0] > l[2]) {
            return new int[]{x0, z0, x0 + ancho * bloquesPorPixel, z0 + alto * bloquesPorPixel};
        }
        return l;
    }

    public void cerrar() {
        if (id != null) {
            Minecraft.getInstance().getTextureManager().release(id);
        }
        if (textura != null) {
            textura.close();
        }
    }

    /**
     * Arma el mapa del mundo alrededor del jugador: un pixel por cada bloquesPorPixel bloques,
     * solo donde el cliente tiene el chunk cargado.
     */
    public static MapaMundo alrededorDelJugador(int radio, int bloquesPorPixel) {
        Minecraft mc = Minecraft.getInstance();
        Level level = mc.level;
        BlockPos centro = mc.player.blockPosition();
        int x0 = centro.getX() - radio;
        int z0 = centro.getZ() - radio;
        // Integer division. With radio 256 and 3 blocks per pixel this gives 170 px covering 510
        // blocks, so the far edge can fall short of centro + radio. A bloquesPorPixel of 0 throws
        // ArithmeticException.
        int lado = radio * 2 / bloquesPorPixel;
        NativeImage img = new NativeImage(lado, lado, false);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos p2 = new BlockPos.MutableBlockPos();
        Set<Long> conDatos = new HashSet<>();
        long t0 = System.currentTimeMillis();
        // The height of the pixel above in the same column, passed to MapaGrande.pixel; NaN means
        // there is no neighbour to compare with.
        double[] alturaPrevia = new double[lado];
        Arrays.fill(alturaPrevia, Double.NaN);
        // One-element out-parameter: pixel writes the height of the column it sampled into it.
        int[] altura = new int[1];
        for (int iz = 0; iz < lado; iz++) {
            for (int ix = 0; ix < lado; ix++) {
                int x = x0 + ix * bloquesPorPixel;
                int z = z0 + iz * bloquesPorPixel;
                // Only the chunk holding the pixel's corner block is checked, so a pixel spanning
                // two chunks is judged by the first.
                if (WorldCapture.chunkReal(level, x >> 4, z >> 4) == null) {
                    img.setPixelRGBA(ix, iz, 0);
                    // Reset so the next row in this column does not compare against a height from
                    // across a gap.
                    alturaPrevia[ix] = Double.NaN;
                    continue;
                }
                conDatos.add((long) (x >> 4) << 32 ^ (z >> 4) & 0xFFFFFFFFL);
                boolean damero = ((ix + iz) & 1) == 0;
                int color = MapaGrande.pixel(level, x, z, alturaPrevia[ix], damero, bloquesPorPixel, p, p2, altura);
                // A transparent result leaves the older height in place for the next row.
                if (color != 0) {
                    alturaPrevia[ix] = altura[0];
                }
                img.setPixelRGBA(ix, iz, color);
            }
        }
        // Setting the system property welvezo.mapa.png dumps the image to that path; a write
        // failure is only logged and the map is still built.
        String volcado = System.getProperty("welvezo.mapa.png");
        if (volcado != null) {
            try {
                img.writeToFile(Path.of(volcado));
                WelveZo.LOG.info("mapa volcado a {}", volcado);
            } catch (IOException e) {
                WelveZo.LOG.warn("no se pudo volcar el mapa", e);
            }
        }
        DynamicTexture tex = new DynamicTexture(img);
        // Every call registers a new texture, so the previous map should be closed with cerrar or
        // it stays registered.
        ResourceLocation id = mc.getTextureManager().register("welvezo_mapa", tex);
        MapaMundo out = new MapaMundo(x0, z0, lado, lado, bloquesPorPixel, tex, id);
        out.chunksConDatos.addAll(conDatos);
        // Las secciones de DH grabadas que tienen alguna celda.
        for (SeccionDh t : WorldRecorder.areasDh()) {
            if (t.celdas().length > 0) {
                out.tilesDh.add(t);
            }
        }
        // De columna mas ancha a mas fina: las finas quedan al final.
        out.tilesDh.sort((a, b) -> Integer.compare(b.columna(), a.columna()));
        // Computed after tilesDh is filled, so the logged bounds include the DH cells.
        int[] l = out.limites();
        WelveZo.LOG.info("mapa: {}x{} px ({} bloques por pixel), {} chunks del jugador, {} secciones de DH, todo entre X {}..{} Z {}..{}, {} ms",
                lado, lado, bloquesPorPixel, conDatos.size(), out.tilesDh.size(), l[0], l[2], l[1], l[3],
                System.currentTimeMillis() - t0);
        return out;
    }
}
