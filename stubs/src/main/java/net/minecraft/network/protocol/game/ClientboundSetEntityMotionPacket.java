// Stand-in for Minecraft's ClientboundSetEntityMotionPacket (not served by any registry): an entity's velocity, packed
// in shorts as in ClientboundAddEntityPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClientboundSetEntityMotionPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final short xa, ya, za;

    public ClientboundSetEntityMotionPacket(Entity e) { this(e.getId(), e.getDeltaMovement()); }

    public ClientboundSetEntityMotionPacket(int id, Vec3 motion) {
        this.id = id;
        xa = ClientboundAddEntityPacket.motion(motion.x);
        ya = ClientboundAddEntityPacket.motion(motion.y);
        za = ClientboundAddEntityPacket.motion(motion.z);
    }

    public int getId() { return id; }

    public double getXa() { return xa / 8000.0; }

    public double getYa() { return ya / 8000.0; }

    public double getZa() { return za / 8000.0; }

    @Override public void handle(ClientGamePacketListener l) { l.handleSetEntityMotion(this); }
}
