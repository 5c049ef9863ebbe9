// Stand-in for Minecraft's entity Pose (not served by any registry): the body pose synced to clients.
package net.minecraft.world.entity;

/**
 * Minecraft has more poses, such as SITTING.
 */
public enum Pose { STANDING, FALL_FLYING, SLEEPING, SWIMMING, SPIN_ATTACK, CROUCHING, LONG_JUMPING, DYING }
