// Stand-in for Minecraft's FluidState (not served by any registry): the fluid in a block space and its amount.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid type;
    private final int amount;

    FluidState(Fluid type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Fluid getType() { return type; }

    public boolean isEmpty() { return type == Fluids.EMPTY; }

    public int getAmount() { return isEmpty() ? 0 : amount; }

    /** Height of the surface inside its block, 0..1. */
    public float getOwnHeight() { return getAmount() / 9f; }

    public boolean is(TagKey<Fluid> tag) { return type.tags.contains(tag); }

    public BlockState createLegacyBlock() { return type.legacyBlock(); }
}
