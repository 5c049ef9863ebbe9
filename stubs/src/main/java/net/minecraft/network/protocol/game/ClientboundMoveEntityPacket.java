// Stand-in for Minecraft's ClientboundMoveEntityPacket (not served by any registry): a small move (VecDeltaCodec
// deltas in shorts) and/or a turn (byte angles) of an entity.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public abstract class ClientboundMoveEntityPacket implements Packet<ClientGamePacketListener> {
    public final int entityId;
    protected final short xa, ya, za;
    protected final byte yRot, xRot;
    protected final boolean onGround, hasRot, hasPos;

    protected ClientboundMoveEntityPacket(int id, short xa, short ya, short za, byte yRot, byte xRot, boolean onGround,
            boolean hasRot, boolean hasPos) {
        entityId = id;
        this.xa = xa;
        this.ya = ya;
        this.za = za;
        this.yRot = yRot;
        this.xRot = xRot;
        this.onGround = onGround;
        this.hasRot = hasRot;
        this.hasPos = hasPos;
    }

    public Entity getEntity(Level level) { return level.getEntity(entityId); }

    public short getXa() { return xa; }

    public short getYa() { return ya; }

    public short getZa() { return za; }

    public byte getyRot() { return yRot; }

    public byte getxRot() { return xRot; }

    public boolean hasPosition() { return hasPos; }

    public boolean hasRotation() { return hasRot; }

    public boolean isOnGround() { return onGround; }

    @Override public void handle(ClientGamePacketListener l) { l.handleMoveEntity(this); }

    public static class Pos extends ClientboundMoveEntityPacket {
        public Pos(int id, short xa, short ya, short za, boolean onGround) {
            super(id, xa, ya, za, (byte) 0, (byte) 0, onGround, false, true);
        }
    }

    public static class Rot extends ClientboundMoveEntityPacket {
        public Rot(int id, byte yRot, byte xRot, boolean onGround) {
            super(id, (short) 0, (short) 0, (short) 0, yRot, xRot, onGround, true, false);
        }
    }

    public static class PosRot extends ClientboundMoveEntityPacket {
        public PosRot(int id, short xa, short ya, short za, byte yRot, byte xRot, boolean onGround) {
            super(id, xa, ya, za, yRot, xRot, onGround, true, true);
        }
    }
}
