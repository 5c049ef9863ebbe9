// Stand-in for Minecraft's WorldDimensions (not served by any registry): the generator of each dimension of a world.
package net.minecraft.world.level.levelgen;

import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

/** preset: the preset that made them, so a save can record it. */
public record WorldDimensions(ResourceKey<WorldPreset> preset, Map<ResourceKey<Level>, ChunkGenerator> generators) {
    public ChunkGenerator generator(ResourceKey<Level> dim) { return generators.get(dim); }
}
