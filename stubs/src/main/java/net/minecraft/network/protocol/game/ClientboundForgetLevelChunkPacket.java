// Stand-in for Minecraft's ClientboundForgetLevelChunkPacket (not served by any registry): a chunk leaves the client.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.ChunkPos;

public record ClientboundForgetLevelChunkPacket(ChunkPos pos) implements Packet<ClientGamePacketListener> {
    @Override public void handle(ClientGamePacketListener l) { l.handleForgetLevelChunk(this); }
}
