package dev.welvezo.world;

import com.mojang.serialization.Codec;

import dev.welvezo.WelveZo;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerRO;
import net.minecraft.world.level.chunk.storage.RegionFile;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * Fotografía lo que se cargó del mundo hacia una carpeta en formato de Minecraft
 * (archivos de región .mca).
 *
 * Un chunk que falla se cuenta en un resumen y el juego sigue.
 *
 * La foto es lo que el cliente ya tiene cargado: lo que el jugador no vio no existe. Por
 * eso no pide chunks: cada chunk cargado se fotografía cuando entra y cuando el juego lo
 * descarga (así sobreviven los que caen del render por lejanía).
 */
@EventBusSubscriber(modid = "welvezo2", value = Dist.CLIENT)
public final class FotoMundo {
    private FotoMundo() {}

    // Se trabaja un rato acotado por tick, sin trabar el juego ni la carga de chunks.
    private static final long MS_POR_TICK = Long.getLong("welvezo.foto.msPorTick", 3L);
    private static final int ESPERA_MAXIMA_LUZ = 100;     // vueltas (una por tick) de espera por una luz que demora; pasando eso, va igual
    /**
     * The block-state codec is shared by every snapshot. Biomes get their own codec per snapshot
     * because their registry comes from the level being saved.
     */
    private static final Codec<PalettedContainer<BlockState>> BLOQUES = PalettedContainer.codecRW(
            Block.BLOCK_STATE_REGISTRY, BlockState.CODEC, PalettedContainer.Strategy.SECTION_STATES,
            Blocks.AIR.defaultBlockState());

    /**
     * Null whenever no snapshot is running. Every handler copies it to a local first, because
     * terminar() nulls it in the middle of their work.
     */
    private static Foto actual;

    public static boolean activa() { return actual != null; }

    /** Arranca la foto del mundo que se está jugando, hacia la carpeta dada. */
    public static void empezar(Path carpeta) {
        var mc = Minecraft.getInstance();
        // Does nothing without a loaded level, or while a snapshot is already running.
        if (mc.level == null || actual != null) return;
        try {
            actual = new Foto(carpeta, mc.level);
        } catch (RuntimeException e) {
            WelveZo.LOG.warn("foto: no se pudo empezar", e);
            actual = null;
            return;
        }
        // Si un chunk ya estaba cargado al arrancar, no entra solo por el evento: se pide el anillo.
        int r = mc.options.getEffectiveRenderDistance() + 2;
        var c = mc.player != null ? mc.player.chunkPosition() : new net.minecraft.world.level.ChunkPos(0, 0);
        for (int dx = -r; dx <= r; dx++)
            for (int dz = -r; dz <= r; dz++)
                if (mc.level.getChunkSource().getChunk(c.x + dx, c.z + dz, false) != null)
                    actual.pedir(c.x + dx, c.z + dz);
        WelveZo.LOG.info("foto: {} chunks cargados para fotografiar en {}", actual.pendientes.size(), carpeta);
    }

    /** Termina y cierra los archivos. Devuelve la carpeta foto/ lista, o null si no había foto. */
    public static Path terminar() {
        // Clearing the field before draining means events fired during the drain see no snapshot,
        // and a second call returns null.
        var f = actual;
        actual = null;
        if (f == null) return null;
        int antes = f.hechos;
        while (!f.pendientes.isEmpty()) f.paso(true);          // lo que quedó en la cola, ya
        f.cerrar();
        WelveZo.LOG.info("foto: {} chunks ({} en el cierre, {} al descargarse), {} sin luz completa, {} fallas; "
                + "{} perdidos (se descargaron antes de su turno y no volvieron)",
                f.hechos, f.hechos - antes, f.enDescarga, f.sinLuz, f.fallas, f.perdidos);
        return f.carpeta;
    }

    @SubscribeEvent
    public static void alCargarChunk(ChunkEvent.Load e) {
        var f = actual;
        // Only full client chunks are queued; other kinds of chunk are ignored.
        if (f == null || !e.getLevel().isClientSide() || !(e.getChunk() instanceof LevelChunk ch)) return;
        f.pedir(ch.getPos().x, ch.getPos().z);
    }

    // Justo antes de descargarse el chunk todavía está vivo: es el momento de fotografiarlo
    // si cae del render antes de su turno.
    @SubscribeEvent
    public static void alDescargarChunk(ChunkEvent.Unload e) {
        var f = actual;
        if (f == null || e.getLevel() != f.level || !(e.getChunk() instanceof LevelChunk ch)) return;
        f.alDescargar(ch);
    }

