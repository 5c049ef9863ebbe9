// Stand-in for Minecraft's Items (not served by any registry): the items the mod and the tests name.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    private Items() {}

    public static final Item AIR = reg("air");
    public static final Item DIAMOND = reg("diamond");
    public static final Item IRON_SWORD = reg("iron_sword");

    private static Item reg(String name) {
        Item i = new Item();
        BuiltInRegistries.ITEM.register(ResourceKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace(name)), i);
        return i;
    }
}
