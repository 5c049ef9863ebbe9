// Stand-in for Minecraft's WorldDataConfiguration (not served by any registry): data packs and features of a world.
package net.minecraft.world.level;

/**
 * Data packs are one string here; Minecraft's record holds a DataPackConfig and a FeatureFlagSet.
 */
public record WorldDataConfiguration(String dataPacks) {
    public static final WorldDataConfiguration DEFAULT = new WorldDataConfiguration("vanilla");
}
