/*
 * Creates a new creative, peaceful world with a fixed seed, mob spawning off and the daylight
 * cycle off. It moves the player along a scripted path by server-side teleports while
 * WorldRecorder records two scenes, and stops the game once the second scene's callback runs.
 * Stages advance on tick counters kept in static fields. Each step's position is computed on the
 * client tick but applied inside server.execute, so world edits and teleports happen on the server
 * thread. The first scene flies over the surface and then enters a tunnel carved under the ground;
 * the second runs along a tube carved in the nether near the origin.
 */
package dev.welvezo.zona;

import com.mojang.serialization.Lifecycle;

import dev.welvezo.WelveZo;
import dev.welvezo.world.WorldRecorder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Grabar un recorrido: crea un mundo normal en modo creativo, lleva al jugador volando sobre la
 * superficie y por un tunel, y luego por un tubo en el nether, grabando dos escenas.
 * Arranca con {@code -Dwelvezo.recorridotest=true}.
 */
@EventBusSubscriber(modid = "welvezo2", value = Dist.CLIENT)
public final class RecorridoTest {

    /**
     * Boolean.getBoolean is true only when the property's value is "true", ignoring case.
     */
    private static final boolean ENABLED = Boolean.getBoolean("welvezo.recorridotest");

    private enum Etapa { TITULO, CREANDO, EN_MUNDO, ESCENA1, NETHER_ESPERA, ESCENA2, FIN }

    private static Etapa etapa = Etapa.TITULO;
    private static int ticks;
    /**
     * Written by the server task at EN_MUNDO tick 20 and read by ESCENA1's server tasks, which are
     * only queued from tick 120 on.
     */
    private static BlockPos base;
    /**
     * Counts scenes whose recording callback has run; the second callback uses it in its log.
     */
    private static int escenas;

    private RecorridoTest() {}

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        if (!ENABLED || etapa == Etapa.FIN) return;
        Minecraft mc = Minecraft.getInstance();
        MinecraftServer server = mc.getSingleplayerServer();

