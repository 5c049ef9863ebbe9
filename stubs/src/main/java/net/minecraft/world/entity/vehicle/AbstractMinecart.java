// Stand-in for Minecraft's AbstractMinecart (not served by any registry): a cart that rolls along rails, slowing down.
package net.minecraft.world.entity.vehicle;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractMinecart extends Entity {
    protected AbstractMinecart(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override protected void serverMove() {
        BlockPos at = blockPosition();
        if (!level().getBlockState(at).is(BlockTags.RAILS)) at = at.below();
        if (!level().getBlockState(at).is(BlockTags.RAILS)) {
            super.serverMove();
            return;
        }
        var v = getDeltaMovement();
        double nx = getX() + v.x, nz = getZ() + v.z;
        // Rails end: the cart stops at the last rail.
        if (!level().getBlockState(BlockPos.containing(nx, at.getY(), nz)).is(BlockTags.RAILS)) {
            setDeltaMovement(0, 0, 0);
            return;
        }
        setPos(nx, at.getY(), nz);
        if (v.x * v.x + v.z * v.z > 1e-4) setYRot((float) (Math.atan2(v.z, v.x) * 180.0 / Math.PI));
        setDeltaMovement(v.x * 0.96, 0, v.z * 0.96);
    }
}
