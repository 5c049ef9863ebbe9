// Stand-in for Minecraft's ItemBlockRenderTypes (not served by any registry): the chunk render pass of blocks and fluids.
package net.minecraft.client.renderer;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public final class ItemBlockRenderTypes {
    private ItemBlockRenderTypes() {}

    public static RenderType getChunkRenderType(BlockState state) {
        return switch (state.getBlock().properties().layer) {
            case "cutout" -> RenderType.cutout();
            case "cutout_mipped" -> RenderType.cutoutMipped();
            case "translucent" -> RenderType.translucent();
            default -> RenderType.solid();
        };
    }

    public static RenderType getRenderLayer(FluidState fluid) {
        return fluid.is(FluidTags.WATER) ? RenderType.translucent() : RenderType.solid();
    }
}
