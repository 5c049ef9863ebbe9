// Stand-in for Minecraft's ClientboundRotateHeadPacket (not served by any registry): an entity's head yaw as a byte.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientboundRotateHeadPacket implements Packet<ClientGamePacketListener> {
    public final int entityId;
    private final byte yHeadRot;

    public ClientboundRotateHeadPacket(Entity e, byte yHeadRot) {
        entityId = e.getId();
        this.yHeadRot = yHeadRot;
    }

    public Entity getEntity(Level level) { return level.getEntity(entityId); }

    public byte getYHeadRot() { return yHeadRot; }

    @Override public void handle(ClientGamePacketListener l) { l.handleRotateHead(this); }
}
