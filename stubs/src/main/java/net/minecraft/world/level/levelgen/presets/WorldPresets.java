// Stand-in for Minecraft's WorldPresets (not served by any registry): the normal and superflat presets.
package net.minecraft.world.level.levelgen.presets;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.OverworldGenerator;

/**
 * Only normal and flat here; Minecraft's WorldPresets also defines amplified, large biomes, single
 * biome surface and debug.
 */
public final class WorldPresets {
    private WorldPresets() {}

    public static final ResourceKey<WorldPreset> NORMAL = reg("normal", OverworldGenerator::new);
    public static final ResourceKey<WorldPreset> FLAT = reg("flat", FlatLevelSource::new);

    private static ResourceKey<WorldPreset> reg(String name, Supplier<ChunkGenerator> overworld) {
        ResourceKey<WorldPreset> k = ResourceKey.create(Registries.WORLD_PRESET, ResourceLocation.withDefaultNamespace(name));
        BuiltInRegistries.WORLD_PRESET.register(k, new WorldPreset(k, overworld));
        return k;
    }
}
