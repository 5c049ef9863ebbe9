// Stand-in for Minecraft's ClientboundBundlePacket (not served by any registry): packets that travel (and apply) as one.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundBundlePacket implements Packet<ClientGamePacketListener> {
    private final Iterable<Packet<? super ClientGamePacketListener>> packets;

    public ClientboundBundlePacket(Iterable<Packet<? super ClientGamePacketListener>> packets) { this.packets = packets; }

    public Iterable<Packet<? super ClientGamePacketListener>> subPackets() { return packets; }

    @Override public void handle(ClientGamePacketListener l) { l.handleBundle(this); }
}
