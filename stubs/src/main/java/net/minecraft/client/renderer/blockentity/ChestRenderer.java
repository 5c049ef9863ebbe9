// Stand-in for Minecraft's ChestRenderer (not served by any registry): the chest's bottom, lid and lock turned to face where the block faces.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.BoxModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Quaternionf;

public class ChestRenderer implements BlockEntityRenderer<BlockEntity> {
    private static final ResourceLocation TEXTURE = ResourceLocation.withDefaultNamespace("textures/entity/chest/normal.png");
    private final ModelPart model = BoxModel.bake("chest");

    /**
     * The partial tick is unused and the lid stays shut, unlike Minecraft, which opens it by the
     * chest's openness.
     */
    @Override public void render(BlockEntity be, float partial, PoseStack ps, MultiBufferSource buffers, int light, int overlay) {
        Direction d = be.getBlockState().getValue(Blocks.FACING);
        ps.pushPose();
        ps.rotateAround(new Quaternionf().rotationY((float) Math.atan2(-d.getStepX(), -d.getStepZ())), 0.5f, 0, 0.5f);
        model.render(ps, buffers.getBuffer(RenderType.entityCutout(TEXTURE)), light, overlay);
        ps.popPose();
    }
}
