// Stand-in for Minecraft's Blocks (not served by any registry): the blocks the mod, the generator and the tests name.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block.Properties;
import net.minecraft.world.level.block.Block.Shape;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    private Blocks() {}

    public enum Axis { X, Y, Z }

    /**
     * Only two rail shapes exist here; Minecraft's RailShape also has four ascending and four
     * curved shapes, so states with those shapes cannot be built here or parsed from text.
     */
    public enum RailShape { NORTH_SOUTH, EAST_WEST }

    public static final Property<Axis> AXIS = Property.enumeration("axis", Axis.class);
    public static final Property<RailShape> RAIL_SHAPE = Property.enumeration("shape", RailShape.class);
    public static final Property<Direction> FACING = new Property<>("facing",
            java.util.List.of(Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST), Direction::getName);

    public static final Block AIR = reg("air", new Block(Properties.of(MapColor.NONE).air()));
    public static final Block STONE = reg("stone", new Block(Properties.of(MapColor.STONE)));
    public static final Block DEEPSLATE = reg("deepslate", new Block(Properties.of(MapColor.DEEPSLATE)));
    public static final Block BEDROCK = reg("bedrock", new Block(Properties.of(MapColor.STONE)));
    public static final Block DIRT = reg("dirt", new Block(Properties.of(MapColor.DIRT)));
    /**
     * The grass block has no properties here, while Minecraft's has snowy.
     */
    public static final Block GRASS_BLOCK = reg("grass_block", new Block(Properties.of(MapColor.GRASS)));
    public static final Block SAND = reg("sand", new Block(Properties.of(MapColor.SAND)));
    public static final Block GRAVEL = reg("gravel", new Block(Properties.of(MapColor.STONE)));
    public static final Block SNOW_BLOCK = reg("snow_block", new Block(Properties.of(MapColor.SNOW)));
    public static final Block PACKED_ICE = reg("packed_ice", new Block(Properties.of(MapColor.ICE)));
    public static final Block MOSS_BLOCK = reg("moss_block", new Block(Properties.of(MapColor.COLOR_GREEN)));
    public static final Block COBBLESTONE = reg("cobblestone", new Block(Properties.of(MapColor.STONE)));
    public static final Block STONE_BRICKS = reg("stone_bricks", new Block(Properties.of(MapColor.STONE)));
    public static final Block OAK_PLANKS = reg("oak_planks", new Block(Properties.of(MapColor.WOOD)));
    public static final Block OAK_LOG = reg("oak_log", new Block(Properties.of(MapColor.WOOD), AXIS), BlockTags.LOGS);
    public static final Block DARK_OAK_LOG = reg("dark_oak_log", new Block(Properties.of(MapColor.COLOR_BROWN), AXIS), BlockTags.LOGS);
    /**
     * Leaves carry no properties here, while Minecraft's have distance, persistent and
     * waterlogged.
     */
    public static final Block OAK_LEAVES = reg("oak_leaves",
            new Block(Properties.of(MapColor.PLANT).noOcclusion().layer("cutout_mipped")), BlockTags.LEAVES);
    public static final Block DARK_OAK_LEAVES = reg("dark_oak_leaves",
            new Block(Properties.of(MapColor.PLANT).noOcclusion().layer("cutout_mipped")), BlockTags.LEAVES);
    public static final Block NETHERRACK = reg("netherrack", new Block(Properties.of(MapColor.NETHER)));
    public static final Block END_STONE = reg("end_stone", new Block(Properties.of(MapColor.SAND)));
    public static final Block GLOWSTONE = reg("glowstone", new Block(Properties.of(MapColor.SAND).light(15)));
    /**
     * Water and lava have no level property here, unlike Minecraft's, whose level runs from 0 to
     * 15.
     */
    public static final Block WATER = reg("water",
            new Block(fluid(Properties.of(MapColor.WATER), Fluids.WATER).layer("translucent")));
    public static final Block LAVA = reg("lava", new Block(fluid(Properties.of(MapColor.FIRE), Fluids.LAVA).light(15)));
    public static final Block RAIL = reg("rail",
            new Block(Properties.of(MapColor.NONE).noCollision().shape(Shape.FLAT).layer("cutout"), RAIL_SHAPE), BlockTags.RAILS);
    public static final Block TORCH = reg("torch",
            new Block(Properties.of(MapColor.NONE).noCollision().shape(Shape.TORCH).layer("cutout").light(14)));
    /**
     * The chest has only facing here; Minecraft's chest also has type and waterlogged.
     */
    public static final Block CHEST = reg("chest", new ChestBlock(Properties.of(MapColor.WOOD).noOcclusion().shape(Shape.ENTITY), FACING));

    private static Properties fluid(Properties p, net.minecraft.world.level.material.Fluid f) {
        p.fluid = f;
        return p.noCollision().shape(Shape.LIQUID);
    }

    @SafeVarargs
    private static <B extends Block> B reg(String name, B block, TagKey<Block>... tags) {
        block.bind(BuiltInRegistries.BLOCK.register(
                ResourceKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(name)), block, tags));
        return block;
    }
}
