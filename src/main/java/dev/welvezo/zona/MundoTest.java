/*
 * Drives a one-shot client test run as a state machine advanced once per client tick. When the
 * title screen appears, it opens the save folder named by the property and moves the player onto
 * dry land near them, or else near the world spawn. It then waits a set number of ticks, walks the
 * player forward while WorldRecorder records, and stops the game from the recorder's callback.
 * Stage and counters are static fields shared across ticks, and each stage moves on only when its
 * condition holds, so the stages always run in declaration order. With the map-capture property
 * set, it calls MapaMundo instead of recording and exits.
 */
package dev.welvezo.zona;

import dev.welvezo.WelveZo;
import dev.welvezo.mapa.MapaMundo;
import dev.welvezo.world.WorldRecorder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Tramoya del rig: titulo -> mundo elegido -> salto a tierra firme -> espera -> grabacion -> sale.
 * Arranca con {@code -Dwelvezo.mundotest=<carpeta de saves>}; sin esa propiedad no hace nada.
 */
@EventBusSubscriber(modid = "welvezo2", value = Dist.CLIENT)
public final class MundoTest {

    /**
     * When null, the handler returns at once on every tick, so the class does nothing.
     */
    private static final String MUNDO = System.getProperty("welvezo.mundotest");
    /**
     * Ticks spent in ESPERANDO before recording starts; the default of 400 is about 20 seconds at
     * the normal 20 client ticks per second.
     */
    private static final int ESPERA = Integer.getInteger("welvezo.mundotest.espera", 400);
    /**
     * Passed unchanged as the first argument of WorldRecorder.start.
     */
    private static final int RADIO = Integer.getInteger("welvezo.mundotest.radio", 64);
    /** Segundos de grabacion. */
    private static final float SEGUNDOS = Float.parseFloat(
            System.getProperty("welvezo.mundotest.segundos", "12"));

    private enum Etapa { TITULO, ABRIENDO, ESPERANDO, GRABANDO, FIN }

    /**
     * Only moves forward; once FIN is reached, the early return keeps the handler idle for the
     * rest of the session.
     */
    private static Etapa etapa = Etapa.TITULO;
    private static int ticks;
    private static double x0, z0;
    private static float yaw;

    private MundoTest() {}

