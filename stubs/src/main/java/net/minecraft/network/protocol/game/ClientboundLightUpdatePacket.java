// Stand-in for Minecraft's ClientboundLightUpdatePacket (not served by any registry): light of some sections of a chunk.
package net.minecraft.network.protocol.game;

import java.util.BitSet;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ClientboundLightUpdatePacket implements Packet<ClientGamePacketListener> {
    private final int x, z;
    private final ClientboundLightUpdatePacketData data;

    public ClientboundLightUpdatePacket(ChunkPos pos, LevelLightEngine light, BitSet sky, BitSet block) {
        x = pos.x;
        z = pos.z;
        data = new ClientboundLightUpdatePacketData(pos, light, sky, block);
    }

    public int getX() { return x; }

    public int getZ() { return z; }

    public ClientboundLightUpdatePacketData getLightData() { return data; }

    @Override public void handle(ClientGamePacketListener l) { l.handleLightUpdate(this); }
}
