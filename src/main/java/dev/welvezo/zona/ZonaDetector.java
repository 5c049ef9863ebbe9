package dev.welvezo.zona;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

/**
 * "En que zona esta la camara" (superficie, cielo, agua, cueva...), a partir
 * del bioma, la luz de cielo y el terreno medido alrededor del jugador.
 */
public final class ZonaDetector {

    /** Por debajo de esta Y una cueva cuenta como profunda. */
    private static final int Y_PROFUNDA = 0;

    private ZonaDetector() {}

    public enum Zona {
        SUPERFICIE("Superficie"),
        CIELO("Cielo"),
        SUBMARINO("Bajo el agua"),
        CUEVA("Cueva"),
        CUEVA_PROFUNDA("Cueva profunda"),
        INFIERNO("Infierno"),
        END("End"),
        OTRA_DIMENSION("Otra dimension");

        public final String nombre;

        Zona(String nombre) { this.nombre = nombre; }

        public boolean esSubterranea() {
            return this == CUEVA || this == CUEVA_PROFUNDA;
        }
    }

    /** Lo que se midio, para pintarlo en el panel de depuracion. */
    public record Lectura(
            Zona zona,
            String bioma,
            /** "monta\u00f1a" | "oceano" | ... segun las etiquetas del bioma. */
            String tipoBioma,
            /** 0..15, luz de cielo donde esta la camara. */
            int luzCielo,
            /** Y del primer aire sobre el terreno (sin hojas ni troncos); en
             *  el Nether y el End, la Y del jugador. */
            int suelo,
            /** suelo - y: positivo bajo tierra, negativo en el aire. */
            int profundidad,
            /** Cuantos bloques que bloquean hay ENCIMA del jugador, hasta el
             *  suelo o 64 bloques. */
            int techo,
            /** Fraccion 0..1 de puntos de alrededor con algo de luz de
             *  cielo. */
            float apertura,
            int y) {}

    /**
     * Built once when the class loads and shared by every reading. Offsets are x, y, z relative to
     * the eyes.
     */
    private static final int[][] MUESTRA = muestra();

    public static Lectura leer(Level level, Vec3 ojos) {
        BlockPos p = BlockPos.containing(ojos);
        Holder<Biome> bioma = level.getBiome(p);
        // "?" when the biome holder has no registry key.
        String nombreBioma = bioma.unwrapKey().map(k -> k.location().toString()).orElse("?");
        String tipo = tipoBioma(bioma);
        int luz = level.getBrightness(LightLayer.SKY, p);
        int y = p.getY();

        // Nether y End: la dimension basta.
        ResourceKey<Level> dim = level.dimension();
        if (dim == Level.NETHER) {
            // Here suelo is the player's Y, and depth, ceiling and openness are all 0, without
            // measuring terrain.
            return new Lectura(Zona.INFIERNO, nombreBioma, tipo, luz, y, 0, 0, 0f, y);
        }
        if (dim == Level.END) {
            return new Lectura(Zona.END, nombreBioma, tipo, luz, y, 0, 0, 0f, y);
        }

        int suelo = suelo(level, p.getX(), p.getZ());
        // Example: suelo 70 and eyes at Y 64 give 6.
        int profundidad = suelo - y;
        int techo = techo(level, p, suelo);
        float apertura = apertura(level, p);

        // A modded dimension that has sky light and no ceiling skips this and is judged by the
        // overworld rules below.
        boolean sinCielo = !level.dimensionType().hasSkyLight() || level.dimensionType().hasCeiling();
        if (dim != Level.OVERWORLD && sinCielo) {
            return new Lectura(Zona.OTRA_DIMENSION, nombreBioma, tipo, luz, suelo, profundidad, techo, apertura, y);
        }

        boolean biomaCueva = bioma.is(Biomes.LUSH_CAVES)
                || bioma.is(Biomes.DRIPSTONE_CAVES)
                || bioma.is(Biomes.DEEP_DARK)
                || bioma.is(Tags.Biomes.IS_CAVE)
                || bioma.is(Tags.Biomes.IS_UNDERGROUND);

        // en agua y viendo el cielo desde debajo
        boolean submarino = !level.getFluidState(p).isEmpty()
                && level.getFluidState(p).is(FluidTags.WATER)
                && level.canSeeSkyFromBelowWater(p);

        // Water with a view of the sky wins first. Cave biomes never count as open air, however
        // lit. CIELO needs more than 40 blocks of air under the eyes and nothing blocking
        // overhead.
        Zona zona;
        if (submarino) {
            zona = Zona.SUBMARINO;
        } else if (!biomaCueva && (luz >= 10 || techo < 3 || profundidad < 4)
                && (!(apertura < 0.15f) || techo < 3 || profundidad < 2)) {
            // Al aire: luz, poco techo o poco terreno encima, y alrededor se
            // ve cielo o apenas hay roca. Muy por encima del suelo y sin nada
            // encima es cielo.
            zona = (profundidad < -40 && techo == 0) ? Zona.CIELO : Zona.SUPERFICIE;
        } else {
            // Y below 0 or the deep dark makes it deep; every other cave is CUEVA.
            boolean profunda = y < Y_PROFUNDA || bioma.is(Biomes.DEEP_DARK);
            zona = profunda ? Zona.CUEVA_PROFUNDA : Zona.CUEVA;
        }

        return new Lectura(zona, nombreBioma, tipo, luz, suelo, profundidad, techo, apertura, y);
    }

