// Stand-in for Minecraft's BlockEntity (not served by any registry): per-position data of a block, saved as NBT.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    private final BlockEntityType<?> type;
    private final BlockPos pos;
    private BlockState state;
    protected Level level;
    /** The block entity's own data, as it round-trips through NBT. */
    public CompoundTag data = new CompoundTag();

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.pos = pos.immutable();
        this.state = state;
    }

    public BlockEntityType<?> getType() { return type; }

    public BlockPos getBlockPos() { return pos; }

    public BlockState getBlockState() { return state; }

    public void setBlockState(BlockState s) { state = s; }

    public Level getLevel() { return level; }

    public void setLevel(Level l) { level = l; }

    /** The data the client gets with the chunk or a block entity data packet. */
    public CompoundTag getUpdateTag(RegistryAccess registries) { return data.copy(); }

    public CompoundTag saveWithFullMetadata(RegistryAccess registries) {
        CompoundTag t = data.copy();
        t.putString("id", BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type).toString());
        t.putInt("x", pos.getX());
        t.putInt("y", pos.getY());
        t.putInt("z", pos.getZ());
        return t;
    }
}