    // Si el mundo se va mientras la foto corre, la foto se cierra sola (lo hecho queda).
    @SubscribeEvent
    public static void alDescargarNivel(LevelEvent.Unload e) {
        var f = actual;
        if (f != null && e.getLevel() == f.level) terminar();
    }

    @SubscribeEvent
    public static void enTick(ClientTickEvent.Post e) {
        var f = actual;
        if (f == null) return;
        var mc = Minecraft.getInstance();
        // A level switch ends the snapshot before any step runs against the old level.
        if (mc.level != f.level) { terminar(); return; }
        long fin = System.nanoTime() + MS_POR_TICK * 1_000_000L;
        // Una vuelta por chunk y por tick: la espera de la luz se cuenta en ticks, no en giros de la cola.
        for (int n = f.pendientes.size(); n > 0 && !f.pendientes.isEmpty() && System.nanoTime() < fin; n--) f.paso(false);
    }

    /**
     * One running snapshot. Each queue entry holds the packed chunk position and the number of
     * ticks it has waited for light. pedidos holds every chunk ever queued, so a repeated load
     * adds nothing. sacados holds what has been written. archivos keeps one open region file per
     * packed region coordinate.
     */
    private static final class Foto {
        final Path carpeta, region;
        final Level level;
        final RegionStorageInfo info;
        final Codec<PalettedContainerRO<Holder<Biome>>> biomas;
        /**
         * Written into every chunk as DataVersion.
         */
        final int versionDeDatos = SharedConstants.getCurrentVersion().getDataVersion().getVersion();

        final Deque<long[]> pendientes = new ArrayDeque<>();   // cola: { chunkPos, esperas }
        final Set<Long> pedidos = new HashSet<>();
        final Set<Long> sacados = new HashSet<>();
        final Map<Long, RegionFile> archivos = new HashMap<>();
        int hechos, sinLuz, fallas, perdidos, enDescarga;

        Foto(Path carpeta, Level level) {
            this.carpeta = carpeta;
            this.region = carpeta.resolve("region");
            this.level = level;
            this.info = new RegionStorageInfo("welvezo-foto", level.dimension(), "chunk");
            var reg = level.registryAccess().registryOrThrow(Registries.BIOME);
            this.biomas = PalettedContainer.codecRO(reg.asHolderIdMap(), reg.holderByNameCodec(),
                    PalettedContainer.Strategy.SECTION_BIOMES, reg.getHolderOrThrow(Biomes.PLAINS));
        }

        void pedir(int cx, int cz) {
            long k = ChunkPos.asLong(cx, cz);
            if (pedidos.add(k)) pendientes.add(new long[]{k, 0});
        }

        /** Un paso de la cola: esperar la luz si todavía no está (forzar = al cerrar, sin esperar). */
        void paso(boolean forzar) {
            // Precondition: the queue is not empty; both callers check this before each call.
            var p = pendientes.poll();
            if (sacados.contains(p[0])) return;            // lo tomó la descarga del chunk mientras esperaba
            int cx = ChunkPos.getX(p[0]), cz = ChunkPos.getZ(p[0]);
            LevelChunk ch = level.getChunkSource().getChunk(cx, cz, false);
            // The chunk is removed from pedidos so that, if it loads again, the load event can
            // queue it anew.
            if (ch == null) { perdidos++; pedidos.remove(p[0]); return; }  // se descargó antes de su turno: se la perdió
            var luz = level.getChunkSource().getLightEngine();
            boolean lista = luzLista(luz, ch);
            // A chunk without light that still has waits left goes back to the end of the queue
            // with one more wait. On the 100th wait it is written anyway and counted in sinLuz.
            if (!lista && !forzar && p[1] < ESPERA_MAXIMA_LUZ) { p[1]++; pendientes.add(p); return; }
            if (!lista) sinLuz++;
            sacar(ch, luz);
        }

        void sacar(LevelChunk ch, LevelLightEngine luz) {
            // A chunk is marked as taken only after a successful write. A failed one stays
            // requested but untaken, so its unload tries once more.
            try {
                escribir(ch.getPos(), foto(ch, luz));
                hechos++;
                sacados.add(ch.getPos().toLong());
            } catch (IOException | RuntimeException e) {
                fallas++;
                WelveZo.LOG.debug("foto: fallo el chunk {}", ch.getPos(), e);
            }
        }

        /** El juego se lo está llevando: se fotografía en el momento si todavía no salió. */
        void alDescargar(LevelChunk ch) {
            long k = ch.getPos().toLong();
            if (!pedidos.contains(k) || sacados.contains(k)) return;   // no era nuestro, o ya está
            var luz = level.getChunkSource().getLightEngine();
            if (!luzLista(luz, ch)) sinLuz++;     // va con la luz que tenga, nunca se pierde
            sacar(ch, luz);
            enDescarga++;
        }

