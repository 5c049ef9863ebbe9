// Stand-in for Minecraft's Biome (not served by any registry): a biome's climate and surface.
package net.minecraft.world.level.biome;

import net.minecraft.world.level.block.state.BlockState;

public final class Biome {
    public final float temperature;
    /** Top and filler blocks of the biome's ground. */
    public final BlockState top, filler;

    public Biome(float temperature, BlockState top, BlockState filler) {
        this.temperature = temperature;
        this.top = top;
        this.filler = filler;
    }
}
