// Stand-in for Minecraft's WalkAnimationState (not served by any registry): the limb swing phase and its speed,
// eased toward how far the entity moved each tick.
package net.minecraft.world.entity;

import net.minecraft.util.Mth;

public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    /** One tick: the speed eases toward the target by the factor, and the phase advances by the speed. */
    public void update(float target, float ease) {
        speedOld = speed;
        speed += (target - speed) * ease;
        position += speed;
    }

    public float speed() { return speed; }

    public float speed(float partial) { return Mth.lerp(partial, speedOld, speed); }

    public float position() { return position; }

    public float position(float partial) { return position - speed * (1f - partial); }
}
