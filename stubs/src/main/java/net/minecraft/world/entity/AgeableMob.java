// Stand-in for Minecraft's AgeableMob (not served by any registry): a mob that can be a baby.
package net.minecraft.world.entity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.level.Level;

public abstract class AgeableMob extends PathfinderMob {
    protected static final EntityDataAccessor<Boolean> DATA_BABY_ID = new EntityDataAccessor<>(16);

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
        entityData.define(DATA_BABY_ID, false);
    }
}
