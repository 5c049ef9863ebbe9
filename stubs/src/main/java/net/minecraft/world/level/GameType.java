// Stand-in for Minecraft's GameType (not served by any registry): the player's game mode.
package net.minecraft.world.level;

public enum GameType { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
