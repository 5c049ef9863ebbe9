// Stand-in for Minecraft's Entity (not served by any registry): position, rotation, motion and synced data of a thing
// in a level. On the server it moves by its own simple physics; on a client it eases toward what the server sent.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    protected static final EntityDataAccessor<Byte> DATA_SHARED_FLAGS_ID = new EntityDataAccessor<>(0);
    protected static final EntityDataAccessor<Integer> DATA_AIR_SUPPLY_ID = new EntityDataAccessor<>(1);
    protected static final EntityDataAccessor<Boolean> DATA_NO_GRAVITY = new EntityDataAccessor<>(5);
    protected static final EntityDataAccessor<Pose> DATA_POSE = new EntityDataAccessor<>(6);

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    public double xo, yo, zo;
    private double x, y, z;
    public float yRotO, xRotO;
    private float yRot, xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean removed;
    protected boolean onGround;
    public int tickCount;
    protected final SynchedEntityData entityData = new SynchedEntityData();
    private Entity vehicle;
    protected int lerpSteps;
    protected double lerpX, lerpY, lerpZ;
    protected float lerpYRot, lerpXRot;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        entityData.define(DATA_SHARED_FLAGS_ID, (byte) 0);
        entityData.define(DATA_AIR_SUPPLY_ID, 300);
        entityData.define(DATA_NO_GRAVITY, false);
        entityData.define(DATA_POSE, Pose.STANDING);
    }

    public EntityType<?> getType() { return type; }

    public Level level() { return level; }

    public void setLevel(Level l) { level = l; }

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public UUID getUUID() { return uuid; }

    public void setUUID(UUID u) { uuid = u; }

    public SynchedEntityData getEntityData() { return entityData; }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public Vec3 position() { return new Vec3(x, y, z); }

    public int getBlockX() { return Mth.floor(x); }

    public int getBlockZ() { return Mth.floor(z); }

    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }

    public ChunkPos chunkPosition() { return new ChunkPos(getBlockX() >> 4, getBlockZ() >> 4); }

    public float getYRot() { return yRot; }

    public float getXRot() { return xRot; }

    public void setYRot(float r) { yRot = r; }

    public void setXRot(float r) { xRot = r; }

    /**
     * Returns the body yaw, whereas Minecraft's base Entity returns 0 and only LivingEntity keeps
     * a separate head yaw.
     */
    public float getYHeadRot() { return yRot; }

    public void setYHeadRot(float r) {}

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Places the entity with no easing from where it was. */
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        xo = x;
        yo = y;
        zo = z;
        this.yRot = yRotO = yRot;
        this.xRot = xRotO = xRot;
        setYHeadRot(yRot);
    }

    public Vec3 getDeltaMovement() { return deltaMovement; }

    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }

    public void setDeltaMovement(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }

    public boolean isNoGravity() { return entityData.get(DATA_NO_GRAVITY); }

    public void setNoGravity(boolean b) { entityData.set(DATA_NO_GRAVITY, b); }

    /** Nothing hurts entities here. */
    public void setInvulnerable(boolean b) {}

    public boolean onGround() { return onGround; }

    public boolean isRemoved() { return removed; }

    public void discard() { removed = true; }

    public boolean isSpectator() { return false; }

    public boolean isPassenger() { return vehicle != null; }

    public Entity getVehicle() { return vehicle; }

    /**
     * Always the type's name, whereas Minecraft returns a custom name first when one is set.
     */
    public Component getName() { return type.getDescription(); }

    public AABB getBoundingBox() {
        double w = type.getWidth() / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + type.getHeight(), z + w);
    }

    public float getEyeHeight() { return type.getHeight() * 0.85f; }

    public Vec3 getEyePosition() { return new Vec3(x, y + getEyeHeight(), z); }

    public Vec3 getEyePosition(float partial) {
        return new Vec3(Mth.lerp(partial, xo, x), Mth.lerp(partial, yo, y) + getEyeHeight(), Mth.lerp(partial, zo, z));
    }

    public Vec3 getViewVector(float partial) {
        float pitch = Mth.lerp(partial, xRotO, xRot) * (float) Math.PI / 180f;
        float yaw = -Mth.lerp(partial, yRotO, yRot) * (float) Math.PI / 180f;
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public double distanceToSqr(Entity e) { return position().distanceToSqr(e.position()); }

    /** The first block hit along the view, or a miss at the end of the range. */
    public HitResult pick(double range, float partial, boolean fluids) {
        Vec3 from = getEyePosition(partial), dir = getViewVector(partial);
        // Samples points 0.05 blocks apart and stops only at blocks that block motion, whereas
        // Minecraft clips the ray exactly against block shapes, so hits at thin corners and
        // non-solid outlines can differ.
        for (double d = 0; d <= range; d += 0.05) {
            Vec3 p = from.add(dir.scale(d));
            BlockPos b = BlockPos.containing(p);
            BlockState s = level.getBlockState(b);
            if (s.blocksMotion() || fluids && !s.getFluidState().isEmpty()) return new BlockHitResult(p, b);
        }
        return BlockHitResult.miss(from.add(dir.scale(range)));
    }

    /** A client copy eases to the server's position over the given ticks. */
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        lerpX = x;
        lerpY = y;
        lerpZ = z;
        lerpYRot = yRot;
        lerpXRot = xRot;
        lerpSteps = steps;
    }

    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        yRotO = yRot;
        xRotO = xRot;
        tickCount++;
        if (level.isClientSide()) clientMove();
        else serverMove();
    }

    /** Client copy: eases toward the last position the server sent. */
    protected void clientMove() {
        if (lerpSteps > 0) {
            double k = 1.0 / lerpSteps;
            setPos(Mth.lerp(k, x, lerpX), Mth.lerp(k, y, lerpY), Mth.lerp(k, z, lerpZ));
            yRot = (float) Mth.rotLerp(k, yRot, lerpYRot);
            xRot = (float) Mth.lerp(k, xRot, lerpXRot);
            lerpSteps--;
        }
    }

    /** Server physics: motion, gravity and landing on the ground below. */
    protected void serverMove() {
        // Only a floor stops the entity: nothing here collides with walls or ceilings and there is
        // no air drag, whereas Minecraft's Entity.move collides along every axis.
        Vec3 v = deltaMovement;
        if (!isNoGravity()) v = v.add(0, -0.08, 0);
        double nx = x + v.x, ny = y + v.y, nz = z + v.z;
        double ground = groundBelow(nx, y + 0.5, nz);
        onGround = ny <= ground;
        if (onGround) {
            ny = ground;
            v = new Vec3(v.x * 0.6, 0, v.z * 0.6);
        }
        setPos(nx, ny, nz);
        deltaMovement = v;
    }

    /** Top of the highest solid block at or below y in the column at x, z. */
    protected double groundBelow(double x, double y, double z) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos(Mth.floor(x), Mth.floor(y), Mth.floor(z));
        for (int i = 0; i < 64 && m.getY() > level.getMinBuildHeight(); i++, m.move(0, -1, 0)) {
            if (level.getBlockState(m).blocksMotion()) return m.getY() + 1;
        }
        return level.getMinBuildHeight() - 64;
    }
}
