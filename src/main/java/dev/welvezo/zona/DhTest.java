/*
 * Runs a real-world field test as a per-tick state machine on the client tick. It opens a named
 * world or creates a new normal one, flies the player 30 blocks above the terrain and waits
 * ESPERA_DH ticks. It then either travels east while recording, or captures the full map (and
 * optionally a chunk box) before a fixed recording. Each stage advances the static etapa and
 * resets the shared ticks counter, and world changes are queued onto the integrated server thread
 * with execute. The recorder's completion callback sets FIN and stops the client, which ends the
 * test.
 */
package dev.welvezo.zona;

import com.mojang.serialization.Lifecycle;

import dev.welvezo.WelveZo;
import dev.welvezo.mapa.MapaGrande;
import dev.welvezo.mapa.PantallaElegirMobs;
import dev.welvezo.mapa.PantallaExportando;
import dev.welvezo.mapa.PantallaMapa;
import dev.welvezo.mapa.Seleccion;
import dev.welvezo.world.WorldRecorder;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Prueba de campo con mundo real. Se activa con {@code -Dwelvezo.dhtest=true}.
 *
 * <pre>
 * etapa 1  crea (o abre) un mundo, se posa a 30 sobre lo más alto y deja
 *          pasar el tiempo para que Distant Horizons teselee la zona
 * etapa 2  mapa completo: captura
 * etapa 3  si se pide una caja, fija la demarcación y vuelve a capturar
 * etapa 4  graba una toma y termina tras el render
 * </pre>
 */
@EventBusSubscriber(modid = "welvezo2", value = Dist.CLIENT)
public final class DhTest {

    /**
     * Every other property below is only read while this one is true, because the tick handler
     * returns at once without it.
     */
    private static final boolean ENABLED = Boolean.getBoolean("welvezo.dhtest");

    /** Ticks (20/s) que se deja pasar antes de mirar. */
    private static final int ESPERA_DH = Integer.getInteger("welvezo.dhtest.espera", 3000);

    /** Mundo concreto a abrir; sin él se crea uno normal nuevo. */
    private static final String MUNDO = System.getProperty("welvezo.dhtest.mundo");

    /** Si se captura el mapa completo antes de grabar. */
    private static final boolean MAPA = Boolean.getBoolean("welvezo.dhtest.mapa");

    /** Semilado en bloques de la caja de demarcación (0 = sin caja). */
    private static final int ZONA = Integer.getInteger("welvezo.dhtest.zona", 0);

    /** Bloques que se viaja al este mientras se graba (0 = sin viaje). */
    private static final int VIAJE = Integer.getInteger("welvezo.dhtest.viaje", 0);

    /** Si se generan mobs y se prueba la pantalla de elegir mobs. */
    private static final boolean ELEGIR = Boolean.getBoolean("welvezo.dhtest.elegir");

    /** Ticks con la pantalla de elegir mobs abierta. */
    private static int elegirTicks;

    /**
     * Stages run in declaration order, except that VIAJANDO and MAPA_VIAJE are entered straight
     * from ESPERANDO_DH when VIAJE is positive, and GRABANDO is entered from ESPERANDO_DH,
     * MAPA_TODO or MAPA_ZONA.
     */
    private enum Etapa { TITULO, CREANDO, ESPERANDO_DH, MAPA_TODO, MAPA_ZONA, GRABANDO, VIAJANDO, MAPA_VIAJE, FIN }

    /**
     * This field is written both here and from the recorder's completion callback.
     */
    private static Etapa etapa = Etapa.TITULO;
    /**
     * The counter is shared by all stages and is set to 0 on every stage change, so each stage
     * counts from its own start.
     */
    private static int ticks;
    private DhTest() {}

