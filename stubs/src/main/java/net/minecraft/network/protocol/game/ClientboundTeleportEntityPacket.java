// Stand-in for Minecraft's ClientboundTeleportEntityPacket (not served by any registry): an entity's absolute position.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ClientboundTeleportEntityPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final double x, y, z;
    private final byte yRot, xRot;
    private final boolean onGround;

    public ClientboundTeleportEntityPacket(Entity e) {
        id = e.getId();
        x = e.getX();
        y = e.getY();
        z = e.getZ();
        yRot = ClientboundAddEntityPacket.angle(e.getYRot());
        xRot = ClientboundAddEntityPacket.angle(e.getXRot());
        onGround = e.onGround();
    }

    public int getId() { return id; }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public byte getyRot() { return yRot; }

    public byte getxRot() { return xRot; }

    public boolean isOnGround() { return onGround; }

    @Override public void handle(ClientGamePacketListener l) { l.handleTeleportEntity(this); }
}
