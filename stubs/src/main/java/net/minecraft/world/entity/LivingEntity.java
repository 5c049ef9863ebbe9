// Stand-in for Minecraft's LivingEntity (not served by any registry): a body that turns toward where it moves, with
// limbs whose swing follows the distance walked, and gear in slots.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    protected static final EntityDataAccessor<Float> DATA_HEALTH_ID = new EntityDataAccessor<>(9);
    public float yBodyRot, yBodyRotO;
    public float yHeadRot, yHeadRotO;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    private final Map<EquipmentSlot, ItemStack> gear = new EnumMap<>(EquipmentSlot.class);

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        entityData.define(DATA_HEALTH_ID, 20f);
    }

    @Override public float getYHeadRot() { return yHeadRot; }

    @Override public void setYHeadRot(float r) { yHeadRot = r; }

    @Override public void moveTo(double x, double y, double z, float yRot, float xRot) {
        super.moveTo(x, y, z, yRot, xRot);
        yBodyRot = yBodyRotO = yHeadRotO = yRot;
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) { return gear.getOrDefault(slot, ItemStack.EMPTY); }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { gear.put(slot, stack); }

    /** Factor from distance walked in a tick to limb swing speed. */
    protected float walkScale() { return 4f; }

    @Override public void tick() {
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        super.tick();
        double dx = getX() - xo, dz = getZ() - zo;
        float d = (float) Math.sqrt(dx * dx + dz * dz);
        if (d > 0.01f) {
            float target = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90f;
            yBodyRot = Mth.rotLerp(0.3f, yBodyRot, target);
        }
        walkAnimation.update(Math.min(d * walkScale(), 1f), 0.4f);
    }
}