    /** Punto de partida del viaje. */
    private static double viajeX0;
    /**
     * The altitude is kept fixed for the whole trip, so the player does not follow the terrain
     * while travelling.
     */
    private static double viajeY;

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        // Once FIN is reached the handler stays inert, and nothing resets etapa.
        if (!ENABLED || etapa == Etapa.FIN) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        switch (etapa) {

            case TITULO -> {
                if (mc.screen instanceof TitleScreen) {
                    etapa = Etapa.CREANDO;
                    // Opening an existing world skips world creation, and the next tick proceeds
                    // to CREANDO in the same way.
                    if (MUNDO != null) {
                        mc.createWorldOpenFlows().openWorld(MUNDO, () -> mc.setScreen(new TitleScreen()));
                        return;
                    }
                    // Natural mob spawning and the daylight cycle are turned off, so the only mobs
                    // are those spawned for ELEGIR and the lighting stays the same during
                    // captures.
                    GameRules rules = new GameRules();
                    rules.getRule(GameRules.RULE_DOMOBSPAWNING).set(false, null);
                    rules.getRule(GameRules.RULE_DAYLIGHT).set(false, null);
                    LevelSettings st = new LevelSettings(
                            "welvezo2-dhtest-" + System.currentTimeMillis(),
                            GameType.CREATIVE, false, Difficulty.PEACEFUL, true,
                            rules, WorldDataConfiguration.DEFAULT, Lifecycle.stable());
                    // The level name doubles as the save folder name and includes the current
                    // time, so each run gets a fresh world, while the fixed seed gives the same
                    // terrain every time.
                    mc.createWorldOpenFlows().createFreshLevel(st.levelName(), st,
                            new WorldOptions(20260919L, false, false),
                            r -> r.registryOrThrow(Registries.WORLD_PRESET)
                                    .getHolderOrThrow(WorldPresets.NORMAL).value().createWorldDimensions(),
                            new TitleScreen());
                }
            }

            case CREANDO -> {
                // This stage waits as many ticks as needed until the client has both a level and a
                // player.
                if (mc.level == null || mc.player == null) {
                    return;
                }
                etapa = Etapa.ESPERANDO_DH;
                ticks = 0;
                // Vuela y se coloca 30 bloques sobre el terreno.
                var server = mc.getSingleplayerServer();
                // In singleplayer the first entry in the player list is the local player, and that
                // assumption is repeated in every server-side block.
                server.execute(() -> {
                    var player = server.getPlayerList().getPlayers().get(0);
                    player.getAbilities().flying = true;
                    player.onUpdateAbilities();
                    // The MOTION_BLOCKING heightmap gives the top solid or fluid surface at the
                    // player's column. For example, if it reads 72, the player is placed at y =
                    // 102.
                    int y = player.serverLevel().getHeight(
                            Heightmap.Types.MOTION_BLOCKING,
                            player.getBlockX(), player.getBlockZ()) + 30;
                    player.teleportTo(player.serverLevel(), player.getX(), y, player.getZ(), 0f, 12f);
                });
            }

            case ESPERANDO_DH -> {
                ticks++;
                // A progress line is logged every 400 ticks, which is every 20 seconds.
                if (ticks % 400 == 0) {
                    WelveZo.LOG.info("[dhtest] esperando a DH ({} s)", ticks / 20);
                }
                if (ticks >= ESPERA_DH) {
                    ticks = 0;
                    // Mobs junto al jugador para probar la pantalla de
                    // elegir mobs.
                    if (ELEGIR && mc.getSingleplayerServer() != null) {
                        var server = mc.getSingleplayerServer();
                        server.execute(() -> {
                            var player = server.getPlayerList().getPlayers().get(0);
                            var lv = player.serverLevel();
                            // The list holds seven entries, and the repeats are deliberate: three
                            // cows, two chickens, one sheep and one villager. They are spaced 2
                            // blocks apart eastward, from x+3 to x+15, and placed 4 blocks south.
                            List<EntityType<? extends AgeableMob>> tipos =
                                    List.of(EntityType.COW, EntityType.COW, EntityType.COW,
                                            EntityType.CHICKEN, EntityType.CHICKEN, EntityType.SHEEP,
                                            EntityType.VILLAGER);
                            for (int i = 0; i < tipos.size(); i++) {
                                var bp = BlockPos.containing(
                                        player.getX() + 3 + i * 2.0, player.getY() - 2, player.getZ() + 4);
                                tipos.get(i).spawn(lv, bp, MobSpawnType.COMMAND);
                            }
                        });
                    }
                    // Travelling takes priority over both the map captures and the plain
                    // recording. This recording is not given a short end here; it is stopped
                    // explicitly in MAPA_VIAJE.
                    if (VIAJE > 0 && mc.player != null) {
                        viajeX0 = mc.player.getX();
                        viajeY = mc.player.getY();
                        etapa = Etapa.VIAJANDO;
                        WorldRecorder.start(64, 30f, 3600f, dir -> {
                            WelveZo.LOG.info("[dhtest] RESULTADO escena {}", dir);
                            etapa = Etapa.FIN;
                            mc.stop();
                        });
                        WelveZo.LOG.info("[dhtest] viaje de {} bloques al este desde x={}", VIAJE, (int) viajeX0);
                        return;
                    }
                    // When MAPA is false, recording starts directly without any map capture.
                    if (MAPA) {
                        etapa = Etapa.MAPA_TODO;
                        mc.setScreen(new PantallaMapa());
                    } else {
                        grabar(mc);
                    }
                }
            }

            case MAPA_TODO -> {
                ticks++;
                // Tick 40 leaves the map screen two seconds to draw before the capture, and tick
                // 45 moves on five ticks later.
                if (ticks == 40) {
                    captura(mc, "dhtest-mapa-todo.png");
                } else if (ticks == 45) {
                    ticks = 0;
                    if (ZONA > 0 && mc.player != null) {
                        // Shifting right by 4 gives the chunk coordinate, rounding toward negative
                        // infinity. For example, block x = -20 gives chunk -2, and with ZONA = 100
                        // the box spans chunks -8 to 4.
                        int cx = mc.player.getBlockX() >> 4;
                        int cz = mc.player.getBlockZ() >> 4;
                        int r = ZONA >> 4;
                        Seleccion sel = new Seleccion(Seleccion.nombreDimension(mc.level),
                                cx - r, cz - r, cx + r, cz + r);
                        Seleccion.fijar(sel);
                        WelveZo.LOG.info("[dhtest] zona {}", sel);
                        // The map is closed and then opened again after the selection is fixed, so
                        // the second capture shows the selected box.
                        mc.setScreen(null);
                        mc.setScreen(new PantallaMapa());
                        etapa = Etapa.MAPA_ZONA;
                    } else {
                        mc.setScreen(null);
                        grabar(mc);
                    }
                }
            }

            case MAPA_ZONA -> {
                ticks++;
                if (ticks == 40) {
                    captura(mc, "dhtest-mapa-zona.png");
                } else if (ticks == 45) {
                    ticks = 0;
                    mc.setScreen(null);
                    grabar(mc);
                }
            }

            case GRABANDO -> {
                ticks++;
                // The mob-picker timeline uses elegirTicks, which is never reset, so it runs once.
                // Nothing here opens PantallaElegirMobs; the timeline only acts while that screen
                // is open.
                if (ELEGIR && mc.screen instanceof PantallaElegirMobs p) {
                    elegirTicks++;
                    // Prueba visual: captura, plegado de un tipo, captura
                    // otra vez y exportación.
                    if (elegirTicks == 40) {
                        WelveZo.LOG.info("[dhtest] pantalla de mobs abierta; juego en pausa: {}", mc.isPaused());
                        captura(mc, "dhtest-mobs-todos.png");
                    } else if (elegirTicks == 45) {
                        // Sólo jugadores, y se pliega el segundo tipo a mano.
                        p.soloJugadores();
                        // The row counts before and after the click are logged so the effect of
                        // folding the second type can be checked.
                        int antes = p.filas();
                        p.clicEnFila(2, true);
                        WelveZo.LOG.info("[dhtest] plegar el segundo tipo: filas {} -> {}",
                                antes, p.filas());
                    } else if (elegirTicks == 55) {
                        captura(mc, "dhtest-mobs-solo-jugador.png");
                    } else if (elegirTicks == 60) {
                        p.exportar();
                    }
                    return;
                }
                // Setting elegirTicks to 1000 both logs the export screen's pause state just once
                // and keeps the mob timeline from matching again.
                if (ELEGIR && mc.screen instanceof PantallaExportando && elegirTicks < 1000) {
                    elegirTicks = 1000;
                    // Se registra una vez si el juego se pausa con la
                    // pantalla de exportación.
                    WelveZo.LOG.info("[dhtest] pantalla de exportacion; juego en pausa: {}", mc.isPaused());
                }
            }

            case VIAJANDO -> {
                ticks++;
                // Avanza al este a 32 bloques por segundo.
                double x = viajeX0 + (ticks * 32.0 / 20.0);
                // The player is only teleported every 10 ticks, which makes jumps of 16 blocks
                // twice per second.
                if (ticks % 10 == 0) {
                    var server = mc.getSingleplayerServer();
                    server.execute(() -> {
                        var player = server.getPlayerList().getPlayers().get(0);
                        player.teleportTo(player.serverLevel(), x, viajeY, player.getZ(), -90f, 20f);
                    });
                }
                if (ticks % 400 == 0) {
                    WelveZo.LOG.info("[dhtest] viaje: x={} ; {}", (int) x, MapaGrande.estado());
                }
                // Requiring a multiple of 10 means the last teleport has already been queued. For
                // example, with VIAJE = 1000 the distance first reaches 1000 at tick 625, but the
                // stage ends at tick 630, 1008 blocks out.
                if (x - viajeX0 >= VIAJE && ticks % 10 == 0) {
                    etapa = Etapa.MAPA_VIAJE;
                    ticks = 0;
                }
            }

            case MAPA_VIAJE -> {
                ticks++;
                // After five seconds of standing still, the map state and the recorded chunk count
                // are logged, and then the map opens.
                if (ticks == 100) {
                    WelveZo.LOG.info("[dhtest] antes de abrir la O: {} ; {} chunks en la toma",
                            MapaGrande.estado(),
                            WorldRecorder.chunksDeLaToma().size());
                    mc.setScreen(new PantallaMapa());
                } else if (ticks == 140) {
                    captura(mc, "dhtest-mapa-viaje.png");
                } else if (ticks == 150) {
                    // Cierra el mapa, guarda las regiones y para la grabación.
                    mc.setScreen(null);
                    // This returns the number of regions written, which is logged before the
                    // recording stops.
                    int n = MapaGrande.guardarAhora();
                    WelveZo.LOG.info("[dhtest] guardadas ya {} regiones", n);
                    WorldRecorder.stop();
                }
            }

            default -> { }
        }
    }

    private static void grabar(Minecraft mc) {
        etapa = Etapa.GRABANDO;
        ticks = 0;
        // Completion sets FIN and stops the client, which is the normal end of a non-travel run.
        WorldRecorder.start(64, 30f, 10f, dir -> {
            WelveZo.LOG.info("[dhtest] RESULTADO escena {}", dir);
            etapa = Etapa.FIN;
            mc.stop();
        });
    }

    private static void captura(Minecraft mc, String nombre) {
        // The image is saved under the game directory's screenshots folder with the given name,
        // and the callback logs the result message.
        Screenshot.grab(mc.gameDirectory, nombre, mc.getMainRenderTarget(),
                m -> WelveZo.LOG.info("[dhtest] captura {}: {}", nombre, m.getString()));
    }
}
