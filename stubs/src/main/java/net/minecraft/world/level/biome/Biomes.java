// Stand-in for Minecraft's Biomes (not served by any registry): the biome keys the mod names, registered with tags.
package net.minecraft.world.level.biome;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.Tags;

public final class Biomes {
    private Biomes() {}

    public static final ResourceKey<Biome> PLAINS = reg("plains", 0.8f, Blocks.GRASS_BLOCK, Blocks.DIRT);
    public static final ResourceKey<Biome> DARK_FOREST = reg("dark_forest", 0.7f, Blocks.GRASS_BLOCK, Blocks.DIRT, BiomeTags.IS_FOREST);
    public static final ResourceKey<Biome> JAGGED_PEAKS = reg("jagged_peaks", -0.7f, Blocks.SNOW_BLOCK, Blocks.STONE,
            BiomeTags.IS_MOUNTAIN, Tags.Biomes.IS_MOUNTAIN, Tags.Biomes.IS_MOUNTAIN_PEAK);
    public static final ResourceKey<Biome> FROZEN_PEAKS = reg("frozen_peaks", -0.7f, Blocks.PACKED_ICE, Blocks.STONE,
            BiomeTags.IS_MOUNTAIN, Tags.Biomes.IS_MOUNTAIN, Tags.Biomes.IS_MOUNTAIN_PEAK);
    public static final ResourceKey<Biome> STONY_PEAKS = reg("stony_peaks", 1.0f, Blocks.STONE, Blocks.STONE,
            BiomeTags.IS_MOUNTAIN, Tags.Biomes.IS_MOUNTAIN, Tags.Biomes.IS_MOUNTAIN_PEAK);
    public static final ResourceKey<Biome> OCEAN = reg("ocean", 0.5f, Blocks.SAND, Blocks.SAND, BiomeTags.IS_OCEAN);
    public static final ResourceKey<Biome> DEEP_OCEAN = reg("deep_ocean", 0.5f, Blocks.GRAVEL, Blocks.GRAVEL,
            BiomeTags.IS_OCEAN, BiomeTags.IS_DEEP_OCEAN);
    public static final ResourceKey<Biome> COLD_OCEAN = reg("cold_ocean", 0.5f, Blocks.GRAVEL, Blocks.SAND, BiomeTags.IS_OCEAN);
    public static final ResourceKey<Biome> LUKEWARM_OCEAN = reg("lukewarm_ocean", 0.5f, Blocks.SAND, Blocks.SAND, BiomeTags.IS_OCEAN);
    public static final ResourceKey<Biome> LUSH_CAVES = reg("lush_caves", 0.5f, Blocks.MOSS_BLOCK, Blocks.STONE,
            Tags.Biomes.IS_CAVE, Tags.Biomes.IS_UNDERGROUND);
    public static final ResourceKey<Biome> DRIPSTONE_CAVES = reg("dripstone_caves", 0.8f, Blocks.STONE, Blocks.STONE,
            Tags.Biomes.IS_CAVE, Tags.Biomes.IS_UNDERGROUND);
    public static final ResourceKey<Biome> DEEP_DARK = reg("deep_dark", 0.8f, Blocks.DEEPSLATE, Blocks.DEEPSLATE,
            Tags.Biomes.IS_CAVE, Tags.Biomes.IS_UNDERGROUND);
    public static final ResourceKey<Biome> NETHER_WASTES = reg("nether_wastes", 2.0f, Blocks.NETHERRACK, Blocks.NETHERRACK, BiomeTags.IS_NETHER);
    public static final ResourceKey<Biome> THE_END = reg("the_end", 0.5f, Blocks.END_STONE, Blocks.END_STONE, BiomeTags.IS_END);

    @SafeVarargs
    private static ResourceKey<Biome> reg(String name, float temperature, Block top, Block filler, TagKey<Biome>... tags) {
        ResourceKey<Biome> key = ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(name));
        // Unlike Minecraft, whose biome keys only name entries of a registry filled from data
        // packs, each biome here is built and put into a built-in registry, with its temperature,
        // surface blocks and tags, when this class is initialized.
        BuiltInRegistries.BIOME.register(key, new Biome(temperature, top.defaultBlockState(), filler.defaultBlockState()), tags);
        return key;
    }
}
