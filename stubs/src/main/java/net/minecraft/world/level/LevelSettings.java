// Stand-in for Minecraft's LevelSettings (not served by any registry): what a new world is created with.
package net.minecraft.world.level;

import com.mojang.serialization.Lifecycle;

import net.minecraft.world.Difficulty;

public record LevelSettings(String levelName, GameType gameType, boolean hardcore, Difficulty difficulty,
                            boolean allowCommands, GameRules gameRules, WorldDataConfiguration dataConfiguration,
                            Lifecycle lifecycle) {}
