// Stand-in for Minecraft's Minecraft (not served by any registry): the client, its game loop and the typed commands
// that stand for a player's actions.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.serialization.Lifecycle;

import java.io.BufferedReader;
import java.io.File;
import java.nio.file.Path;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the client from a stream of text commands rather than a window and input devices. launch
 * bootstraps the registries, posts the key-mapping registration and opens the title screen. It
 * then executes each line until quit or the end of the input. A failing command is printed, and
 * the next one still runs. Each tick posts the client tick events and, unless paused, ticks the
 * integrated server and level. It then renders three frames. Shutdown disconnects, which stops the
 * server.
 */
public class Minecraft {
    public static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer(this);
    private final ResourceManager resourceManager = new ResourceManager();
    private final TextureManager textureManager = new TextureManager(resourceManager);
    /**
     * A fixed 1280x720 target, unlike Minecraft, where the main render target follows the window
     * size.
     */
    private final RenderTarget mainRenderTarget = new RenderTarget(1280, 720);
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final DebugScreenOverlay debugOverlay = new DebugScreenOverlay();
    public Screen screen;
    public ClientLevel level;
    public LocalPlayer player;
    public Entity crosshairPickEntity;
    private IntegratedServer singleplayerServer;
    private ClientPacketListener connection;
    private volatile boolean running = true;
    private float partialTick;
    private final DeltaTracker timer = runsNormally -> partialTick;
    private double mouseX, mouseY;

