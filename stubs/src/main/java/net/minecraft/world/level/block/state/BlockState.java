// Stand-in for Minecraft's BlockState (not served by any registry): a block with one value per property.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

public final class BlockState {
    /** {Name: "ns:id", Properties: {name: value}} as in chunk palettes. */
    public static final Codec<BlockState> CODEC = Codec.of(new Codec.Encoder<>() {
        @Override public <T> T encode(DynamicOps<T> ops, BlockState s) {
            Map<String, T> m = new LinkedHashMap<>();
            m.put("Name", ops.createString(BuiltInRegistries.BLOCK.getKey(s.block).toString()));
            if (!s.values.isEmpty()) {
                Map<String, T> p = new LinkedHashMap<>();
                s.values.forEach((k, v) -> p.put(k.getName(), ops.createString(name(k, v))));
                m.put("Properties", ops.createMap(p));
            }
            return ops.createMap(m);
        }
    }, new Codec.Decoder<>() {
        @Override public <T> BlockState decode(DynamicOps<T> ops, T t) {
            Block b = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(ops.getStringValue(ops.get(t, "Name").getOrThrow()).getOrThrow()));
            BlockState s = b.defaultBlockState();
            var props = ops.get(t, "Properties").result();
            if (props.isPresent()) {
                for (var e : ops.getMap(props.get()).getOrThrow().entrySet()) {
                    s = s.with(e.getKey(), ops.getStringValue(e.getValue()).getOrThrow());
                }
            }
            return s;
        }
    });

    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() { return block; }

    public Map<Property<?>, Comparable<?>> getValues() { return values; }

    /**
     * A property the block does not have gives null here, where Minecraft throws
     * IllegalArgumentException.
     */
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> p) { return (T) values.get(p); }

    /**
     * Setting a property the block does not have returns a state with the current values here,
     * because the scan compares only the block's own properties; Minecraft throws
     * IllegalArgumentException instead.
     */
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> p, V value) {
        for (BlockState s : block.getStateDefinition()) {
            boolean same = true;
            for (var e : values.entrySet()) {
                Object want = e.getKey() == p ? value : e.getValue();
                if (!s.values.get(e.getKey()).equals(want)) { same = false; break; }
            }
            if (same) return s;
        }
        throw new IllegalArgumentException("Cannot set property " + p + " to " + value + " on " + block);
    }

    /** The state with the named property set from its text, as a parser reads it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public BlockState with(String property, String text) {
        for (Property p : values.keySet()) {
            if (p.getName().equals(property)) {
                java.util.Optional<Comparable> v = p.getValue(text);
                if (v.isEmpty()) throw new IllegalArgumentException("Block " + block + " does not accept '" + text + "' for " + property);
                return setValue(p, v.get());
            }
        }
        throw new IllegalArgumentException("Block " + block + " does not have property '" + property + "'");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String name(Property p, Comparable v) { return p.getName(v); }

    public boolean is(Block b) { return block == b; }

    public boolean is(TagKey<Block> tag) { return block.builtInRegistryHolder().is(tag); }

    public boolean isAir() { return block.properties().air; }

    public boolean blocksMotion() { return block.properties().solid; }

    /** A full opaque cube: hides its neighbours' faces and stops light. */
    public boolean canOcclude() { return block.properties().occludes; }

    public FluidState getFluidState() { return block.getFluidState(this); }

    public MapColor getMapColor(BlockGetter level, BlockPos pos) { return block.properties().mapColor; }

    public int getLightEmission() { return block.properties().light; }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder("Block{" + BuiltInRegistries.BLOCK.getKey(block) + "}");
        if (!values.isEmpty()) {
            sb.append('[');
            values.forEach((k, v) -> sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",").append(k.getName()).append('=').append(name(k, v)));
            sb.append(']');
        }
        return sb.toString();
    }
}
