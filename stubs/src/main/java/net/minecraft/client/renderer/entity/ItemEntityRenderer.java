// Stand-in for Minecraft's ItemEntityRenderer (not served by any registry): a dropped item as a small bobbing, spinning cube wearing the item's texture.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.BoxModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.item.ItemEntity;

import org.joml.Quaternionf;

public class ItemEntityRenderer extends EntityRenderer<ItemEntity> {
    private final ModelPart cube = BoxModel.bake("item");

    @Override public ResourceLocation getTextureLocation(ItemEntity e) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(e.getItem().getItem());
        return ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "textures/item/" + id.getPath() + ".png");
    }

    /**
     * Draws one textured cube whatever the stack size, unlike Minecraft, which draws the item's
     * own model and more copies for larger stacks.
     */
    @Override public void render(ItemEntity e, float yaw, float partial, PoseStack ps, MultiBufferSource buffers, int light) {
        float t = e.getAge() + partial;
        ps.pushPose();
        ps.translate(0, Mth.sin(t / 10f) * 0.1f + 0.1f, 0);
        ps.mulPose(new Quaternionf().rotationY(t / 20f));
        cube.render(ps, buffers.getBuffer(RenderType.entityCutout(getTextureLocation(e))), light, NO_OVERLAY);
        ps.popPose();
    }
}
