// Stand-in for Minecraft's HierarchicalModel (not served by any registry): an entity model drawn from one root part.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

public abstract class HierarchicalModel<E extends Entity> extends EntityModel<E> {
    public abstract ModelPart root();

    @Override public void renderToBuffer(PoseStack ps, VertexConsumer out, int light, int overlay, int color) {
        root().render(ps, out, light, overlay, color);
    }
}
