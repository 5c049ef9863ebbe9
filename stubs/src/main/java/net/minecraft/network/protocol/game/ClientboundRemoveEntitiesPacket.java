// Stand-in for Minecraft's ClientboundRemoveEntitiesPacket (not served by any registry): entities leave the client.
package net.minecraft.network.protocol.game;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import net.minecraft.network.protocol.Packet;

public class ClientboundRemoveEntitiesPacket implements Packet<ClientGamePacketListener> {
    private final IntList ids;

    public ClientboundRemoveEntitiesPacket(int... ids) { this.ids = new IntArrayList(ids); }

    public IntList getEntityIds() { return ids; }

    @Override public void handle(ClientGamePacketListener l) { l.handleRemoveEntities(this); }
}