        /**
         * True only if every section of the chunk has light switched on. A chunk with no sections
         * counts as ready.
         */
        boolean luzLista(LevelLightEngine luz, LevelChunk ch) {
            for (int i = 0; i < ch.getSections().length; i++) {
                if (!luz.lightOnInSection(SectionPos.of(ch.getPos(), ch.getSectionYFromSectionIndex(i))))
                    return false;
            }
            return true;
        }

        CompoundTag foto(LevelChunk ch, LevelLightEngine luz) {
            CompoundTag t = new CompoundTag();
            var pos = ch.getPos();
            t.putInt("DataVersion", versionDeDatos);
            t.putInt("xPos", pos.x);
            // This is the lowest section index, not a block height.
            t.putInt("yPos", ch.getMinSection());
            t.putInt("zPos", pos.z);
            t.putString("Status", "minecraft:full");
            t.putLong("expo_tick", level.getGameTime());     // hora del mundo

            // Secciones: hay que cubrir también donde no hay bloques, porque ahí vive la luz del cielo.
            ListTag secciones = new ListTag();
            LevelChunkSection[] todas = ch.getSections();
            // Walks the light engine's range of sections rather than the chunk's, because light
            // can exist where the chunk has no section; such entries carry light only.
            for (int y = luz.getMinLightSection(); y < luz.getMaxLightSection(); y++) {
                int i = ch.getSectionIndexFromSectionY(y);
                boolean hay = i >= 0 && i < todas.length;
                DataLayer bloque = luz.getLayerListener(LightLayer.BLOCK).getDataLayerData(SectionPos.of(pos, y));
                DataLayer cielo = luz.getLayerListener(LightLayer.SKY).getDataLayerData(SectionPos.of(pos, y));
                if (!hay && bloque == null && cielo == null) continue;
                CompoundTag s = new CompoundTag();
                if (hay) {
                    s.put("block_states", BLOQUES.encodeStart(NbtOps.INSTANCE, todas[i].getStates()).getOrThrow());
                    s.put("biomes", biomas.encodeStart(NbtOps.INSTANCE, todas[i].getBiomes()).getOrThrow());
                }
                if (bloque != null && !bloque.isEmpty()) s.putByteArray("BlockLight", bloque.getData());
                if (cielo != null && !cielo.isEmpty()) s.putByteArray("SkyLight", cielo.getData());
                // Sections with neither blocks nor light data are left out. The cast keeps only
                // the low byte of y.
                if (!s.isEmpty()) { s.putByte("Y", (byte) y); secciones.add(s); }
            }
            t.put("sections", secciones);
            t.putBoolean("isLightOn", luzLista(luz, ch));

            ListTag datos = new ListTag();
            // A block entity that fails to save counts in fallas, but the chunk is still written
            // without it, so one chunk may count in both hechos and fallas.
            for (var be : ch.getBlockEntities().values()) {
                try { datos.add(be.saveWithFullMetadata(level.registryAccess())); } catch (RuntimeException ex) {
                    fallas++;
                    WelveZo.LOG.debug("foto: fallo un bloque con datos en {}", be.getBlockPos(), ex);
                }
            }
            t.put("block_entities", datos);

            CompoundTag alturas = new CompoundTag();
            for (var e : ch.getHeightmaps())
                alturas.put(e.getKey().getSerializationKey(), new LongArrayTag(e.getValue().getRawData()));
            t.put("Heightmaps", alturas);
            return t;
        }

        void escribir(ChunkPos pos, CompoundTag t) throws IOException {
            // Region files are opened lazily, one per region, and stay open until cerrar(). A
            // chunk at (40, -3) goes to r.1.-1.mca.
            long clave = ChunkPos.asLong(pos.getRegionX(), pos.getRegionZ());
            RegionFile rf = archivos.get(clave);
            if (rf == null) {
                Files.createDirectories(region);
                rf = new RegionFile(info,
                        region.resolve("r." + pos.getRegionX() + "." + pos.getRegionZ() + ".mca"), region, false);
                archivos.put(clave, rf);
            }
            try (DataOutputStream out = rf.getChunkDataOutputStream(pos)) { NbtIo.write(t, out); }
        }

        void cerrar() {
            // A close that fails is logged, and the remaining files are still closed.
            for (RegionFile rf : archivos.values()) {
                try { rf.close(); } catch (IOException e) { WelveZo.LOG.warn("foto: no se pudo cerrar un archivo de region", e); }
            }
            archivos.clear();
        }
    }
}
