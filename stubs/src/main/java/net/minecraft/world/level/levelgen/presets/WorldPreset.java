// Stand-in for Minecraft's WorldPreset (not served by any registry): the generators a new world starts with.
package net.minecraft.world.level.levelgen.presets;

import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.EndGenerator;
import net.minecraft.world.level.levelgen.NetherGenerator;
import net.minecraft.world.level.levelgen.WorldDimensions;

public final class WorldPreset {
    private final ResourceKey<WorldPreset> key;
    private final Supplier<ChunkGenerator> overworld;

    WorldPreset(ResourceKey<WorldPreset> key, Supplier<ChunkGenerator> overworld) {
        this.key = key;
        this.overworld = overworld;
    }

    public WorldDimensions createWorldDimensions() {
        // Nether and end are fixed here; Minecraft's WorldPreset takes every dimension from its
        // stem map.
        return new WorldDimensions(key, Map.of(Level.OVERWORLD, overworld.get(),
                Level.NETHER, new NetherGenerator(), Level.END, new EndGenerator()));
    }
}
