// Stand-in for Minecraft's IntegratedServer (not served by any registry): the singleplayer server, run in the client's
// own loop.
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;

public class IntegratedServer extends MinecraftServer {
    private final Minecraft minecraft;

    public IntegratedServer(Minecraft mc, Path dir, LevelSettings settings, long seed, WorldDimensions dimensions) {
        this(mc, dir, settings.levelName(), seed, dimensions, settings.gameRules(), settings.gameType(), null);
    }

    private IntegratedServer(Minecraft mc, Path dir, String name, long seed, WorldDimensions dimensions, GameRules rules,
                             GameType type, CompoundTag saved) {
        super(dir, name, seed, dimensions, rules, type, saved);
        this.minecraft = mc;
    }

    /** A saved world, from its level.dat. */
    public static IntegratedServer load(Minecraft mc, Path dir) {
        CompoundTag d = readLevelData(dir);
        // A loaded world gets default game rules here, while the game restores the rules stored in
        // level.dat.
        return new IntegratedServer(mc, dir, d.getString("LevelName"), d.getLong("RandomSeed"), dimensionsOf(d),
                new GameRules(), GameType.valueOf(d.getString("GameType")), d);
    }

    /** The client's render distance. */
    @Override public int getViewDistance() { return minecraft.options.getEffectiveRenderDistance(); }
}
