package dev.welvezo.world;

import com.mojang.serialization.Lifecycle;

import dev.welvezo.WelveZo;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.vehicle.Minecart;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Development self-test driven by system properties. Creates a temporary
 * superflat world, builds a small Create machine, a rail with a minecart, an
 * item and a few mobs, animates them and records the scene; in replaysim mode
 * it sends ReplayMod's path started/finished messages instead of starting the
 * recorder itself.
 * Disabled unless the JVM property {@code welvezo.worldtest} is set.
 */
@EventBusSubscriber(modid = "welvezo2", value = Dist.CLIENT)
public final class WorldSelfTest {

    /**
     * Boolean.getBoolean is true only when the property's text is "true", ignoring case. All flags
     * are read once, at class load.
     */
    private static final boolean ENABLED = Boolean.getBoolean("welvezo.worldtest");
    private static final boolean CULLING = Boolean.getBoolean("welvezo.worldtest.culling");

    /** Whether ReplayMod's path messages are simulated instead of starting the recorder directly. */
    private static final boolean REPLAYSIM = Boolean.getBoolean("welvezo.worldtest.replaysim");

    /**
     * Stages only move forward, one transition per client tick at most. DONE is terminal for the
     * rest of the JVM.
     */
    private enum Stage { WAIT_TITLE, CREATING, IN_WORLD, BUILT, RECORDING, DONE }

    private static Stage stage = Stage.WAIT_TITLE;
    private static int ticks;
    private static BlockPos base;

    /** Cart placed on the rail; pushed east periodically while recording. */
    private static Minecart pendingCart;

    /**
     * Create kinetic machine, placed block by block. Each entry is
     * {@code {"relative offset", "block state"}}.
     */
    private static final String[][] MACHINE = {
        {"-4 0 5", "create:creative_motor[facing=east]"},
        {"-3 0 5", "create:shaft[axis=x]"},
        {"-2 0 5", "create:shaft[axis=x]"},
        {"-1 0 5", "create:cogwheel[axis=x]"},
        {"-1 1 5", "create:cogwheel[axis=x]"},
        {"0 0 5", "create:gearbox[axis=y]"},
        {"0 0 6", "create:shaft[axis=z]"},
        {"0 0 7", "create:large_cogwheel[axis=z]"},
        // Mechanical piston driven by a second motor.
        {"8 0 0", "create:creative_motor[facing=south]"},
        {"6 0 1", "create:piston_extension_pole[facing=east]"},
        {"7 0 1", "create:piston_extension_pole[facing=east]"},
        {"8 0 1", "create:mechanical_piston[facing=east,axis_along_first=true]"},
        {"9 0 1", "minecraft:oak_planks"},
    };

    private WorldSelfTest() {}

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        // After DONE the handler returns at once, so mc.stop() runs only once.
        if (!ENABLED || stage == Stage.DONE) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();

