// Stand-in for Minecraft's BrandPayload (not served by any registry): the server brand on the minecraft:brand channel.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.ResourceLocation;

public record BrandPayload(String brand) implements CustomPacketPayload {
    public static final Type<BrandPayload> TYPE = new Type<>(ResourceLocation.withDefaultNamespace("brand"));

    @Override public Type<BrandPayload> type() { return TYPE; }
}