    /**
     * Busca en anillos de 16 bloques alrededor de (x0, z0), hasta 256 de radio, la primera columna
     * de tierra firme; null si no hay ninguna.
     */
    private static BlockPos tierraFirme(ServerLevel nivel, int x0, int z0) {
        // Scans 17 rings (r = 0, 16, ..., 256) on a 16-block grid, so nearer rings are always
        // tried before farther ones.
        for (int r = 0; r <= 256; r += 16) {
            for (int dx = -r; dx <= r; dx += 16) {
                for (int dz = -r; dz <= r; dz += 16) {
                    // Keeps only grid points on the ring's border, since inner points were covered
                    // by smaller rings; for r = 16 this leaves the 8 points of the 3x3 grid other
                    // than the centre.
                    if (r > 0 && Math.abs(dx) != r && Math.abs(dz) != r) continue;
                    int x = x0 + dx;
                    int z = z0 + dz;
                    // The heightmap gives the first free y above the top blocking block, ignoring
                    // leaves, so y - 1 is the surface block tested below.
                    int y = nivel.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                    BlockState abajo = nivel.getBlockState(new BlockPos(x, y - 1, z));
                    // tierra firme de verdad: sobre el nivel del mar, sin fluido ni aire debajo
                    // y a no mas de 2 bloques del suelo.
                    if (y > nivel.getSeaLevel() && abajo.getFluidState().isEmpty()
                            && !abajo.isAir() && y - ZonaDetector.suelo(nivel, x, z) <= 2) {
                        // Returns the first match in scan order (dx, then dz), not necessarily the
                        // closest point within that ring.
                        return new BlockPos(x, y, z);
                    }
                }
            }
        }
        return null;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        // Both checks come before any client or server access, so a disabled or finished run costs
        // nothing per tick.
        if (MUNDO == null || etapa == Etapa.FIN) return;
        Minecraft mc = Minecraft.getInstance();
        // Null until the integrated server is running; ABRIENDO waits for it before using it.
        MinecraftServer server = mc.getSingleplayerServer();

        switch (etapa) {
            case TITULO -> {
                if (mc.screen instanceof TitleScreen) {
                    // The stage changes before openWorld, so later ticks that still see a title
                    // screen do not open the world again.
                    etapa = Etapa.ABRIENDO;
                    WelveZo.LOG.info("[mundotest] abriendo {}", MUNDO);
                    mc.createWorldOpenFlows().openWorld(MUNDO, () -> mc.setScreen(new TitleScreen()));
                }
            }
            case ABRIENDO -> {
                // Waits until the client level, the local player and the integrated server all
                // exist.
                if (mc.level != null && mc.player != null && server != null) {
                    etapa = Etapa.ESPERANDO;
                    ticks = 0;
                    // The search and teleport run on the server thread, and index 0 is the only
                    // player in singleplayer; if both searches return null, the player stays where
                    // they loaded.
                    server.execute(() -> {
                        ServerPlayer p = server.getPlayerList().getPlayers().get(0);
                        ServerLevel nivel = p.serverLevel();
                        BlockPos destino = tierraFirme(nivel, p.getBlockX(), p.getBlockZ());
                        if (destino == null) {
                            destino = tierraFirme(nivel,
                                    nivel.getSharedSpawnPos().getX(), nivel.getSharedSpawnPos().getZ());
                        }
                        if (destino != null) {
                            // Adding 0.5 puts the player in the centre of the block column.
                            p.teleportTo(destino.getX() + 0.5, destino.getY(), destino.getZ() + 0.5);
                            WelveZo.LOG.info("[mundotest] a tierra firme: {}", destino.toShortString());
                        }
                    });
                    WelveZo.LOG.info("[mundotest] en el mundo, jugador en {} ({})",
                            mc.player.blockPosition().toShortString(),
                            mc.level.dimension().location());
                }
            }
            case ESPERANDO -> {
                // Modo captura (-Dwelvezo.mapa.png): captura el mapa alrededor del jugador y sale sin grabar.
                if (System.getProperty("welvezo.mapa.png") != null && ticks == ESPERA - 1) {
                    MapaMundo.alrededorDelJugador(640, 2).cerrar();
                    etapa = Etapa.FIN;
                    mc.stop();
                    return;
                }
                // Returns early until ESPERA ticks have been counted.
                if (++ticks < ESPERA) return;
                etapa = Etapa.GRABANDO;
                ticks = 0;
                x0 = mc.player.getX();
                z0 = mc.player.getZ();
                yaw = mc.player.getYRot();

                // Caminar, no volar.
                server.execute(() -> {
                    ServerPlayer p = server.getPlayerList().getPlayers().get(0);
                    p.getAbilities().flying = false;
                    p.onUpdateAbilities();
                });
                // The callback gets the scene folder. It releases the forward key, marks FIN and
                // stops the game, so the run ends only when the recorder reports back.
                WorldRecorder.start(RADIO, 30f, SEGUNDOS, dir -> {
                    mc.options.keyUp.setDown(false);
                    WelveZo.LOG.info("[mundotest] RESULTADO escena {}", dir);
                    etapa = Etapa.FIN;
                    mc.stop();
                });
            }
            case GRABANDO -> {
                ticks++;
                // mantener pulsado avanzar mientras no haya ninguna pantalla abierta
                if (mc.screen == null && mc.player != null) {
                    // Pressed again on every tick, so movement resumes after any screen closes.
                    mc.options.keyUp.setDown(true);
                }
            }
            default -> { }
        }
    }
}
