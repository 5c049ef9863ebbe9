// Stand-in for Minecraft's ProjectileUtil (not served by any registry): the nearest entity a segment passes through.
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {}

    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB box,
                                                     Predicate<Entity> filter, double maxDistanceSqr) {
        EntityHitResult best = null;
        double bestD = maxDistanceSqr;
        for (Entity e : shooter.level().getEntities(shooter, box, filter)) {
            // Every box grows by a fixed 0.3, where Minecraft grows each entity's box by its own
            // pick radius.
            var hit = e.getBoundingBox().inflate(0.3).clip(from, to);
            if (hit.isEmpty()) continue;
            double d = from.distanceToSqr(hit.get());
            if (d < bestD) {
                bestD = d;
                best = new EntityHitResult(e, hit.get());
            }
        }
        return best;
    }
}
