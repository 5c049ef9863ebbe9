// Stand-in for Minecraft's ClientboundPlayerPositionPacket (not served by any registry): the server places the player.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerPositionPacket(double x, double y, double z, float yRot, float xRot)
        implements Packet<ClientGamePacketListener> {
    @Override public void handle(ClientGamePacketListener l) { l.handlePlayerPosition(this); }
}
