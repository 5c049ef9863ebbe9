// Stand-in for Minecraft's LevelAccessor (not served by any registry): what level and chunk events hand out.
package net.minecraft.world.level;

public interface LevelAccessor extends BlockGetter {
    boolean isClientSide();
}
