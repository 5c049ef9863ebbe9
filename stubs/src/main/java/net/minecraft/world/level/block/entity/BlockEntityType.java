// Stand-in for Minecraft's BlockEntityType (not served by any registry): a registered kind of block entity.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class BlockEntityType<T extends BlockEntity> {
    public static final BlockEntityType<BlockEntity> CHEST = reg("chest");

    private static <T extends BlockEntity> BlockEntityType<T> reg(String name) {
        BlockEntityType<T> t = new BlockEntityType<>();
        BuiltInRegistries.BLOCK_ENTITY_TYPE.register(
                ResourceKey.create(Registries.BLOCK_ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name)), t);
        return t;
    }
}
