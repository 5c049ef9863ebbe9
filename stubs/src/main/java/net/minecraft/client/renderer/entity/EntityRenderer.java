// Stand-in for Minecraft's EntityRenderer (not served by any registry): draws one kind of entity into render buffers.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
    /** Packed overlay of an entity that is neither hurt nor flashing. */
    protected static final int NO_OVERLAY = 10 << 16;

    public abstract void render(T entity, float yaw, float partial, PoseStack ps, MultiBufferSource buffers, int light);

    public abstract ResourceLocation getTextureLocation(T entity);
}
