// Stand-in for Minecraft's Camera (not served by any registry): the eye of the frame, at the camera entity's eyes.
package net.minecraft.client;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float yRot, xRot;

    public void setup(Entity entity, float partial) {
        position = entity.getEyePosition(partial);
        yRot = Mth.rotLerp(partial, entity.yRotO, entity.getYRot());
        xRot = Mth.lerp(partial, entity.xRotO, entity.getXRot());
    }

    public Vec3 getPosition() { return position; }

    public float getYRot() { return yRot; }

    public float getXRot() { return xRot; }
}
