// Stand-in for Minecraft's PalettedContainerRO (not served by any registry): read access to a palette-packed cube.
package net.minecraft.world.level.chunk;

public interface PalettedContainerRO<T> {
    T get(int x, int y, int z);
}
