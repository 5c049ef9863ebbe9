// Stand-in for Minecraft's ClientboundAddEntityPacket (not served by any registry): an entity appears on the client,
// with angles packed in bytes (256 per turn) and motion in shorts (1/8000 block per tick, within +-3.9).
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class ClientboundAddEntityPacket implements Packet<ClientGamePacketListener> {
    private final int id, data;
    private final UUID uuid;
    private final EntityType<?> type;
    private final double x, y, z;
    private final short xa, ya, za;
    private final byte xRot, yRot, yHeadRot;

    public ClientboundAddEntityPacket(Entity e) { this(e, 0); }

    public ClientboundAddEntityPacket(Entity e, int data) {
        id = e.getId();
        uuid = e.getUUID();
        type = e.getType();
        x = e.getX();
        y = e.getY();
        z = e.getZ();
        xa = motion(e.getDeltaMovement().x);
        ya = motion(e.getDeltaMovement().y);
        za = motion(e.getDeltaMovement().z);
        xRot = angle(e.getXRot());
        yRot = angle(e.getYRot());
        yHeadRot = angle(e.getYHeadRot());
        this.data = data;
    }

    static byte angle(float deg) { return (byte) Mth.floor(deg * 256.0F / 360.0F); }

    static float angle(byte b) { return b * 360.0F / 256.0F; }

    static short motion(double v) { return (short) (Math.max(-3.9, Math.min(3.9, v)) * 8000.0); }

    public int getId() { return id; }

    public UUID getUUID() { return uuid; }

    public EntityType<?> getType() { return type; }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public double getXa() { return xa / 8000.0; }

    public double getYa() { return ya / 8000.0; }

    public double getZa() { return za / 8000.0; }

    public float getXRot() { return angle(xRot); }

    public float getYRot() { return angle(yRot); }

    public float getYHeadRot() { return angle(yHeadRot); }

    public int getData() { return data; }

    @Override public void handle(ClientGamePacketListener l) { l.handleAddEntity(this); }
}
