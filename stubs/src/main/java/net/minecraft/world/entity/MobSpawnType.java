// Stand-in for Minecraft's MobSpawnType (not served by any registry): why a mob was spawned.
package net.minecraft.world.entity;

/**
 * Minecraft has more types, such as BUCKET.
 */
public enum MobSpawnType { NATURAL, CHUNK_GENERATION, SPAWNER, STRUCTURE, BREEDING, MOB_SUMMONED, COMMAND, SPAWN_EGG, EVENT }
