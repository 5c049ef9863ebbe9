// Stand-in for Minecraft's Mob (not served by any registry): a living entity that walks where its navigation sends it.
package net.minecraft.world.entity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Mob extends LivingEntity {
    protected static final EntityDataAccessor<Byte> DATA_MOB_FLAGS_ID = new EntityDataAccessor<>(15);
    private final PathNavigation navigation = new PathNavigation(this);

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        entityData.define(DATA_MOB_FLAGS_ID, (byte) 0);
    }

    public PathNavigation getNavigation() { return navigation; }

    public void setNoAi(boolean b) { entityData.set(DATA_MOB_FLAGS_ID, (byte) (b ? 1 : 0)); }

    public boolean isNoAi() { return (entityData.get(DATA_MOB_FLAGS_ID) & 1) != 0; }

    /** Mobs never despawn here: nothing to keep. */
    public void setPersistenceRequired() {}

    /** Blocks walked per tick at speed 1. */
    public double getMovementSpeed() { return 0.2; }

    @Override protected void serverMove() {
        // Left alone, a mob now and then strolls to a spot nearby.
        if (!isNoAi() && navigation.isDone() && level() instanceof net.minecraft.server.level.ServerLevel l && l.random.nextInt(120) == 0) {
            navigation.moveTo(getX() + l.random.nextInt(17) - 8, getY(), getZ() + l.random.nextInt(17) - 8, 1.0);
        }
        if (!isNoAi()) {
            Vec3 step = navigation.tick();
            setPos(getX() + step.x, getY(), getZ() + step.z);
            setYHeadRot(getYRot());
        }
        super.serverMove();
    }
}
