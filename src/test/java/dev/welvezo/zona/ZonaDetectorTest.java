/*
 * Builds a small Level by hand, whose chunks are made on first request as solid stone up to y 63,
 * with lighting. It carves air and water into that level and checks the zone ZonaDetector.leer
 * reports at points inside. The same level changes between assertions, so a shaft dug late turns a
 * cave into surface. Nether and End use fresh levels of those dimensions.
 */
package dev.welvezo.zona;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ZonaDetectorTest {

    /** Un nivel chico hecho a mano: roca maciza hasta y 63 (el suelo queda en 64), con su luz. */
    private static final class Nivel extends Level {
        /**
         * Chunks are kept by ChunkPos.asLong so blocks set by llenar stay for later reads; any
         * chunk asked for is built on demand regardless of cargar.
         */
        private final Map<Long, LevelChunk> chunks = new HashMap<>();
        private final LevelLightEngine luz = new LevelLightEngine(this);
        private final ChunkSource fuente = new ChunkSource() {
            @Override public LevelChunk getChunk(int x, int z, boolean cargar) {
                return chunks.computeIfAbsent(ChunkPos.asLong(x, z), k -> roca(x, z));
            }

            @Override public LevelLightEngine getLightEngine() { return luz; }

            @Override public int getLoadedChunksCount() { return chunks.size(); }
        };

        Nivel(ResourceKey<Level> dim) { super(dim, typeOf(dim), false); }

        private LevelChunk roca(int x, int z) {
            LevelChunk c = new LevelChunk(this, new ChunkPos(x, z), BuiltInRegistries.BIOME.getHolderOrThrow(Biomes.PLAINS));
            BlockState roca = Blocks.STONE.defaultBlockState();
            // Column index i gives x = i & 15 and z = i >> 4, and y & 15 is the height within the
            // section that getSectionIndex(y) picked.
            for (int y = getMinBuildHeight(); y < 64; y++)
                for (int i = 0; i < 256; i++) c.getSection(c.getSectionIndex(y)).setBlockState(i & 15, y & 15, i >> 4, roca);
            // Heightmaps and light are computed after the stone is in place, so they reflect the
            // finished chunk.
            for (Heightmap.Types t : Heightmap.Types.values()) c.getOrCreateHeightmap(t).refresh();
            luz.lightChunk(c);
            return c;
        }

        void llenar(int x0, int y0, int z0, int x1, int y1, int z1, BlockState s) {
            // Bounds are inclusive; flag 3 is Minecraft's notify-neighbours plus send-to-clients.
            for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) setBlock(new BlockPos(x, y, z), s, 3);
        }

        @Override public ChunkSource getChunkSource() { return fuente; }

        @Override public Entity getEntity(int id) { return null; }

        @Override public List<Player> players() { return List.of(); }

        @Override protected Iterable<Entity> allEntities() { return List.of(); }
    }

    @BeforeAll
    static void registros() { BuiltInRegistries.bootstrap(); }

    private static ZonaDetector.Zona en(Level l, double x, double y, double z) {
        return ZonaDetector.leer(l, new Vec3(x, y, z)).zona();
    }

    @Test
    void cadaLugarDelMundoDaSuZona() {
        Nivel n = new Nivel(Level.OVERWORLD);
        // Two 5 by 3 by 5 air pockets, one at y 40 to 42 under 21 blocks of stone and one at y -40
        // to -38. The pool is water from 45 to 62 with an air layer at 63, open to the sky.
        n.llenar(-2, 40, -2, 2, 42, 2, Blocks.AIR.defaultBlockState());
        n.llenar(-2, -40, -2, 2, -38, 2, Blocks.AIR.defaultBlockState());
        n.llenar(30, 45, 30, 40, 62, 40, Blocks.WATER.defaultBlockState());
        n.llenar(30, 63, 30, 40, 63, 40, Blocks.AIR.defaultBlockState());
        // Heights are a standing player's eye, floor plus 1.62: 65.62 stands on the stone top at
        // 64, 41.62 in the upper pocket and -38.38 in the deep one.
        assertEquals(ZonaDetector.Zona.SUPERFICIE, en(n, 0.5, 65.62, 0.5));
        assertEquals(ZonaDetector.Zona.CIELO, en(n, 0.5, 130, 0.5));
        assertEquals(ZonaDetector.Zona.CUEVA, en(n, 0.5, 41.62, 0.5));
        assertEquals(ZonaDetector.Zona.CUEVA_PROFUNDA, en(n, 0.5, -38.38, 0.5));
        assertEquals(ZonaDetector.Zona.SUBMARINO, en(n, 35.5, 55.62, 35.5));
        // Un pozo abierto al cielo encima del hueco ya no es cueva: entra la luz.
        n.llenar(0, 43, 0, 0, 63, 0, Blocks.AIR.defaultBlockState());
        assertEquals(ZonaDetector.Zona.SUPERFICIE, en(n, 0.5, 41.62, 0.5));
        assertEquals(ZonaDetector.Zona.INFIERNO, en(new Nivel(Level.NETHER), 0.5, 70, 0.5));
        assertEquals(ZonaDetector.Zona.END, en(new Nivel(Level.END), 0.5, 70, 0.5));
    }
}
