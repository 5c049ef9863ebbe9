// Stand-in for Minecraft's EntityRenderDispatcher (not served by any registry): the renderer of each entity type, and drawing an entity at a position.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.BoxModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();

    public EntityRenderDispatcher() {
        mob(EntityType.COW, "cow", "cow/cow");
        mob(EntityType.SHEEP, "sheep", "sheep/sheep");
        mob(EntityType.CHICKEN, "chicken", "chicken");
        mob(EntityType.FROG, "frog", "frog/temperate_frog");
        mob(EntityType.CAMEL, "camel", "camel/camel");
        mob(EntityType.ALLAY, "allay", "allay/allay");
        mob(EntityType.IRON_GOLEM, "iron_golem", "iron_golem/iron_golem");
        mob(EntityType.ZOMBIE, "biped", "zombie/zombie");
        mob(EntityType.VILLAGER, "villager", "villager/villager");
        mob(EntityType.PLAYER, "biped", "player/wide/steve");
        renderers.put(EntityType.MINECART, new MinecartRenderer());
        renderers.put(EntityType.ITEM, new ItemEntityRenderer());
    }

    private <T extends LivingEntity> void mob(EntityType<T> type, String model, String texture) {
        renderers.put(type, new LivingEntityRenderer<T, BoxModel<T>>(new BoxModel<>(model),
                ResourceLocation.withDefaultNamespace("textures/entity/" + texture + ".png")));
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        // Types not registered in the constructor give null here, unlike Minecraft, which has a
        // renderer for every entity type.
        return (EntityRenderer<? super T>) renderers.get(entity.getType());
    }

    public <E extends Entity> void render(E entity, double x, double y, double z, float yaw, float partial, PoseStack ps,
                                          MultiBufferSource buffers, int light) {
        // Only the entity's renderer draws, unlike Minecraft, which also adds the shadow and fire.
        ps.pushPose();
        ps.translate(x, y, z);
        getRenderer(entity).render(entity, yaw, partial, ps, buffers, light);
        ps.popPose();
    }
}
