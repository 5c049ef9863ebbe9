// Stand-in for Minecraft's ChunkAccess (not served by any registry): what chunk events hand out.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

public interface ChunkAccess {
    ChunkPos getPos();
}
