// Stand-in for Minecraft's BlockAndTintGetter (not served by any registry): blocks plus their light, for rendering.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface BlockAndTintGetter extends BlockGetter {
    int getBrightness(LightLayer layer, BlockPos pos);
}
