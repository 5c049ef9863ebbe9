// Stand-in for Minecraft's FlyingAnimal (not served by any registry): marks animals that fly.
package net.minecraft.world.entity.animal;

public interface FlyingAnimal {}
