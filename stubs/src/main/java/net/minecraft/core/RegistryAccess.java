// Stand-in for Minecraft's RegistryAccess (not served by any registry): the registries of a world by key.
package net.minecraft.core;

import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;

public final class RegistryAccess {
    public static final RegistryAccess BUILTIN = new RegistryAccess();
    /**
     * Only these five registries are held, and any other key throws. A real world's RegistryAccess
     * also carries its data-driven registries.
     */
    private final Map<ResourceKey<?>, Registry<?>> registries = Map.of(
            Registries.BLOCK, BuiltInRegistries.BLOCK, Registries.ITEM, BuiltInRegistries.ITEM,
            Registries.ENTITY_TYPE, BuiltInRegistries.ENTITY_TYPE, Registries.BIOME, BuiltInRegistries.BIOME,
            Registries.WORLD_PRESET, BuiltInRegistries.WORLD_PRESET);

    @SuppressWarnings("unchecked")
    public <T> Registry<T> registryOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        Registry<?> r = registries.get(key);
        if (r == null) throw new IllegalStateException("Missing registry: " + key);
        return (Registry<T>) r;
    }
}
