// Stand-in for Minecraft's BlockEntityRenderDispatcher (not served by any registry): the renderer of each block entity type; the caller's PoseStack already stands at the block.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockEntityRenderDispatcher {
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = Map.of(BlockEntityType.CHEST, new ChestRenderer());

    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> void render(E be, float partial, PoseStack ps, MultiBufferSource buffers) {
        BlockEntityRenderer<E> r = (BlockEntityRenderer<E>) renderers.get(be.getType());
        if (r != null) r.render(be, partial, ps, buffers, 0xF000F0, 10 << 16);
    }
}