        switch (stage) {
            case WAIT_TITLE -> {
                if (mc.screen instanceof TitleScreen) {
                    // The stage changes before createWorld, so a title screen still showing on the
                    // next tick cannot start a second world.
                    stage = Stage.CREATING;
                    createWorld(mc);
                }
            }
            case CREATING -> {
                // The world counts as loaded only once both the client level and the local player
                // exist.
                if (mc.level != null && mc.player != null) {
                    stage = Stage.IN_WORLD;
                    ticks = 0;
                }
            }
            case IN_WORLD -> {
                // Give the world a few seconds before building anything.
                if (++ticks >= 60) {
                    stage = Stage.BUILT;
                    ticks = 0;
                    build(mc);
                }
            }
            case BUILT -> {
                // 80 ticks is 4 s for the built machine to settle before recording.
                if (++ticks >= 80) {
                    stage = Stage.RECORDING;
                    ticks = 0;
                    if (REPLAYSIM) {
                        // Simulate ReplayMod's "path started" message.
                        mc.getSingleplayerServer().execute(() -> mc.getSingleplayerServer().getPlayerList()
                                .broadcastSystemMessage(Component.translatable("replaymod.chat.pathstarted"), false));
                    } else {
                        // The culling run uses its own recorder parameters.
                        WorldRecorder.start(CULLING ? 64 : 24, 30f, CULLING ? 4f : 6f, dir -> {
                            WelveZo.LOG.info("[worldtest] RESULTADO: {}", dir);
                            stage = Stage.DONE;
                            mc.stop();
                        });
                    }
                }
            }
            case RECORDING -> {
                // Ticks are incremented before act, so act sees t starting at 1.
                ticks++;
                act(mc, ticks);
                // "Path finished" goes out at tick 120 and the run ends 40 ticks later, at tick
                // 160. The final log shows whether the recorder stopped after the message.
                if (REPLAYSIM && ticks == 120) {
                    mc.getSingleplayerServer().execute(() -> mc.getSingleplayerServer().getPlayerList()
                            .broadcastSystemMessage(Component.translatable("replaymod.chat.pathfinished"), false));
                }
                // The replaysim run ends on its own, logging whether the recorder is still busy.
                if (REPLAYSIM && ticks == 160) {
                    WelveZo.LOG.info("[worldtest] RESULTADO replaysim, grabando={}", WorldRecorder.busy());
                    stage = Stage.DONE;
                    mc.stop();
                }
            }
            default -> { }
        }
    }

    private static void createWorld(Minecraft mc) {
        // The timestamp makes every run create a fresh world.
        String name = "welvezo2-worldtest-" + System.currentTimeMillis();

        GameRules rules = new GameRules();
        // Natural spawning, the day cycle and weather are off, so only the spawned mobs appear and
        // the lighting stays constant.
        rules.getRule(GameRules.RULE_DOMOBSPAWNING).set(false, null);
        rules.getRule(GameRules.RULE_DAYLIGHT).set(false, null);
        rules.getRule(GameRules.RULE_WEATHER_CYCLE).set(false, null);

        // The level is creative, not hardcore, on EASY, with commands allowed. Peaceful would
        // remove the hostile zombie spawned later.
        LevelSettings settings = new LevelSettings(
                name, GameType.CREATIVE, false, Difficulty.EASY, true,
                rules, WorldDataConfiguration.DEFAULT, Lifecycle.stable());

        // The seed is fixed and structures and the bonus chest are off. If creation is abandoned,
        // the client falls back to the title screen.
        mc.createWorldOpenFlows().createFreshLevel(name, settings,
                new WorldOptions(1234L, false, false),
                registries -> registries.registryOrThrow(Registries.WORLD_PRESET)
                        .getHolderOrThrow(WorldPresets.FLAT).value().createWorldDimensions(),
                new TitleScreen());
    }

    private static void build(Minecraft mc) {
        MinecraftServer server = mc.getSingleplayerServer();
        server.execute(() -> {
            // This runs on the server thread, where the single-player host is the only, first
            // entry.
            ServerPlayer player = server.getPlayerList().getPlayers().get(0);
            ServerLevel level = player.serverLevel();
            // Every position is relative to the player's feet block. Until this task has run, base
            // is null and act does nothing.
            base = player.blockPosition();

            // Machine from MACHINE, parsed with the same parser the
            // /setblock command uses.
            for (String[] e : MACHINE) {
                // Offsets are "x y z" separated by single spaces. They are parsed outside the try,
                // so only block-state errors are caught.
                String[] o = e[0].split(" ");
                BlockPos p = base.offset(Integer.parseInt(o[0]), Integer.parseInt(o[1]), Integer.parseInt(o[2]));
                try {
                    // Flag 3 notifies neighbours and sends the change to clients.
                    level.setBlock(p, BlockStateParser
                            .parseForBlock(level.holderLookup(Registries.BLOCK), e[1], false)
                            .blockState(), 3);
                } catch (Exception ex) {
                    // A failing entry, such as an unknown block id, is logged and skipped, and the
                    // remaining entries are still placed.
                    WelveZo.LOG.warn("[worldtest] {}: {}", e[1], ex.getMessage());
                }
            }

            // A straight rail line with an empty minecart on it.
            for (int x = -2; x <= 14; x++) {
                level.setBlock(base.offset(x, 0, -6), Blocks.RAIL.defaultBlockState(), 3);
            }
            Minecart cart = EntityType.MINECART.create(level);
            // x - 1.5 and z - 5.5 are the centre of block (-2, -6), the first rail block.
            cart.moveTo(base.getX() - 1.5, base.getY(), base.getZ() - 5.5, 0f, 0f);
            level.addFreshEntity(cart);
            pendingCart = cart;

            // Item that never despawns and can't be picked up.
            ItemEntity item = new ItemEntity(level, base.getX() + 2.5, base.getY() + 1,
                    base.getZ() + 2.5, new ItemStack(Items.DIAMOND));
            // 32767 is the pickup delay that vanilla treats as never.
            item.setPickUpDelay(32767);
            item.setUnlimitedLifetime();
            level.addFreshEntity(item);

            // A few vanilla mobs that walk off toward the other side of the rig.
            String[] mobs = {"minecraft:zombie", "minecraft:cow", "minecraft:chicken"};
            for (int i = 0; i < mobs.length; i++) {
                Entity m = EntityType.byString(mobs[i]).get().create(level);
                // Mobs start at x + 6, + 8 and + 10 with z - 4.
                m.moveTo(base.getX() + 6 + i * 2, base.getY(), base.getZ() - 4, 0f, 0f);
                level.addFreshEntity(m);
                if (m instanceof Mob mob) {
                    // Persistence keeps the mobs from despawning during the recording.
                    mob.setPersistenceRequired();
                    // Targets are x - 8, - 7 and - 6 with z + 10, across the rig. This only
                    // requests a path.
                    mob.getNavigation().moveTo(base.getX() - 8.0 + i, base.getY(), base.getZ() + 10.0, 1.0);
                }
            }
        });
    }

    /** Anima el rig durante la grabación. */
    private static void act(Minecraft mc, int t) {
        MinecraftServer server = mc.getSingleplayerServer();
        // Returns until build's server task has set base.
        if (server == null || base == null) {
            return;
        }
        // All the world mutation runs on the server thread.
        server.execute(() -> {
            ServerPlayer player = server.getPlayerList().getPlayers().get(0);
            ServerLevel level = player.serverLevel();

            // Keep pushing the cart east every few ticks.
            if (pendingCart != null && t % 5 == 1) {
                // With t % 5 == 1 the cart is pushed on ticks 1, 6, 11 and so on, reset each time
                // to 0.35 blocks per tick east.
                pendingCart.setDeltaMovement(0.35, 0, 0);
            }

            // A stone brick column grows one block every 6 ticks.
            if (t % 6 == 0 && (t / 6) < 16) {
                // t / 6 runs from 1 to 15, so the column is 15 blocks tall, with the last block at
                // t = 90.
                level.setBlock(base.offset(4, t / 6, -2), Blocks.STONE_BRICKS.defaultBlockState(), 3);
            }

            // Dig holes into the ground near the rig.
            if (t % 10 == 0 && (t / 10) < 8) {
                // For k = t / 10 from 1 to 7, the depth is -1 - k % 3, giving -2, -3, -1, -2 and
                // so on. z is -10 before t = 30, -9 until t = 60, then -8.
                level.setBlock(base.offset(-10, -1 - (t / 10) % 3, -10 + (t / 30)),
                        Blocks.AIR.defaultBlockState(), 3);
            }

            if (CULLING) {
                // Culling run: the camera stays fixed above the rig.
                player.teleportTo(level, base.getX() + 0.5, base.getY() + 3, base.getZ() + 0.5, 0f, 15f);
            } else {
                // Normal run: the camera orbits the rig at a radius of 10
                // blocks, looking at it.
                double ang = (t / 120.0) * Math.PI;
                double x = base.getX() + 0.5 + 10.0 * Math.cos(ang);
                double z = base.getZ() + 0.5 + 10.0 * Math.sin(ang);
                // Minecraft yaw 0 faces +Z, so atan2(-dx, dz) of the vector toward the rig turns
                // the camera to face it.
                float yaw = (float) Math.toDegrees(Math.atan2(-(base.getX() - x), (base.getZ()) - z));
                player.teleportTo(level, x, base.getY() + 3, z, yaw, 20f);
            }
        });
    }
}
