package dev.welvezo.client;

import dev.welvezo.WelveZo;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Prueba de extremo a extremo de la grabacion animada.
 *
 *  Se activa con -Dwelvezo.animtest=true: al llegar a la pantalla de titulo crea un mundo
 *  plano, spawnea varios mobs, los graba 4 s con AnimRecorder y escribe el resultado en
 *  welvezo-exports/animtest.json. Cada paso se registra en el log con [animtest].
 *
 *  Sin la propiedad no hace nada. */
@EventBusSubscriber(modid = "welvezo2", value = Dist.CLIENT)
public final class AnimSelfTest {
    /**
     * Read once from the JVM system property.
     */
    private static final boolean ENABLED = Boolean.getBoolean("welvezo.animtest");
    /** Mobs que se spawnean y graban. */
    private static final String[] MOBS = {
        "minecraft:cow",
        "minecraft:zombie",
        "minecraft:chicken",
        "minecraft:frog",
        "minecraft:camel",
        "minecraft:allay",
        "minecraft:iron_golem",
    };

    /**
     * Moves forward on client ticks, one stage at a time, and stops at DONE.
     */
    private static Stage stage = Stage.WAIT_TITLE;
    private static int ticks;
    /**
     * Written on the server thread and read on the client thread, so access is synchronized.
     */
    private static final List<java.util.UUID> spawned = new ArrayList<>();

    private enum Stage { WAIT_TITLE, CREATING, IN_WORLD, SPAWNED, RECORDING, DONE }

    private AnimSelfTest() {}

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        if (!ENABLED || stage == Stage.DONE) return;
        Minecraft mc = Minecraft.getInstance();
        switch (stage) {
            case WAIT_TITLE -> {
                if (mc.screen instanceof net.minecraft.client.gui.screens.TitleScreen) {
                    // The stage changes before createWorld, so the world is created only once.
                    stage = Stage.CREATING;
                    createWorld(mc);
                }
            }
            case CREATING -> {
                if (mc.level != null && mc.player != null) { stage = Stage.IN_WORLD; ticks = 0; }
            }
            case IN_WORLD -> {
                // margen (3 s) para que cargue el mundo antes de spawnear
                if (++ticks >= 60) { stage = Stage.SPAWNED; ticks = 0; spawn(mc); }
            }
            case SPAWNED -> {
                if (++ticks >= 40) {   // margen para que aparezcan en el cliente
                    List<Entity> targets = new ArrayList<>();
                    // Client and server entities are different objects, so they are matched by
                    // UUID.
                    for (Entity e : mc.level.entitiesForRendering()) {
                        synchronized (spawned) { if (spawned.contains(e.getUUID())) targets.add(e); }
                    }
                    stage = Stage.RECORDING;
                    WelveZo.LOG.info("[animtest] {} mobs en el cliente", targets.size());
                    AnimRecorder.start(targets, 4.0f, AnimSelfTest::report);
                    // Sin mobs no hay grabacion ni aviso de fin: el reporte sale vacio y el juego cierra igual.
                    if (targets.isEmpty()) report(List.of());
                }
            }
        }
    }

    /** Mundo plano de test, nuevo en cada corrida (no depende de un mundo existente). */
    private static void createWorld(Minecraft mc) {
        // The timestamp gives a fresh save name on each run.
        String name = "welvezo2-animtest-" + System.currentTimeMillis();
        net.minecraft.world.level.GameRules rules = new net.minecraft.world.level.GameRules();
        rules.getRule(net.minecraft.world.level.GameRules.RULE_DOMOBSPAWNING).set(false, null);  // solo nuestros mobs
        rules.getRule(net.minecraft.world.level.GameRules.RULE_DAYLIGHT).set(false, null);       // sin ciclo de dia
        rules.getRule(net.minecraft.world.level.GameRules.RULE_WEATHER_CYCLE).set(false, null); // sin ciclo de clima
        net.minecraft.world.level.LevelSettings settings = new net.minecraft.world.level.LevelSettings(
                name, net.minecraft.world.level.GameType.CREATIVE, false,
                net.minecraft.world.Difficulty.EASY, true, rules,
                net.minecraft.world.level.WorldDataConfiguration.DEFAULT, com.mojang.serialization.Lifecycle.stable());
        // Fixed seed, so runs are repeatable.
        net.minecraft.world.level.levelgen.WorldOptions options = new net.minecraft.world.level.levelgen.WorldOptions(1234L, false, false);
        mc.createWorldOpenFlows().createFreshLevel(
                name, settings, options,
                registries -> registries.registryOrThrow(net.minecraft.core.registries.Registries.WORLD_PRESET)
                        .getHolderOrThrow(net.minecraft.world.level.levelgen.presets.WorldPresets.FLAT)
                        .value().createWorldDimensions(),
                new net.minecraft.client.gui.screens.TitleScreen());
    }

    private static void spawn(Minecraft mc) {
        net.minecraft.server.MinecraftServer server = mc.getSingleplayerServer();
        // Only works with an integrated singleplayer server.
        if (server == null) return;
        server.execute(() -> {
            // Uses the first player on the server.
            net.minecraft.server.level.ServerPlayer player = server.getPlayerList().getPlayers().get(0);
            net.minecraft.server.level.ServerLevel level = player.serverLevel();
            double px = player.getX(), pz = player.getZ();
            for (int i = 0; i < MOBS.length; i++) {
                net.minecraft.world.entity.EntityType<?> type =
                        net.minecraft.world.entity.EntityType.byString(MOBS[i]).orElse(null);
                if (type == null) continue;
                Entity e = type.create(level);
                if (e == null) continue;
                // En fila frente al jugador, a su misma altura; luego caminan hacia adelante.
                double x = px - 12 + i * 4, z = pz + 6;
                e.moveTo(x, player.getY(), z, 0.0f, 0.0f);
                // Persistence keeps the mobs from despawning during the test.
                if (e instanceof net.minecraft.world.entity.Mob m) m.setPersistenceRequired();
                if (level.addFreshEntity(e)) {
                    synchronized (spawned) { spawned.add(e.getUUID()); }
                    if (e instanceof net.minecraft.world.entity.Mob m)
                        m.getNavigation().moveTo(x + 3, player.getY(), z + 12, 1.0);
                }
            }
            WelveZo.LOG.info("[animtest] spawneados {}", spawned.size());
        });
    }

    private static void report(List<String> lines) {
        Minecraft mc = Minecraft.getInstance();
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        com.google.gson.JsonArray arr = new com.google.gson.JsonArray();
        lines.forEach(arr::add);
        o.add("resultados", arr);
        java.nio.file.Path out = mc.gameDirectory.toPath().resolve("welvezo-exports").resolve("animtest.json");
        try {
            java.nio.file.Files.createDirectories(out.getParent());
            java.nio.file.Files.writeString(out, new com.google.gson.GsonBuilder().setPrettyPrinting().create().toJson(o),
                    java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception e) {
            WelveZo.LOG.error("[animtest] no se pudo escribir el reporte", e);
        }
        WelveZo.LOG.info("[animtest] RESULTADO: {}", o);
        // Set before stop() so no further tick runs the test again.
        stage = Stage.DONE;
        mc.stop();  // cierra el juego al terminar
    }
}
