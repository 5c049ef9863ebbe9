// Stand-in for Minecraft's LayerLightEventListener (not served by any registry): one light layer of a level.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.DataLayer;

public interface LayerLightEventListener {
    /** The section's light, or null when the section has none stored. */
    DataLayer getDataLayerData(SectionPos pos);

    int getLightValue(BlockPos pos);
}
