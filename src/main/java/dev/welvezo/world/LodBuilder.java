package dev.welvezo.world;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;

/**
 * El LOD propio: terreno de color liso, sin texturas, más allá del radio de detalle. Un tile cubre 64x64 bloques en
 * celdas cuadradas, más gruesas cuanto más lejos; cada celda es una tapa a la altura del suelo más las paredes que
 * bajan hacia las celdas vecinas más bajas. Solo se arma sobre chunks cargados.
 */
public final class LodBuilder {

    private LodBuilder() {}

    /** Altura y color {@code 0xAARRGGBB} por columna, reusados entre tandas de la misma toma. */
    private static final Map<Long, int[]> columnas = new HashMap<>();

    /** Olvida las columnas leídas: la toma nueva vuelve a mirar el mundo. */
    public static void olvidarColores() {
        columnas.clear();
    }

    /** Lado de la celda en bloques según la distancia al sujeto: 2 cerca, hasta 16 lejos. Siempre divide 64. */
    public static int celda(double distancia) {
        return distancia < 128 ? 2 : distancia < 256 ? 4 : distancia < 512 ? 8 : 16;
    }

    /**
     * Vértices del tile (tx, tz) relativos a {@code min}: x, y, z, u, v, normal y color. Las celdas dentro del radio de
     * detalle alrededor de {@code sujeto} no se arman (ahí van los bloques reales); los chunks cubiertos se anotan en
     * {@code chunksLod}.
     */
    public static List<float[]> tile(ClientLevel level, int tx, int tz, BlockPos min, BlockPos sujeto, int detalle,
                                     Set<Long> chunksLod, Set<Long> chunksReales) {
        int c = celda(Math.hypot(tx * 64 + 32.0 - sujeto.getX(), tz * 64 + 32.0 - sujeto.getZ()));
        int n = 64 / c;
        int[][] alto = new int[n][n];
        int[][] color = new int[n][n];
        boolean[][] hay = new boolean[n][n];
        for (int i = 0; i < n; i++) {
            for (int k = 0; k < n; k++) {
                int x = tx * 64 + i * c, z = tz * 64 + k * c;
                double d = Math.hypot(x + c / 2.0 - sujeto.getX(), z + c / 2.0 - sujeto.getZ());
                long chunk = ((long) ((x + c / 2) >> 4) << 32) ^ (((z + c / 2) >> 4) & 0xFFFFFFFFL);
                // Dentro del detalle, o sobre un chunk con bloques reales grabados, van los bloques de verdad.
                if (d < detalle || chunksReales.contains(chunk)) continue;
                int[] col = columna(level, x + c / 2, z + c / 2);
                if (col == null) continue;
                hay[i][k] = true;
                alto[i][k] = col[0];
                color[i][k] = col[1];
                chunksLod.add(chunk);
            }
        }
        List<float[]> out = new ArrayList<>();
        int ox = min.getX(), oy = min.getY(), oz = min.getZ();
        for (int i = 0; i < n; i++) {
            for (int k = 0; k < n; k++) {
                if (!hay[i][k]) continue;
                float x0 = tx * 64 + i * c - ox, z0 = tz * 64 + k * c - oz, x1 = x0 + c, z1 = z0 + c, y = alto[i][k] - oy;
                float col = Float.intBitsToFloat(color[i][k]);
                quad(out, col, 0, 1, 0, x0, y, z0, x0, y, z1, x1, y, z1, x1, y, z0);
                // Paredes hacia las vecinas más bajas del mismo tile.
                if (i + 1 < n && hay[i + 1][k] && alto[i + 1][k] < alto[i][k]) {
                    float b = alto[i + 1][k] - oy;
                    quad(out, col, 1, 0, 0, x1, y, z0, x1, y, z1, x1, b, z1, x1, b, z0);
                }
                if (i > 0 && hay[i - 1][k] && alto[i - 1][k] < alto[i][k]) {
                    float b = alto[i - 1][k] - oy;
                    quad(out, col, -1, 0, 0, x0, y, z1, x0, y, z0, x0, b, z0, x0, b, z1);
                }
                if (k + 1 < n && hay[i][k + 1] && alto[i][k + 1] < alto[i][k]) {
                    float b = alto[i][k + 1] - oy;
                    quad(out, col, 0, 0, 1, x1, y, z1, x0, y, z1, x0, b, z1, x1, b, z1);
                }
                if (k > 0 && hay[i][k - 1] && alto[i][k - 1] < alto[i][k]) {
                    float b = alto[i][k - 1] - oy;
                    quad(out, col, 0, 0, -1, x0, y, z0, x1, y, z0, x1, b, z0, x0, b, z0);
                }
            }
        }
        return out;
    }

    /** {altura del tope, color} de la columna, o null si su chunk no está cargado. */
    private static int[] columna(ClientLevel level, int x, int z) {
        long clave = ((long) x << 32) ^ (z & 0xFFFFFFFFL);
        int[] hecha = columnas.get(clave);
        if (hecha != null) return hecha;
        LevelChunk ch = WorldCapture.chunkReal(level, x >> 4, z >> 4);
        if (ch == null) return null;
        int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(x, y, z);
        MapColor mc;
        BlockState st;
        do {
            p.setY(p.getY() - 1);
            st = level.getBlockState(p);
            mc = st.getMapColor(level, p);
        } while (mc == MapColor.NONE && p.getY() > level.getMinBuildHeight());
        int[] col = {p.getY() + 1, 0xFF000000 | mc.col};
        columnas.put(clave, col);
        return col;
    }

    private static void quad(List<float[]> out, float color, float nx, float ny, float nz, float... v) {
        for (int q = 0; q < 4; q++) {
            out.add(new float[]{v[q * 3], v[q * 3 + 1], v[q * 3 + 2], 0, 0, nx, ny, nz, color});
        }
    }
}