    private Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
    }

    public static Minecraft getInstance() { return instance; }

    /** The start: FML hands over here once the mod is built and its subscribers registered. */
    public static void launch(Path gameDir, BufferedReader commands) throws Exception {
        BuiltInRegistries.bootstrap();
        Minecraft mc = new Minecraft(gameDir.toFile());
        Language.load(ModList.get().ids());
        ModLoader.postEvent(new RegisterKeyMappingsEvent(mc.options));
        LOGGER.info("Key mappings: {}", mc.options.keyMappings.stream().map(KeyMapping::getName).toList());
        mc.setScreen(new TitleScreen());
        try {
            for (String line; mc.running && (line = commands.readLine()) != null; ) {
                try {
                    mc.command(line.trim());
                } catch (RuntimeException e) {
                    System.out.println("[error] " + line + ": " + e);
                    LOGGER.debug("command failed", e);
                }
            }
        } finally {
            mc.shutdown();
        }
    }

    // ===== the player's actions =====

    private void command(String line) throws RuntimeException {
        if (line.isEmpty() || line.startsWith("#")) return;
        String[] a = line.split("\\s+");
        switch (a[0]) {
            case "world" -> world(a);
            case "summon" -> onServer(s -> {
                ServerLevel lvl = serverPlayer().serverLevel();
                Entity e = EntityType.byString(a[1]).orElseThrow(() -> new IllegalArgumentException("unknown entity " + a[1])).create(lvl);
                e.moveTo(d(a[2]), d(a[3]), d(a[4]), 0f, 0f);
                lvl.addFreshEntity(e);
            });
            case "setblock" -> onServer(s -> {
                ServerLevel lvl = serverPlayer().serverLevel();
                lvl.setBlock(new BlockPos(i(a[1]), i(a[2]), i(a[3])),
                        BlockStateParser.parseForBlock(lvl.holderLookup(Registries.BLOCK), a[4], false).blockState(), 3);
            });
            case "tp" -> onServer(s -> {
                ServerPlayer p = serverPlayer();
                p.teleportTo(p.serverLevel(), d(a[1]), d(a[2]), d(a[3]), a.length > 5 ? (float) d(a[4]) : p.getYRot(),
                        a.length > 5 ? (float) d(a[5]) : p.getXRot());
            });
            case "key" -> key(line.substring(3).trim());
            case "tick" -> {
                int n = a.length > 1 ? i(a[1]) : 1;
                for (int k = 0; k < n && running; k++) runTick();
            }
            case "run" -> {
                long n = a.length > 1 ? i(a[1]) : Long.MAX_VALUE;
                for (long k = 0; k < n && running; k++) runTick();
            }
            case "mouse" -> mouse(a);
            case "screenshot" -> Screenshot.grab(gameDirectory, a[1], mainRenderTarget, m -> System.out.println("[screenshot] " + m.getString()));
            case "quit" -> stop();
            default -> throw new IllegalArgumentException("unknown command");
        }
    }

    private static double d(String s) { return Double.parseDouble(s); }

    private static int i(String s) { return Integer.parseInt(s); }

    private void world(String[] a) {
        if (a[1].equals("open")) {
            createWorldOpenFlows().openWorld(a[2], () -> System.out.println("[error] no such world: " + a[2]));
            return;
        }
        boolean flat = a.length > 3 && a[3].equalsIgnoreCase("flat");
        LevelSettings settings = new LevelSettings(a[2], GameType.CREATIVE, false, Difficulty.NORMAL, true,
                new GameRules(), WorldDataConfiguration.DEFAULT, Lifecycle.stable());
        createWorldOpenFlows().createFreshLevel(a[2], settings, new WorldOptions(a[2].hashCode(), true, false),
                r -> r.registryOrThrow(Registries.WORLD_PRESET).getHolderOrThrow(flat ? WorldPresets.FLAT : WorldPresets.NORMAL)
                        .value().createWorldDimensions(), new TitleScreen());
    }

    private void onServer(java.util.function.Consumer<IntegratedServer> action) {
        if (singleplayerServer == null) throw new IllegalStateException("not in a world");
        action.accept(singleplayerServer);
    }

    private ServerPlayer serverPlayer() { return singleplayerServer.getPlayerList().getPlayers().get(0); }

    /** Presses and releases a key: by its letter or digit, or a mapping by name. */
    private void key(String k) {
        int code = k.length() == 1 ? Character.toUpperCase(k.charAt(0)) : -2;
        boolean any = false;
        for (KeyMapping m : options.keyMappings) {
            if (m.getName().equals(k) || m.getName().equals("key.welvezo2." + k) || m.getKey().getValue() == code) {
                m.click();
                any = true;
            }
        }
        if (k.equalsIgnoreCase("escape") && screen != null) screen.keyPressed(256, 0, 0);
        else if (!any) throw new IllegalArgumentException("no key mapping for " + k);
    }

    private void mouse(String[] a) {
        if (screen == null) throw new IllegalStateException("no screen open");
        int b = 0;
        switch (a[1]) {
            case "click" -> {
                b = a.length > 4 ? i(a[4]) : 0;
                mouseX = d(a[2]);
                mouseY = d(a[3]);
                screen.mouseClicked(mouseX, mouseY, b);
                if (screen != null) screen.mouseReleased(mouseX, mouseY, b);
            }
            case "drag" -> {
                b = a.length > 6 ? i(a[6]) : 0;
                double x0 = d(a[2]), y0 = d(a[3]), x1 = d(a[4]), y1 = d(a[5]);
                Screen s = screen;
                s.mouseClicked(mouseX = x0, mouseY = y0, b);
                for (int k = 1; k <= 10; k++) {
                    double x = x0 + (x1 - x0) * k / 10.0, y = y0 + (y1 - y0) * k / 10.0;
                    s.mouseDragged(x, y, b, x - mouseX, y - mouseY);
                    mouseX = x;
                    mouseY = y;
                }
                s.mouseReleased(x1, y1, b);
            }
            case "scroll" -> {
                mouseX = d(a[2]);
                mouseY = d(a[3]);
                screen.mouseScrolled(mouseX, mouseY, 0, d(a[4]));
            }
            default -> throw new IllegalArgumentException("mouse click|drag|scroll");
        }
        renderFrame(partialTick);
    }

    // ===== the loop =====

    private void runTick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        boolean paused = isPaused();
        if (!paused) {
            if (singleplayerServer != null) singleplayerServer.tickServer();
            if (level != null) {
                level.tickEntities();
                pick();
            }
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        // Each tick always yields three frames, at partial ticks 0, 1/3 and 2/3. In Minecraft, the
        // frame count and partial tick come from wall-clock time.
        for (int f = 0; f < 3 && running; f++) renderFrame(paused ? partialTick : f / 3f);
    }

    private void renderFrame(float partial) {
        partialTick = partial;
        if (level != null) level.pollLightUpdates();
        if (level != null && getCameraEntity() != null) {
            gameRenderer.getMainCamera().setup(getCameraEntity(), partial);
            for (RenderLevelStageEvent.Stage s : RenderLevelStageEvent.Stage.ORDER) {
                NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(s, timer));
            }
        }
        mainRenderTarget.clear(level != null ? 0xFF78A7FF : 0xFF1E1E28);
        GuiGraphics g = new GuiGraphics(this);
        if (level != null) NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(g, timer));
        if (screen != null) screen.renderWithTooltip(g, (int) mouseX, (int) mouseY, partial);
    }

    /** The entity under the crosshair, within reach. */
    private void pick() {
        crosshairPickEntity = null;
        Entity cam = getCameraEntity();
        if (cam == null) return;
        Vec3 from = cam.getEyePosition(1f), to = from.add(cam.getViewVector(1f).scale(5.0));
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(cam, from, to, cam.getBoundingBox().expandTowards(to.subtract(from)).inflate(1.0),
                e -> !e.isSpectator() && e != player, 25.0);
        if (hit != null) crosshairPickEntity = hit.getEntity();
    }

    public void stop() { running = false; }

    private void shutdown() {
        disconnect();
        running = false;
    }

    // ===== world and connection =====

    public WorldOpenFlows createWorldOpenFlows() { return new WorldOpenFlows(this); }

    /** Starts the integrated server on a world and logs the player in, as the world-loading screen does. */
    public void doWorldLoad(IntegratedServer server) {
        disconnect();
        singleplayerServer = server;
        server.initServer();
        server.getPlayerList().placeNewPlayer(this);
        setScreen(null);
    }

    /** Leaves the world: the client level goes, then the integrated server saves and stops. */
    public void disconnect() {
        if (connection != null) connection.onDisconnect();
        connection = null;
        setLevel(null);
        player = null;
        if (singleplayerServer != null) singleplayerServer.stopServer();
        singleplayerServer = null;
    }

    public void setConnection(ClientPacketListener c) { connection = c; }

    /** Swaps the client level, posting the unload of the old and the load of the new. */
    public void setLevel(ClientLevel l) {
        if (level != null) NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        level = l;
        if (l != null) NeoForge.EVENT_BUS.post(new LevelEvent.Load(l));
    }

    /** A line in the chat: shown on stdout. */
    public void chat(Component message) { System.out.println("[chat] " + message.getString()); }

    public void setScreen(Screen s) {
        if (screen != null) screen.removed();
        // Only the title screen replaces a null screen here. Minecraft also shows the death screen
        // when the player is dead or dying.
        if (s == null && level == null) s = new TitleScreen();
        screen = s;
        if (s != null) s.init(this, mainRenderTarget.width, mainRenderTarget.height);
    }

    /**
     * This stub skips the check Minecraft makes that the integrated server is not opened to LAN. A
     * published world would pause here but not in Minecraft.
     */
    public boolean isPaused() { return screen != null && screen.isPauseScreen() && singleplayerServer != null; }

    public IntegratedServer getSingleplayerServer() { return singleplayerServer; }

    /**
     * Always null in this stub. Minecraft returns the current server's data while connected to a
     * remote server.
     */
    public ServerData getCurrentServer() { return null; }

    public ClientPacketListener getConnection() { return connection; }

    /**
     * Always the local player in this stub. Minecraft returns its separate camera entity, which
     * can be another entity, for example while spectating.
     */
    public Entity getCameraEntity() { return player; }

    public DeltaTracker getTimer() { return timer; }

    public DebugScreenOverlay getDebugOverlay() { return debugOverlay; }

    public TextureManager getTextureManager() { return textureManager; }

    public ResourceManager getResourceManager() { return resourceManager; }

    public RenderTarget getMainRenderTarget() { return mainRenderTarget; }

    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }

    public BlockRenderDispatcher getBlockRenderer() { return blockRenderer; }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() { return blockEntityRenderDispatcher; }
}