        switch (etapa) {
            case TITULO -> {
                if (mc.screen instanceof TitleScreen) {
                    etapa = Etapa.CREANDO;
                    GameRules rules = new GameRules();
                    // The null server argument is needed because the rules are set before any
                    // server exists.
                    rules.getRule(GameRules.RULE_DOMOBSPAWNING).set(false, null);
                    rules.getRule(GameRules.RULE_DAYLIGHT).set(false, null); // cielo fijo para la foto
                    // The timestamp in the level name gives each run its own new save.
                    LevelSettings st = new LevelSettings(
                            "welvezo2-recorrido-" + System.currentTimeMillis(),
                            GameType.CREATIVE, false, Difficulty.PEACEFUL, true,
                            rules, WorldDataConfiguration.DEFAULT, Lifecycle.stable());
                    // Preset normal: overworld, nether y end.
                    mc.createWorldOpenFlows().createFreshLevel(st.levelName(), st,
                            new WorldOptions(20260919L, false, false),
                            r -> r.registryOrThrow(Registries.WORLD_PRESET)
                                    .getHolderOrThrow(WorldPresets.NORMAL)
                                    .value().createWorldDimensions(),
                            new TitleScreen());
                }
            }
            case CREANDO -> {
                if (mc.level != null && mc.player != null) {
                    etapa = Etapa.EN_MUNDO;
                    ticks = 0;
                }
            }
            case EN_MUNDO -> {
                // Flying is switched on and base is captured once, 20 ticks after entering the
                // world.
                if (++ticks == 20) {
                    server.execute(() -> {
                        ServerPlayer p = server.getPlayerList().getPlayers().get(0);
                        p.getAbilities().flying = true;
                        p.onUpdateAbilities();
                        base = p.blockPosition();
                    });
                }
                // Recording starts 120 ticks after entering the world, 100 ticks after the flight
                // setup.
                if (ticks >= 120) {
                    etapa = Etapa.ESCENA1;
                    ticks = 0;
                    // This callback only counts and logs; the first scene is ended by
                    // WorldRecorder.stop once ESCENA1 reaches 200 ticks.
                    WorldRecorder.start(64, 30f, 60f, dir -> {
                        escenas++;
                        WelveZo.LOG.info("[recorrido] escena {} lista: {}", escenas, dir);
                    });
                }
            }
            case ESCENA1 -> { // tramo 1: cielo abierto + tunel bajo el suelo
                ticks++;
                // A final copy of ticks is needed for the lambda and fixes the step at the value
                // it had when the task was queued.
                int t = ticks;
                server.execute(() -> {
                    ServerPlayer p = server.getPlayerList().getPlayers().get(0);
                    ServerLevel lvl = p.serverLevel();
                    if (t <= 120) {
                        // Moves 0.4 blocks per tick, truncated to a whole block; at t = 120 this
                        // gives base + 48, where the tunnel starts.
                        int x = base.getX() + (int) (t * 0.4);
                        int y = lvl.getHeight(Heightmap.Types.MOTION_BLOCKING, x, base.getZ()) + 2;
                        // Stays 2 blocks above the surface column. Yaw -90 faces +X, the direction
                        // of travel, and pitch 10 tilts the view slightly down.
                        p.teleportTo(lvl, x + 0.5, y, base.getZ() + 0.5, -90f, 10f);
                    } else {
                        int x0 = base.getX() + 48;
                        int suelo = lvl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x0, base.getZ());
                        // The tunnel floor is 20 blocks below the surface at the tunnel start.
                        int y = suelo - 20;
                        // Carving runs only on the first tunnel tick. It sets 40 x 3 x 3 = 360
                        // blocks to air, and flag 3 notifies neighbours and sends the change to
                        // clients.
                        if (t == 121) { // tajar un tunel en el suelo el primer tick
                            for (int dx = 0; dx < 40; dx++)for (int dy = 0; dy < 3; dy++)
                                for (int dz = -1; dz <= 1; dz++)
                                    lvl.setBlock(new BlockPos(x0 + dx, y + dy, base.getZ() + dz),
                                            Blocks.AIR.defaultBlockState(), 3);
                            // A torch sits 5 blocks in on the top layer of the tunnel's z + 1
                            // side.
                            lvl.setBlock(new BlockPos(x0 + 5, y + 2, base.getZ() + 1),
                                    Blocks.TORCH.defaultBlockState(), 3);
                        }
                        // Moves 0.3 blocks per tick; by t = 200 that is 79 x 0.3 = 23.7 blocks,
                        // well inside the 40-block tunnel.
                        p.teleportTo(lvl, x0 + (t - 121) * 0.3 + 0.5, y, base.getZ() + 0.5, -90f, 0f);
                    }
                });
                // Ends scene 1 after 200 ticks: 120 on the surface and 80 in the tunnel.
                if (ticks >= 200) {
                    WorldRecorder.stop();
                    etapa = Etapa.NETHER_ESPERA;
                    ticks = 0;
                    // tubo en el nether para la segunda escena
                    server.execute(() -> {
                        ServerPlayer p = server.getPlayerList().getPlayers().get(0);
                        ServerLevel n = server.getLevel(Level.NETHER);
                        // Clears a 34 x 4 x 5 tube (x -3..30, y 64..67, z -2..2) around the nether
                        // origin before the player is moved there.
                        for (int dx = -3; dx <= 30; dx++)for (int dy = 0; dy < 4; dy++)
                            for (int dz = -2; dz <= 2; dz++)
                                n.setBlock(new BlockPos(dx, 64 + dy, dz),
                                        Blocks.AIR.defaultBlockState(), 3);
                        // The level argument moves the player across dimensions into the nether.
                        p.teleportTo(n, 0.5, 64, 0.5, -90f, 0f);
                    });
                }
            }
            case NETHER_ESPERA -> {
                // Recording waits at least 100 ticks and for the client's own level to be the
                // nether.
                if (++ticks >= 100 && mc.level.dimension() == Level.NETHER) {
                    etapa = Etapa.ESCENA2;
                    ticks = 0;
                    WorldRecorder.start(64, 30f, 60f, dir -> {
                        escenas++;
                        WelveZo.LOG.info("[recorrido] escena {} lista: {}", escenas, dir);
                        // El juego cierra cuando la segunda escena ya esta exportada.
                        WelveZo.LOG.info("[recorrido] RESULTADO {} escenas", escenas);
                        // Stopping here, after the second scene is reported, means the game never
                        // closes before the export finishes.
                        mc.stop();
                    });
                }
            }
            case ESCENA2 -> {
                ticks++;
                int t = ticks;
                server.execute(() -> {
                    ServerPlayer p = server.getPlayerList().getPlayers().get(0);
                    // x = 0.5 + 0.3t reaches 24.5 at t = 80, short of the tube's far end at x =
                    // 30.
                    p.teleportTo(p.serverLevel(), 0.5 + t * 0.3, 64, 0.5, -90f, 0f);
                });
                // After stop, FIN only halts the path; the game itself stops from the scene 2
                // callback.
                if (ticks >= 80) {
                    WorldRecorder.stop();
                    etapa = Etapa.FIN;
                }
            }
            default -> { }
        }
    }
}
