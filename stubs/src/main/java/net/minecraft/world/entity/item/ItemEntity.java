// Stand-in for Minecraft's ItemEntity (not served by any registry): a dropped item stack, bobbing and spinning.
package net.minecraft.world.entity.item;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private static final EntityDataAccessor<ItemStack> DATA_ITEM = new EntityDataAccessor<>(8);
    private int age;
    private int pickupDelay;
    private boolean unlimited;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
        entityData.define(DATA_ITEM, ItemStack.EMPTY);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setItem(stack);
    }

    public ItemStack getItem() { return entityData.get(DATA_ITEM); }

    public void setItem(ItemStack s) { entityData.set(DATA_ITEM, s); }

    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }

    public void setUnlimitedLifetime() { unlimited = true; }

    public int getAge() { return age; }

    /**
     * This tick never merges the item with nearby stacks, as Minecraft's ItemEntity tick does.
     */
    @Override public void tick() {
        super.tick();
        age++;
        if (pickupDelay > 0 && pickupDelay != 32767) pickupDelay--;
        if (!unlimited && age >= 6000 && !level().isClientSide()) discard();
    }
}
