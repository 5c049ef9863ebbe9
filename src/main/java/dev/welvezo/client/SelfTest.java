/*
 * Runs an unattended client-side test as a state machine that advances once per client tick. It
 * waits for the title screen, creates a flat creative world, then waits a fixed number of ticks.
 * Next, on the integrated server thread, it spawns one frozen entity per registered type in a grid
 * around the first player. Later it exports each of those entities as the client sees it and
 * writes a JSON summary. The server task fills a UUID-to-id map that the client thread copies
 * under the same lock, and once the stage reaches DONE every later tick returns at once.
 */
package dev.welvezo.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.welvezo.WelveZo;
import dev.welvezo.export.ExportService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * El probador.
 *
 * Todo en cliente, sin red: crea un mundo de prueba, invoca una entidad de cada
 * tipo que el registry conozca, exporta cada una y deja el resultado en un JSON.
 * Se dispara con {@code -Dwelvezo.selftest=true}.
 * {@code -Dwelvezo.selftest.quit=true} cierra el cliente al terminar, para
 * correrlo sin nadie mirando.
 */
@EventBusSubscriber(modid = "welvezo2", value = Dist.CLIENT)
public final class SelfTest {

    /**
     * Both flags are read from system properties once, when the class loads; they are true only
     * when the property equals "true", ignoring case.
     */
    private static final boolean ENABLED = Boolean.getBoolean("welvezo.selftest");
    private static final boolean QUIT = Boolean.getBoolean("welvezo.selftest.quit");

    /**
     * At the normal 20 ticks per second this is about 3 seconds after joining the world, and the
     * export wait below is about 15 seconds after spawning.
     */
    private static final int SPAWN_AT_TICK = 60;   // Ticks de espera antes de spawnear.
    private static final int EXPORT_AT_TICK = 300; // Ticks de espera antes de exportar.
    /**
     * Distance in blocks between neighbouring cells of the spawn grid.
     */
    private static final int SPACING = 4;

    /**
     * Stages only move forward, so each step's action runs at most once per client session.
     */
    private enum Stage { WAIT_TITLE, CREATING, IN_WORLD, SPAWNED, DONE }

    /**
     * Client-thread state; ticks is reset on entering IN_WORLD and again on entering SPAWNED, so
     * each wait counts from its own start.
     */
    private static Stage stage = Stage.WAIT_TITLE;
    private static int ticks;
    /**
     * Written on the server thread inside the spawn task and copied on the client thread in
     * exportAll, both while synchronized on this map; insertion order keeps the report in registry
     * order.
     */
    private static final Map<UUID, String> spawned = new LinkedHashMap<>();
    /**
     * Appended by the spawn task and read only when the report is built.
     */
    private static final List<String> spawnErrors = new ArrayList<>();

    private SelfTest() {}

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        if (!ENABLED || stage == Stage.DONE) return;

