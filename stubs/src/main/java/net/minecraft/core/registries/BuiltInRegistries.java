// Stand-in for Minecraft's BuiltInRegistries (not served by any registry): the registries of the stand-in game.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK);
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM);
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>(Registries.ENTITY_TYPE);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new Registry<>(Registries.BLOCK_ENTITY_TYPE);
    public static final Registry<Biome> BIOME = new Registry<>(Registries.BIOME);
    public static final Registry<WorldPreset> WORLD_PRESET = new Registry<>(Registries.WORLD_PRESET);

    /** Fills every registry: the game calls this once before anything else. */
    public static void bootstrap() {
        // Each line only forces its class to initialise; nothing freezes the registries
        // afterwards, unlike the game, which freezes its built-in registries once bootstrapped.
        net.minecraft.world.level.block.Blocks.AIR.getClass();
        net.minecraft.world.level.material.Fluids.EMPTY.getClass();
        net.minecraft.world.item.Items.AIR.getClass();
        BlockEntityType.CHEST.getClass();
        EntityType.PLAYER.getClass();
        net.minecraft.world.level.biome.Biomes.PLAINS.getClass();
        net.minecraft.world.level.levelgen.presets.WorldPresets.NORMAL.getClass();
    }
}
