// Stand-in for Minecraft's Fluid (not served by any registry): water, lava or nothing, with its tags.
package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public class Fluid {
    final Set<TagKey<Fluid>> tags;
    private final FluidState source;
    private final java.util.function.Supplier<BlockState> block;

    Fluid(Set<TagKey<Fluid>> tags, java.util.function.Supplier<BlockState> block) {
        this.tags = tags;
        this.source = new FluidState(this, 8);
        this.block = block;
    }

    public FluidState defaultFluidState() { return source; }

    /** The block the fluid stands as in the world (air for none). */
    public BlockState legacyBlock() { return block.get(); }
}
