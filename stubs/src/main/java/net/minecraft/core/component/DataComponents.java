// Stand-in for Minecraft's DataComponents (not served by any registry): the item data kinds the mod reads.
package net.minecraft.core.component;

public final class DataComponents {
    private DataComponents() {}

    /** Dye colour of leather gear, as an rgb int. */
    public static final DataComponentType<Integer> DYED_COLOR = new DataComponentType<>("minecraft:dyed_color");
    /** Armour trim, as its pattern and material id. */
    public static final DataComponentType<String> TRIM = new DataComponentType<>("minecraft:trim");
}
