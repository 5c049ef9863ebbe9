// Stand-in for Minecraft's Model (not served by any registry): something that draws its geometry into a vertex buffer.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

public abstract class Model {
    public abstract void renderToBuffer(PoseStack ps, VertexConsumer out, int light, int overlay, int color);
}
