// Stand-in for Minecraft's WorldOpenFlows (not served by any registry): creating and opening singleplayer worlds.
package net.minecraft.client.gui.screens.worldselection;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

public class WorldOpenFlows {
    private final Minecraft minecraft;

    public WorldOpenFlows(Minecraft minecraft) { this.minecraft = minecraft; }

    private Path saves() { return minecraft.gameDirectory.toPath().resolve("saves"); }

    public void createFreshLevel(String levelName, LevelSettings settings, WorldOptions options,
                                 Function<RegistryAccess, WorldDimensions> dimensions, Screen lastScreen) {
        String name = levelName.replaceAll("[^A-Za-z0-9 ._-]", "_");
        Path dir = saves().resolve(name);
        for (int n = 1; Files.exists(dir); n++) dir = saves().resolve(name + " (" + n + ")");
        minecraft.doWorldLoad(new IntegratedServer(minecraft, dir, settings, options.seed(), dimensions.apply(RegistryAccess.BUILTIN)));
    }

    /** Opens a saved world by its folder name; onCancel runs when there is none. */
    public void openWorld(String levelName, Runnable onCancel) {
        Path dir = saves().resolve(levelName);
        if (!Files.isRegularFile(dir.resolve("level.dat"))) {
            onCancel.run();
            return;
        }
        minecraft.doWorldLoad(IntegratedServer.load(minecraft, dir));
    }
}