        Minecraft mc = Minecraft.getInstance();
        switch (stage) {
            case WAIT_TITLE -> {
                // The stage changes before createWorld, so the title screen created for the world
                // flow cannot trigger a second world on a later tick.
                if (mc.screen instanceof TitleScreen) {
                    stage = Stage.CREATING;
                    createWorld(mc);
                }
            }
            case CREATING -> {
                // A level and a player both existing marks the end of world loading; only then
                // does the spawn countdown start.
                if (mc.level != null && mc.player != null) {
                    stage = Stage.IN_WORLD;
                    ticks = 0;
                }
            }
            case IN_WORLD -> {
                // Pre-increment means the spawn fires on exactly the 60th tick spent in this
                // stage.
                if (++ticks >= SPAWN_AT_TICK) {
                    stage = Stage.SPAWNED;
                    ticks = 0;
                    spawnAll(mc);
                }
            }
            case SPAWNED -> {
                // DONE is set before exporting, so an exception thrown inside exportAll cannot
                // make a later tick run the export again.
                if (++ticks >= EXPORT_AT_TICK) {
                    stage = Stage.DONE;
                    exportAll(mc);
                    // Stopping happens only after the report has been written or its failure
                    // logged.
                    if (QUIT) mc.stop();
                }
            }
            default -> {}
        }
    }

    /**
     * Campo plano, creativo, con cheats, sin mobs espontaneos, sin ciclo de dia
     * ni de clima.
     */
    private static void createWorld(Minecraft mc) {
        // The millisecond timestamp keeps each run's save name distinct from earlier runs.
        String name = "welvezo-selftest-" + System.currentTimeMillis();
        net.minecraft.world.level.GameRules rules = new net.minecraft.world.level.GameRules();
        rules.getRule(net.minecraft.world.level.GameRules.RULE_DOMOBSPAWNING).set(false, null);
        rules.getRule(net.minecraft.world.level.GameRules.RULE_DAYLIGHT).set(false, null);
        rules.getRule(net.minecraft.world.level.GameRules.RULE_WEATHER_CYCLE).set(false, null);

        // Arguments in order: save name, creative mode, not hardcore, normal difficulty, commands
        // allowed, and the rules built above.
        net.minecraft.world.level.LevelSettings settings =
                new net.minecraft.world.level.LevelSettings(name,
                        net.minecraft.world.level.GameType.CREATIVE, false,
                        net.minecraft.world.Difficulty.NORMAL, true, rules,
                        net.minecraft.world.level.WorldDataConfiguration.DEFAULT,
                        com.mojang.serialization.Lifecycle.stable());

        WelveZo.LOG.info("[selftest] creando mundo {}", name);
        // Fixed seed 1234 with structures and bonus chest off, dimensions taken from the flat
        // preset in the registries, and a fresh title screen as the screen to return to.
        mc.createWorldOpenFlows().createFreshLevel(name, settings,
                new net.minecraft.world.level.levelgen.WorldOptions(1234L, false, false),
                registries -> registries
                        .registryOrThrow(net.minecraft.core.registries.Registries.WORLD_PRESET)
                        .getHolderOrThrow(net.minecraft.world.level.levelgen.presets.WorldPresets.FLAT)
                        .value().createWorldDimensions(),
                new TitleScreen());
    }

    private static void spawnAll(Minecraft mc) {
        var server = mc.getSingleplayerServer();
        // Without an integrated server nothing can be spawned, so the test ends here and exportAll
        // is never reached, which means no report file is written.
        if (server == null) {
            WelveZo.LOG.error("[selftest] no hay servidor integrado");
            stage = Stage.DONE;
            return;
        }
        // Spawning is queued onto the server thread so that all world changes happen there rather
        // than on the client thread.
        server.execute(() -> {
            // Takes the first listed player, which assumes the local player has already joined the
            // integrated server.
            ServerPlayer player = server.getPlayerList().getPlayers().get(0);
            ServerLevel level = player.serverLevel();

            List<EntityType<?>> types = new ArrayList<>();
            // Every registered type except the player goes into the list, in registry order; i
            // still counts types that are later skipped, so those leave empty grid cells.
            for (EntityType<?> t : BuiltInRegistries.ENTITY_TYPE) {
                if (t != EntityType.PLAYER) types.add(t);
            }

            // Grid width is the rounded-up square root of the type count; for example, 130 types
            // give sqrt ≈ 11.4, so side 12 and a 12×12 grid.
            int side = (int) Math.ceil(Math.sqrt(types.size()));
            for (int i = 0; i < types.size(); i++) {
                EntityType<?> t = types.get(i);
                String id = String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(t));
                try {
                    Entity e = t.create(level);
                    // Types that produce no entity are skipped silently, with no entry in
                    // spawnErrors.
                    if (e == null) continue;

                    // Non-exportable entities are dropped before they are ever added to the level,
                    // so the spawn count covers only exportable types.
                    if (!ExportService.isExportable(e)) {
                        // Lo que no se puede exportar no se deja en el mundo.
                        e.discard();
                        continue;
                    }

                    // Column is i % side and row is i / side, both shifted by half the width so
                    // the grid is centred on the player; with side 12, i = 13 is column 1, row 1,
                    // giving offsets of (1 − 6) × 4 = −20 blocks in x and in z.
                    double x = player.getX() + ((i % side) - side / 2.0) * SPACING;
                    double z = player.getZ() + ((i / side) - side / 2.0) * SPACING;
                    e.moveTo(x, player.getY() + 1.0, z, 180f, 0f);

                    // Quietos, sin gravedad e inmortales.
                    e.setNoGravity(true);
                    e.setInvulnerable(true);
                    // Only Mob instances have AI to switch off, and persistence keeps them from
                    // despawning during the export wait.
                    if (e instanceof Mob m) {
                        m.setNoAi(true);
                        m.setPersistenceRequired();
                    }
                    // Only entities the level accepts are recorded for export; a refusal is noted
                    // by type id instead.
                    if (level.addFreshEntity(e)) {
                        synchronized (spawned) { spawned.put(e.getUUID(), id); }
                    } else {
                        spawnErrors.add(id + ": addFreshEntity rechazo la entidad");
                    }
                } catch (RuntimeException ex) {
                    spawnErrors.add(id + ": " + ex);
                }
            }
            WelveZo.LOG.info("[selftest] spawneados {} de {} tipos", spawned.size(), types.size());
        });
    }

    /**
     * Runs on the client thread and matches each spawned UUID against the client's own copy of the
     * entity, because the export works on client-side entities.
     */
    private static void exportAll(Minecraft mc) {
        JsonArray results = new JsonArray();
        int ok = 0, rigged = 0, failed = 0, missing = 0;

        Map<UUID, Entity> client = new LinkedHashMap<>();
        // Matching relies on the client copies carrying the same UUIDs as the server entities
        // recorded in spawned.
        for (Entity e : mc.level.entitiesForRendering()) client.put(e.getUUID(), e);

        Map<UUID, String> copy;
        // The map is copied while holding the lock, and the long export loop then runs on the copy
        // without holding it.
        synchronized (spawned) { copy = new LinkedHashMap<>(spawned); }

        for (Map.Entry<UUID, String> s : copy.entrySet()) {
            JsonObject r = new JsonObject();
            r.addProperty("id", s.getValue());

            Entity e = client.get(s.getKey());
            // A spawned entity that never reached the client is reported with status
            // no_llego_al_cliente and counted as missing, without any export attempt.
            if (e == null) {
                r.addProperty("status", "no_llego_al_cliente");
                missing++;
                results.add(r);
                continue;
            }

            try {
                var res = ExportService.export(e, true);
                r.addProperty("status", "ok");
                r.addProperty("file", res.file().toString());
                r.addProperty("bones", res.bones());
                r.addProperty("vertices", res.vertices());
                r.addProperty("passes", res.passes());
                r.addProperty("textures", res.textures());
                JsonArray w = new JsonArray();
                res.warnings().forEach(w::add);
                r.add("warnings", w);
                ok++;
                // Only exports with more than one bone count as rigged, so with_rig never exceeds
                // exported.
                if (res.bones() > 1) rigged++;
            } catch (Exception ex) {
                r.addProperty("status", "error");
                r.addProperty("error", String.valueOf(ex));
                failed++;
                WelveZo.LOG.error("[selftest] fallo {}", s.getValue(), ex);
            }
            results.add(r);
        }

        // Each copied entry lands in exactly one of exported, failed or not_on_client, so those
        // three always add up to spawned.
        JsonObject report = new JsonObject();
        report.addProperty("spawned", copy.size());
        report.addProperty("exported", ok);
        report.addProperty("with_rig", rigged);
        report.addProperty("failed", failed);
        report.addProperty("not_on_client", missing);
        JsonArray se = new JsonArray();
        spawnErrors.forEach(se::add);
        report.add("spawn_errors", se);
        report.add("results", results);

        // The report goes to welvezo-exports/selftest.json under the game directory, replacing any
        // report from an earlier run.
        Path out = mc.gameDirectory.toPath().resolve("welvezo-exports").resolve("selftest.json");
        // A write failure is only logged; the summary line below is still printed with the
        // intended path.
        try {
            Files.createDirectories(out.getParent());
            Files.writeString(out, new GsonBuilder().setPrettyPrinting().create().toJson(report),
                    StandardCharsets.UTF_8);
        } catch (Exception ex) {
            WelveZo.LOG.error("[selftest] no se pudo escribir el reporte", ex);
        }
        WelveZo.LOG.info("[selftest] RESULTADO: {} spawneados, {} exportados ({} con rig), {} fallaron, {} no llegaron. Reporte: {}",
                copy.size(), ok, rigged, failed, missing, out);
    }
}
