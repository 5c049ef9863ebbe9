/*
 * Runs an automated client-side check of ZonaDetector. A client tick handler walks a state
 * machine: it waits for the title screen, creates a fixed-seed creative world, and then handles
 * each case in turn. For each case it teleports the player on the integrated server thread, waits,
 * reads the zone on the client and records a JSON entry. The fields etapa, ticks, caso and
 * detalleLugar are written from both the client tick and the server task posted by mover. After
 * the last case it writes the report and stops the game, and nothing happens unless the system
 * property is set.
 */
package dev.welvezo.zona;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Lifecycle;

import dev.welvezo.WelveZo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Prueba automatica de ZonaDetector, que corre sola y SE CIERRA.
 *
 * Arranque:  -Dwelvezo.zonatest=true
 *
 * Crea un mundo nuevo, lleva al jugador a cada caso, espera y anota lo que
 * lee. Al acabar escribe zonatest.json en la carpeta del juego y cierra
 * Minecraft.
 */
@EventBusSubscriber(modid = "welvezo2", value = Dist.CLIENT)
public final class ZonaTest {

    private ZonaTest() {}

    /**
     * Boolean.getBoolean reads the system property once, when the class loads, and only the text
     * "true" (in any case) turns the test on.
     */
    private static final boolean ENABLED = Boolean.getBoolean("welvezo.zonatest");

    /** Un caso: zona esperada, dimension, bioma que buscar y donde poner al jugador. */
    private record Caso(String nombre, ZonaDetector.Zona esperada, ResourceKey<Level> dim,
                        Predicate<Holder<Biome>> bioma, boolean bioma3d, String donde) {}

    /**
     * Cases run in list order, because caso is an index into this list. Each donde value must
     * match a branch in lugar, or the found biome position is used as is. The Nether and End cases
     * pass a null predicate because lugar returns before reading it.
     */
    private static final List<Caso> CASOS = List.of(
            new Caso("llanura, al aire libre", ZonaDetector.Zona.SUPERFICIE, Level.OVERWORLD,
                    b -> b.is(Biomes.PLAINS), false, "suelo"),
            new Caso("pico de monta\u00f1a, al aire libre", ZonaDetector.Zona.SUPERFICIE, Level.OVERWORLD,
                    b -> b.is(Biomes.JAGGED_PEAKS) || b.is(Biomes.STONY_PEAKS) || b.is(Biomes.FROZEN_PEAKS),
                    false, "suelo"),
            new Caso("cueva DENTRO de la monta\u00f1a (alta)", ZonaDetector.Zona.CUEVA, Level.OVERWORLD,
                    b -> b.is(Biomes.JAGGED_PEAKS) || b.is(Biomes.STONY_PEAKS) || b.is(Biomes.FROZEN_PEAKS),
                    false, "hueco-25"),
            new Caso("cueva bajo la llanura (nivel del mar)", ZonaDetector.Zona.CUEVA, Level.OVERWORLD,
                    b -> b.is(Biomes.PLAINS), false, "hueco-14"),
            new Caso("cueva profunda (pizarra)", ZonaDetector.Zona.CUEVA_PROFUNDA, Level.OVERWORLD,
                    b -> b.is(Biomes.PLAINS), false, "y-40"),
            new Caso("lush caves (bioma de cueva)", ZonaDetector.Zona.CUEVA, Level.OVERWORLD,
                    b -> b.is(Biomes.LUSH_CAVES), true, "bioma"),
            new Caso("bajo el agua en el oceano", ZonaDetector.Zona.SUBMARINO, Level.OVERWORLD,
                    b -> b.is(Biomes.OCEAN) || b.is(Biomes.DEEP_OCEAN) || b.is(Biomes.COLD_OCEAN)
                            || b.is(Biomes.LUKEWARM_OCEAN),
                    false, "agua"),
            new Caso("volando alto sobre la llanura", ZonaDetector.Zona.CIELO, Level.OVERWORLD,
                    b -> b.is(Biomes.PLAINS), false, "aire+60"),
            new Caso("bajo el follaje de un bosque oscuro", ZonaDetector.Zona.SUPERFICIE, Level.OVERWORLD,
                    b -> b.is(Biomes.DARK_FOREST), false, "suelo"),
            new Caso("Nether", ZonaDetector.Zona.INFIERNO, Level.NETHER, null, false, "nether"),
            new Caso("End", ZonaDetector.Zona.END, Level.END, null, false, "end")
    );

    /**
     * MOVIENDO has no branch in tick, so the client does nothing until the server task switches to
     * ESPERANDO. FIN makes tick return at once.
     */
    private enum Etapa { TITULO, CREANDO, EN_MUNDO, MOVIENDO, ESPERANDO, FIN }