    private static String tipoBioma(Holder<Biome> b) {
        // The first matching tag wins, so peaks are checked before mountains and mountains before
        // oceans or caves.
        if (b.is(Tags.Biomes.IS_MOUNTAIN_PEAK)) return "pico de monta\u00f1a";
        if (b.is(BiomeTags.IS_MOUNTAIN) || b.is(Tags.Biomes.IS_MOUNTAIN)) return "monta\u00f1a";
        if (b.is(BiomeTags.IS_HILL) || b.is(BiomeTags.IS_BADLANDS)) return "colinas";
        if (b.is(BiomeTags.IS_OCEAN) || b.is(BiomeTags.IS_DEEP_OCEAN)) return "oceano";
        if (b.is(Tags.Biomes.IS_CAVE) || b.is(Tags.Biomes.IS_UNDERGROUND)
                || b.is(Biomes.LUSH_CAVES) || b.is(Biomes.DRIPSTONE_CAVES) || b.is(Biomes.DEEP_DARK)) {
            return "subterraneo";
        }
        if (b.is(BiomeTags.IS_NETHER)) return "nether";
        if (b.is(BiomeTags.IS_END)) return "end";
        return "llano";
    }

    /**
     * El CUERPO del terreno: bajando desde el heightmap, el primer bloque que
     * bloquea el paso y NO es hoja ni tronco. Asi los arboles no cuentan
     * como suelo.
     */
    public static int suelo(Level level, int x, int z) {
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
        var m = new BlockPos.MutableBlockPos(x, top, z);
        int min = level.getMinBuildHeight();
        // The lowest build block is never tested. If nothing qualifies, the heightmap surface is
        // returned, trees included.
        while (m.getY() > min) {
            BlockState s = level.getBlockState(m);
            if (s.blocksMotion() && !s.is(BlockTags.LEAVES) && !s.is(BlockTags.LOGS)) {
                return m.getY() + 1; // el aire encima del primer bloque real
            }
            m.move(0, -1, 0);
        }
        return top + 1;
    }

    /**
     * Cuantos bloques que bloquean (sin contar hojas) hay encima de los pies,
     * hasta un bloque por encima del suelo o 64 bloques como mucho.
     */
    private static int techo(Level level, BlockPos p, int suelo) {
        int n = 0;
        var m = p.mutable();
        // Stops one block above the ground air or 64 blocks up, whichever is lower. With feet at Y
        // 40 and suelo 80 it scans 41..81. With feet at or above suelo+1 the loop never runs and
        // the result is 0. Logs are counted here, only leaves are skipped.
        int hasta = Math.min(suelo + 1, p.getY() + 64);
        for (int y = p.getY() + 1; y <= hasta; y++) {
            m.setY(y);
            BlockState s = level.getBlockState(m);
            if (s.blocksMotion() && !s.is(BlockTags.LEAVES)) {
                n++;
            }
        }
        return n;
    }

    /** Fraccion de los puntos de MUESTRA alrededor que tienen algo de luz de cielo. */
    private static float apertura(Level level, BlockPos p) {
        int conCielo = 0;
        var m = new BlockPos.MutableBlockPos();
        for (int[] d : MUESTRA) {
            m.set(p.getX() + d[0], p.getY() + d[1], p.getZ() + d[2]);
            if (level.getBrightness(LightLayer.SKY, m) > 0) {
                conCielo++;
            }
        }
        // Each of the 48 points weighs 1/48, about 0.021, so the 0.15 threshold in leer needs 8
        // lit points: 7 give 0.146, 8 give 0.167.
        return (float) conCielo / MUESTRA.length;
    }

    /** 48 puntos en espiral aurea, a 2..8 bloques en horizontal y de -3 a +3 en altura. */
    private static int[][] muestra() {
        int n = 48;
        int[][] out = new int[n][3];
        // The golden angle, about 2.39996 rad, spreads consecutive points evenly around the
        // circle.
        double oro = Math.PI * (3 - Math.sqrt(5));
        for (int i = 0; i < n; i++) {
            // Radius grows from about 2.61 for i=0 to about 7.97 for i=47 before rounding.
            double r = 2 + 6 * Math.sqrt((i + 0.5) / n);
            double a = i * oro;
            out[i][0] = (int) Math.round(Math.cos(a) * r);
            // Cycles -3..3, so heights repeat every 7 points.
            out[i][1] = i % 7 - 3;
            out[i][2] = (int) Math.round(Math.sin(a) * r);
        }
        return out;
    }
}
