// Stand-in for Minecraft's RegionStorageInfo (not served by any registry): which level, dimension and kind a region file holds.
package net.minecraft.world.level.chunk.storage;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record RegionStorageInfo(String level, ResourceKey<Level> dimension, String type) {}
