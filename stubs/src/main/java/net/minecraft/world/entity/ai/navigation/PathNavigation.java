// Stand-in for Minecraft's PathNavigation (not served by any registry): walks a mob in a straight line to a target,
// stepping up single blocks and stopping at walls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    private final Mob mob;
    private Vec3 target;
    private double speed;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        this.target = new Vec3(x, y, z);
        this.speed = speed;
        return true;
    }

    public boolean isDone() { return target == null; }

    public void stop() { target = null; }

    /** One server tick of walking; returns the horizontal step taken. */
    public Vec3 tick() {
        if (target == null) return Vec3.ZERO;
        double dx = target.x - mob.getX(), dz = target.z - mob.getZ(), d = Math.sqrt(dx * dx + dz * dz);
        if (d < 0.5) {
            stop();
            return Vec3.ZERO;
        }
        double step = Math.min(d, mob.getMovementSpeed() * speed);
        double nx = mob.getX() + dx / d * step, nz = mob.getZ() + dz / d * step;
        BlockPos feet = BlockPos.containing(nx, mob.getY() + 0.01, nz);
        if (mob.level().getBlockState(feet).blocksMotion()) {
            if (mob.level().getBlockState(feet.above()).blocksMotion() || mob.level().getBlockState(feet.above(2)).blocksMotion()) {
                stop();
                return Vec3.ZERO;
            }
            mob.setPos(mob.getX(), feet.getY() + 1, mob.getZ());
        }
        mob.setYRot((float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90f);
        return new Vec3(nx - mob.getX(), 0, nz - mob.getZ());
    }
}
