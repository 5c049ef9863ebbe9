// Stand-in for Minecraft's Block (not served by any registry): a block type, its states and how it looks and behaves.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.IdMapper;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

public class Block {
    public static final IdMapper<BlockState> BLOCK_STATE_REGISTRY = new IdMapper<>();

    /** How the block renderer draws it. */
    public enum Shape { CUBE, CROSS, FLAT, TORCH, LIQUID, ENTITY, NONE }

    /** What a block is made of; the stand-in's own compact builder. */
    public static final class Properties {
        public MapColor mapColor;
        public int light;
        public boolean solid = true, occludes = true, air;
        /** The chunk render layer: solid, cutout, cutout_mipped or translucent. */
        public String layer = "solid";
        public Shape shape = Shape.CUBE;
        public net.minecraft.world.level.material.Fluid fluid;

        public static Properties of(MapColor c) {
            Properties p = new Properties();
            p.mapColor = c;
            return p;
        }

        public Properties light(int l) { light = l; return this; }

        public Properties noCollision() { solid = false; occludes = false; return this; }

        public Properties noOcclusion() { occludes = false; return this; }

        public Properties layer(String l) { layer = l; return this; }

        public Properties shape(Shape s) { shape = s; return this; }

        public Properties air() { air = true; shape = Shape.NONE; return noCollision(); }
    }

    private final Properties properties;
    private final List<BlockState> states = new ArrayList<>();
    private Holder.Reference<Block> holder;

    public Block(Properties properties, Property<?>... props) {
        this.properties = properties;
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (Property<?> p : props) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (var m : combos) {
                for (Comparable<?> v : p.getPossibleValues()) {
                    var n = new LinkedHashMap<>(m);
                    n.put(p, v);
                    next.add(n);
                }
            }
            combos = next;
        }
        for (var m : combos) states.add(new BlockState(this, m));
    }

    void bind(Holder.Reference<Block> h) {
        holder = h;
        states.forEach(BLOCK_STATE_REGISTRY::add);
    }

    public Properties properties() { return properties; }

    /**
     * This is always the first combination, with each property at its first possible value.
     * Minecraft lets a block choose another default with registerDefaultState, which this stub
     * lacks.
     */
    public BlockState defaultBlockState() { return states.get(0); }

    public List<BlockState> getStateDefinition() { return states; }

    public Holder.Reference<Block> builtInRegistryHolder() { return holder; }

    public FluidState getFluidState(BlockState state) {
        // The state argument is ignored, so every state of a liquid block gives the fluid's
        // default state, where Minecraft's liquid blocks give a fluid state matching their level.
        return (properties.fluid == null ? Fluids.EMPTY : properties.fluid).defaultFluidState();
    }

    /** The block entity this block keeps at its position, or null. */
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return null; }

    public String getDescriptionId() { return BuiltInRegistries.BLOCK.getKey(this).toLanguageKey("block"); }

    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }
}
