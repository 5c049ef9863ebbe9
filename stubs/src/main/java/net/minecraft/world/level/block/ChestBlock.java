// Stand-in for Minecraft's ChestBlock (not served by any registry): a block drawn by its block entity's renderer.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class ChestBlock extends Block {
    public ChestBlock(Properties properties, Property<?>... props) {
        super(properties, props);
    }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BlockEntity(BlockEntityType.CHEST, pos, state);
    }
}
