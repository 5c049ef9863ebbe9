// Stand-in for Minecraft's Difficulty (not served by any registry): the world's difficulty.
package net.minecraft.world;

public enum Difficulty { PEACEFUL, EASY, NORMAL, HARD }
