// Stand-in for Minecraft's ClientboundPlayerAbilitiesPacket (not served by any registry): what the player may do.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerAbilitiesPacket(boolean flying, boolean mayfly, boolean instabuild)
        implements Packet<ClientGamePacketListener> {
    @Override public void handle(ClientGamePacketListener l) { l.handlePlayerAbilities(this); }
}
