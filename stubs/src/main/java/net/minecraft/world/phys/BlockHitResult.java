// Stand-in for Minecraft's BlockHitResult (not served by any registry): a ray's hit on a block, or a miss.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

public class BlockHitResult extends HitResult {
    private final BlockPos pos;
    private final boolean miss;

    public BlockHitResult(Vec3 location, BlockPos pos) {
        this(location, pos, false);
    }

    private BlockHitResult(Vec3 location, BlockPos pos, boolean miss) {
        super(location);
        this.pos = pos;
        this.miss = miss;
    }

    public static BlockHitResult miss(Vec3 location) { return new BlockHitResult(location, BlockPos.containing(location), true); }

    public BlockPos getBlockPos() { return pos; }

    @Override public Type getType() { return miss ? Type.MISS : Type.BLOCK; }
}
