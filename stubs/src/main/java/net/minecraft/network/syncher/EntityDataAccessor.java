// Stand-in for Minecraft's EntityDataAccessor (not served by any registry): the id of one synced entity value.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id) {}
