// Stand-in for Minecraft's WorldOptions (not served by any registry): the seed and options of a new world.
package net.minecraft.world.level.levelgen;

public record WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) {}
