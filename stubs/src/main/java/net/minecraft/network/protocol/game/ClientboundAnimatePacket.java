// Stand-in for Minecraft's ClientboundAnimatePacket (not served by any registry): an entity's swing or hurt animation.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ClientboundAnimatePacket implements Packet<ClientGamePacketListener> {
    public static final int SWING_MAIN_HAND = 0, HURT = 1, WAKE_UP = 2, SWING_OFF_HAND = 3, CRITICAL_HIT = 4;
    private final int id, action;

    public ClientboundAnimatePacket(Entity e, int action) {
        id = e.getId();
        this.action = action;
    }

    public int getId() { return id; }

    public int getAction() { return action; }

    @Override public void handle(ClientGamePacketListener l) { l.handleAnimate(this); }
}
