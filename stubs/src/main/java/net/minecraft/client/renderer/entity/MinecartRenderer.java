// Stand-in for Minecraft's MinecartRenderer (not served by any registry): the cart's box model turned to its heading.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.BoxModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.vehicle.AbstractMinecart;

import org.joml.Quaternionf;

public class MinecartRenderer extends EntityRenderer<AbstractMinecart> {
    private static final ResourceLocation TEXTURE = ResourceLocation.withDefaultNamespace("textures/entity/minecart.png");
    private final BoxModel<AbstractMinecart> model = new BoxModel<>("minecart");

    @Override public ResourceLocation getTextureLocation(AbstractMinecart e) { return TEXTURE; }

    /**
     * Only turned by yaw, unlike Minecraft, which also tilts it on sloped rails and draws its
     * display block.
     */
    @Override public void render(AbstractMinecart e, float yaw, float partial, PoseStack ps, MultiBufferSource buffers, int light) {
        ps.pushPose();
        ps.translate(0, 0.375f, 0);
        ps.mulPose(new Quaternionf().rotationY((float) Math.toRadians(180f - yaw)));
        ps.scale(-1, -1, 1);
        model.renderToBuffer(ps, buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE)), light, NO_OVERLAY, -1);
        ps.popPose();
    }
}
