// Stand-in for Minecraft's ClientboundEntityEventPacket (not served by any registry): a one-byte event of an entity.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientboundEntityEventPacket implements Packet<ClientGamePacketListener> {
    public final int entityId;
    private final byte eventId;

    public ClientboundEntityEventPacket(Entity e, byte event) {
        entityId = e.getId();
        eventId = event;
    }

    public Entity getEntity(Level level) { return level.getEntity(entityId); }

    public byte getEventId() { return eventId; }

    @Override public void handle(ClientGamePacketListener l) { l.handleEntityEvent(this); }
}