    private static Etapa etapa = Etapa.TITULO;
    private static int ticks;
    private static int caso;
    /**
     * Written by lugar and mover on the server thread and read by medir on the client. It stays
     * empty for the Nether and End cases, and becomes "NO_ENCONTRADO" when no spot was found.
     */
    private static String detalleLugar = "";

    private static final JsonArray resultados = new JsonArray();

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        if (!ENABLED || etapa == Etapa.FIN) return;
        var mc = Minecraft.getInstance();

        switch (etapa) {
            case TITULO -> {
                // etapa leaves TITULO before crear runs, so a new world is requested only once,
                // even though the world flow returns to a TitleScreen afterwards.
                if (mc.screen instanceof TitleScreen) {
                    etapa = Etapa.CREANDO;
                    crear(mc);
                }
            }
            case CREANDO -> {
                // The world counts as entered only when both the client level and the player
                // exist.
                if (mc.level != null && mc.player != null) {
                    etapa = Etapa.EN_MUNDO;
                    ticks = 0;
                }
            }
            case EN_MUNDO -> {
                // This first wait lets the spawn area load before the first biome search and
                // teleport.
                if (++ticks >= 40) { // ~2 s
                    caso = 0;
                    mover(mc);
                }
            }
            case ESPERANDO -> {
                // The wait starts when the server task sets ESPERANDO, so the 100 ticks give the
                // client time to receive the new chunks and light before reading. After the last
                // case, fin runs instead of another move.
                if (++ticks >= 100) { // ~5 s
                    medir(mc);
                    caso++;
                    if (caso >= CASOS.size()) fin(mc);
                    else mover(mc);
                }
            }
            default -> {}
        }
    }

    private static void crear(Minecraft mc) {
        GameRules rules = new GameRules();
        // Mob spawning and the day-night cycle are switched off, so nothing wanders in and the
        // time stays fixed across cases.
        rules.getRule(GameRules.RULE_DOMOBSPAWNING).set(false, null);
        rules.getRule(GameRules.RULE_DAYLIGHT).set(false, null);

        // The current time in milliseconds goes into the level name, so each run creates a new
        // save instead of reusing one.
        LevelSettings settings = new LevelSettings(
                "welvezo2-zonatest-" + System.currentTimeMillis(),
                GameType.CREATIVE, false, Difficulty.PEACEFUL, true, rules,
                WorldDataConfiguration.DEFAULT, Lifecycle.stable());

        // Semilla fija: el mismo mundo en cada corrida.
        mc.createWorldOpenFlows().createFreshLevel(
                settings.levelName(), settings, new WorldOptions(20260919L, false, false),
                r -> r.registryOrThrow(Registries.WORLD_PRESET).getHolderOrThrow(WorldPresets.NORMAL)
                        .value().createWorldDimensions(),
                new TitleScreen());
    }

    /** El teletransporte corre en el hilo del servidor integrado. */
    private static void mover(Minecraft mc) {
        // Set before the task is posted, so tick stops counting while the teleport is pending.
        etapa = Etapa.MOVIENDO;
        Caso c = CASOS.get(caso);

        var server = mc.getSingleplayerServer();
        server.execute(() -> {
            // Takes the first player in the list, who is the only one in a fresh single-player
            // world.
            var player = server.getPlayerList().getPlayers().get(0);
            var lvl = server.getLevel(c.dim());

            // Volando, para que no caiga.
            player.getAbilities().flying = true;
            // Sends the changed flying flag to the client.
            player.onUpdateAbilities();

            // Si buscar el sitio falla, se anota y se mide donde este el jugador.
            BlockPos destino;
            try {
                destino = lugar(lvl, player, c);
            } catch (RuntimeException ex) {
                // Search errors are logged and treated like "not found", so one bad case does not
                // stop the run.
                WelveZo.LOG.warn("[zonatest] caso '{}': {}", c.nombre(), ex.toString());
                destino = null;
            }
            if (destino == null) {
                detalleLugar = "NO_ENCONTRADO";
                destino = player.blockPosition();
            }

            // Adding 0.5 centres the player in the block, and the Y value is the feet position.
            player.teleportTo(lvl, destino.getX() + 0.5, destino.getY(), destino.getZ() + 0.5, 0, 0);
            WelveZo.LOG.info("[zonatest] caso {} '{}' -> {} {}",
                    caso, c.nombre(), c.dim().location(), destino.toShortString());

            // The counter resets here, on the server thread, only after the teleport has been
            // done.
            etapa = Etapa.ESPERANDO;
            ticks = 0;
        });
    }

    private static BlockPos lugar(ServerLevel lvl, ServerPlayer player, Caso c) {
        detalleLugar = "";
        if (c.dim() == Level.NETHER) {
            // A hollow is cut at a fixed point so the player does not start inside netherrack.
            return hueco(lvl, new BlockPos(0, 64, 0));
        }
        if (c.dim() == Level.END) {
            return new BlockPos(100, 50, 0);
        }
        // Searches up to 6400 blocks around the player, every 32 blocks horizontally. Cave biomes
        // change with height, so they are checked every 8 blocks vertically instead of 64.
        Pair<BlockPos, Holder<Biome>> hallado = lvl.findClosestBiome3d(c.bioma(), player.blockPosition(), 6400, 32,
                c.bioma3d() ? 8 : 64);
        if (hallado == null) {
            return null;
        }
        BlockPos b = hallado.getFirst();
        // Loads the chunk first so the heightmap below is filled in.
        lvl.getChunk(b);
        // The NO_LEAVES heightmap gives the ground under tree canopies, so in the dark forest case
        // the player stands below the leaves.
        int suelo = lvl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, b.getX(), b.getZ());
        detalleLugar = "bioma en " + b.toShortString() + ", suelo Y=" + suelo;

        return switch (c.donde()) {
            case "suelo" -> new BlockPos(b.getX(), suelo, b.getZ());
            case "hueco-25" -> hueco(lvl, new BlockPos(b.getX(), suelo - 25, b.getZ()));
            case "hueco-14" -> hueco(lvl, new BlockPos(b.getX(), suelo - 14, b.getZ()));
            case "y-40" -> hueco(lvl, new BlockPos(b.getX(), -40, b.getZ()));
            case "bioma" -> hueco(lvl, b);
            // Four blocks below sea level, which puts the eyes in water when the ocean floor there
            // is deeper.
            case "agua" -> new BlockPos(b.getX(), lvl.getSeaLevel() - 4, b.getZ());
            // With the feet 60 blocks up, profundidad is about -61 (for example ground 64, eye
            // block 125). That is below -40, so the result is CIELO when techo is 0.
            case "aire+60" -> new BlockPos(b.getX(), suelo + 60, b.getZ());
            default -> b;
        };
    }

    /** Vacia de aire 5x3x5 bloques desde los pies y devuelve los pies. */
    private static BlockPos hueco(ServerLevel lvl, BlockPos pies) {
        // Clears 5 by 5 columns, 3 blocks high (75 blocks). Flag 3 updates neighbours and sends
        // the change to clients.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                for (int dy = 0; dy <= 2; dy++) {
                    lvl.setBlock(pies.offset(dx, dy, dz), Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }
        return pies;
    }

    private static void medir(Minecraft mc) {
        Caso c = CASOS.get(caso);
        // Reads on the client level from the eye position, the same way the detector is used
        // during play.
        ZonaDetector.Lectura l = ZonaDetector.leer(mc.level, mc.player.getEyePosition());

        JsonObject o = new JsonObject();
        o.addProperty("caso", c.nombre());
        o.addProperty("esperada", c.esperada().name());
        o.addProperty("detectada", l.zona().name());
        o.addProperty("ok", l.zona() == c.esperada());
        o.addProperty("lugar", detalleLugar);
        o.addProperty("dimension", mc.level.dimension().location().toString());
        o.addProperty("bioma", l.bioma() + " (" + l.tipoBioma() + ")");
        o.addProperty("y", l.y());
        o.addProperty("suelo_local", l.suelo());
        o.addProperty("profundidad", l.profundidad());
        o.addProperty("luz_cielo", l.luzCielo());
        o.addProperty("techo", l.techo());
        // Rounded to two decimals, for example 0.4375 becomes 0.44.
        o.addProperty("apertura", Math.round(l.apertura() * 100) / 100f);

        resultados.add(o);
        WelveZo.LOG.info("[zonatest] {} -> {} ({})", c.nombre(), l.zona(), o);
    }

    private static void fin(Minecraft mc) {
        etapa = Etapa.FIN;
        int ok = 0;
        // Counts the entries whose ok flag is true, which gives the summary in the form "9 de 11".
        for (var r : resultados) if (r.getAsJsonObject().get("ok").getAsBoolean()) ok++;
        JsonObject rep = new JsonObject();
        rep.addProperty("aciertos", ok + " de " + resultados.size());
        rep.add("casos", resultados);
        var out = mc.gameDirectory.toPath().resolve("zonatest.json");
        try {
            Files.writeString(out, new GsonBuilder().setPrettyPrinting().create().toJson(rep),
                    StandardCharsets.UTF_8);
        } catch (Exception ex) {
            WelveZo.LOG.error("[zonatest] reporte", ex);
        }
        WelveZo.LOG.info("[zonatest] RESULTADO {} de {}", ok, resultados.size());
        // Closes Minecraft once the report is written, or once the error has been logged if
        // writing failed.
        mc.stop();
    }
}
