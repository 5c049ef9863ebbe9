// Stand-in for Minecraft's LivingEntityRenderer (not served by any registry): turns, flips and poses a mob's model, then draws it with the mob's texture.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;

public class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T> {
    protected final M model;
    private final ResourceLocation texture;

    public LivingEntityRenderer(M model, ResourceLocation texture) {
        this.model = model;
        this.texture = texture;
    }

    public M getModel() { return model; }

    @Override public ResourceLocation getTextureLocation(T entity) { return texture; }

    @Override public void render(T e, float yaw, float partial, PoseStack ps, MultiBufferSource buffers, int light) {
        ps.pushPose();
        float body = Mth.rotLerp(partial, e.yBodyRotO, e.yBodyRot), head = Mth.rotLerp(partial, e.yHeadRotO, e.yHeadRot);
        ps.mulPose(new Quaternionf().rotationY((float) Math.toRadians(180f - body)));
        ps.scale(-1, -1, 1);
        ps.translate(0, -1.501f, 0);
        model.setupAnim(e, e.walkAnimation.position(partial), e.walkAnimation.speed(partial), e.tickCount + partial,
                Mth.wrapDegrees(head - body), Mth.lerp(partial, e.xRotO, e.getXRot()));
        // There is never a hurt or death overlay and no armour or other layers, unlike Minecraft,
        // which adds both.
        model.renderToBuffer(ps, buffers.getBuffer(RenderType.entityCutoutNoCull(getTextureLocation(e))), light, NO_OVERLAY, -1);
        ps.popPose();
    }
}
