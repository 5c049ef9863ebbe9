// Stand-in for Minecraft's BiomeTags (not served by any registry): the biome tags the mod asks.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

/**
 * Only eight tags are declared here, whereas Minecraft's BiomeTags declares many more.
 */
public final class BiomeTags {
    private BiomeTags() {}

    public static final TagKey<Biome> IS_MOUNTAIN = tag("is_mountain");
    public static final TagKey<Biome> IS_HILL = tag("is_hill");
    public static final TagKey<Biome> IS_BADLANDS = tag("is_badlands");
    public static final TagKey<Biome> IS_OCEAN = tag("is_ocean");
    public static final TagKey<Biome> IS_DEEP_OCEAN = tag("is_deep_ocean");
    public static final TagKey<Biome> IS_NETHER = tag("is_nether");
    public static final TagKey<Biome> IS_END = tag("is_end");
    public static final TagKey<Biome> IS_FOREST = tag("is_forest");

    private static TagKey<Biome> tag(String name) {
        return TagKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(name));
    }
}
