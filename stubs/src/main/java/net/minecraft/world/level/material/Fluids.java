// Stand-in for Minecraft's Fluids (not served by any registry): the fluids of the stand-in world.
package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;

public final class Fluids {
    private Fluids() {}

    public static final Fluid EMPTY = new Fluid(Set.of(), () -> Blocks.AIR.defaultBlockState());
    public static final Fluid WATER = new Fluid(Set.of(FluidTags.WATER), () -> Blocks.WATER.defaultBlockState());
    public static final Fluid LAVA = new Fluid(Set.of(FluidTags.LAVA), () -> Blocks.LAVA.defaultBlockState());
}
