// Stand-in for Minecraft's ClientboundLoginPacket (not served by any registry): the player joins a level.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record ClientboundLoginPacket(int playerId, java.util.UUID uuid, ResourceKey<Level> dimension, long seed, int viewDistance)
        implements Packet<ClientGamePacketListener> {
    @Override public void handle(ClientGamePacketListener l) { l.handleLogin(this); }
}
